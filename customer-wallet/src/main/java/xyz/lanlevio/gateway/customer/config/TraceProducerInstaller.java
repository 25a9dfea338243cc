package xyz.lanlevio.gateway.customer.config;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.trace.WalletTraceProducer;

/**
 * Setter-installs the {@link WalletTraceProducer} bean onto the
 * {@link H2WalletService} at application bootstrap.
 *
 * <p>Best-effort semantics:
 *
 * <ul>
 *   <li>If no {@link H2WalletService} bean exists in this context
 *       → logs at INFO and does nothing; there is no wallet service to
 *       install the producer onto.</li>
 *   <li>Any RuntimeException during installation is WARN'd and swallowed;
 *       the gateway does not crash on trace-producer install failure.</li>
 * </ul>
 *
 * <p>The callback runs at {@code @PostConstruct}, after this component's
 * dependencies have been constructed.
 */
@Component
public class TraceProducerInstaller {

    private static final Logger LOGGER = LoggerFactory.getLogger(TraceProducerInstaller.class);

    private final ObjectProvider<H2WalletService> walletServiceProvider;
    private final WalletTraceProducer traceProducer;

    public TraceProducerInstaller(ObjectProvider<H2WalletService> walletServiceProvider,
                                   WalletTraceProducer traceProducer) {
        this.walletServiceProvider = walletServiceProvider;
        this.traceProducer = traceProducer;
    }

    @PostConstruct
    void install() {
        try {
            // getIfAvailable returns null instead of failing when no H2WalletService bean is
            // defined, so startup continues without wallet state.
            H2WalletService walletService = walletServiceProvider.getIfAvailable();
            if (walletService == null) {
                LOGGER.info("[nostr][trace] producer not installed: "
                        + "no H2WalletService in this context (customer-wallet state disabled)");
                return;
            }
            // Whatever producer bean exists is installed, including the no-op one; the isEnabled
            // value in the log shows which kind it is.
            walletService.setTraceProducer(traceProducer);
            LOGGER.info("[nostr][trace] producer installed onto H2WalletService "
                    + "(propagates to MintService + MeltService) enabled={}",
                    traceProducer.isEnabled());
        } catch (RuntimeException e) {
            // Only RuntimeException is caught, so an Error still aborts startup. e.toString() logs
            // the type and message without a stack trace.
            LOGGER.warn("[nostr][trace] producer install failed (FR-027 swallow): {}", e.toString());
        }
    }
}
