package xyz.lanlevio.gateway.customer.wallet;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import xyz.lanlevio.wallet.core.H2WalletService;

/**
 * Reconciles the wallet's local unspent proofs against this mint once, when the application
 * is ready.
 *
 * Proofs that are already spent at the mint but still selectable locally are retired, so
 * issuance selects live proofs. The pass can be disabled and is skipped when no mint URL is
 * configured; a failure is logged and does not stop the service.
 */
@Component
public class StartupProofReconciler {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartupProofReconciler.class);

    private final H2WalletService walletService;
    private final String mintUrl;
    private final boolean enabled;
    /**
     * This flag makes the pass run at most once per instance, even if the ready event is delivered
     * again.
     */
    private final AtomicBoolean ran = new AtomicBoolean(false);

    public StartupProofReconciler(H2WalletService walletService,
                                  @Value("${gateway.wallet.mint-url:}") String mintUrl,
                                  @Value("${gateway.wallet.reconcile-on-startup:true}") boolean enabled) {
        this.walletService = walletService;
        this.mintUrl = mintUrl;
        this.enabled = enabled;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // The flag is set before the enabled and URL checks, so a skipped pass is not retried on a
        // later event either.
        if (!ran.compareAndSet(false, true)) {
            return;
        }
        if (!enabled) {
            LOGGER.info("startup_proof_reconcile skipped reason=disabled");
            return;
        }
        // The mint-url property defaults to an empty string, so an unset property ends here.
        if (mintUrl == null || mintUrl.isBlank()) {
            LOGGER.info("startup_proof_reconcile skipped reason=no_mint_url");
            return;
        }
        try {
            // Only the "sat" unit is reconciled. The returned count is the number of proofs
            // retired.
            int retired = walletService.reconcileSpentProofs("sat", mintUrl);
            if (retired > 0) {
                LOGGER.warn("[alert] startup_proof_reconcile retired={} mint={} — these proofs were spent at the mint but still selectable locally, which is what wedges issuance. They are now retired; issuance should select live proofs.", retired, mintUrl);
            } else {
                LOGGER.info("startup_proof_reconcile clean mint={}", mintUrl);
            }
        } catch (RuntimeException ex) {
            // Startup continues; the failure is only logged.
            LOGGER.warn("startup_proof_reconcile_failed mint={} error={} outcome=service_still_started",
                    mintUrl, ex.getMessage(), ex);
        }
    }
}
