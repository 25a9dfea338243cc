/*
 * Picks the storage for pending paid vouchers at startup, then builds the resumer and its
 * scheduled job on top of it, all only when gateway.customer-wallet.state.enabled is true. The
 * store is one singleton that both the resumer here and the VoucherAdapter built in
 * VoucherAdapterConfiguration receive, so they share the same store. The resumer also gets the
 * VoucherAdapter and a UTC system clock.
 */
package xyz.lanlevio.gateway.customer.config;

import java.time.Clock;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.customer.adapter.VoucherAdapter;
import xyz.lanlevio.gateway.customer.app.scheduled.PendingVoucherResumeJob;
import xyz.lanlevio.gateway.customer.persistence.JdbcPendingVoucherStore;
import xyz.lanlevio.gateway.customer.persistence.RecipeSeal;
import xyz.lanlevio.gateway.customer.voucher.InMemoryPendingVoucherStore;
import xyz.lanlevio.gateway.customer.voucher.PendingVoucherResumer;
import xyz.lanlevio.gateway.customer.voucher.PendingVoucherStore;

/**
 * Wallet-state-gated resume machinery for paid vouchers: the
 * {@link PendingVoucherStore}, the {@link PendingVoucherResumer} that completes
 * pending vouchers, and the job that drives it.
 *
 * <p>The store binds to the sealed JDBC implementation only when a
 * {@code DataSource} exists. Without one the gateway falls back to an
 * in-memory store and says so at WARN.
 */
@Configuration
@ConditionalOnProperty(name = "gateway.customer-wallet.state.enabled", havingValue = "true")
public class PendingVoucherConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(PendingVoucherConfiguration.class);

    /**
     * The passphrase placeholder tries WALLET_PASSPHRASE, then wallet.passphrase, then an empty
     * string. A non-empty seal-passphrase property takes precedence over it. Both values are
     * resolved even when no DataSource exists, and then the in-memory store ignores them.
     */
    @Bean
    PendingVoucherStore pendingVoucherStore(
            ObjectProvider<DataSource> dataSourceProvider,
            @Value("${gateway.customer-wallet.pending-voucher.seal-passphrase:}") String sealOverride,
            @Value("${WALLET_PASSPHRASE:${wallet.passphrase:}}") String walletPassphrase) {
        // getIfAvailable returns null instead of throwing when no DataSource bean is defined, so a
        // missing database switches to the in-memory store rather than stopping startup.
        DataSource dataSource = dataSourceProvider.getIfAvailable();
        if (dataSource == null) {
            LOGGER.warn("pending_voucher_store_wired type=in_memory reason=no_datasource "
                    + "paid vouchers are not resumed after a restart");
            return new InMemoryPendingVoucherStore();
        }
        // Only a non-empty seal-passphrase counts as an override. The log names which source
        // supplied the key but never prints the key itself.
        boolean overridden = !sealOverride.isEmpty();
        LOGGER.info("pending_voucher_store_wired type=jdbc sealed=true key_source={}",
                overridden ? "seal-passphrase-property" : "wallet-passphrase");
        return new JdbcPendingVoucherStore(dataSource,
                RecipeSeal.fromPassphrase(overridden ? sealOverride : walletPassphrase));
    }

    @Bean
    PendingVoucherResumer pendingVoucherResumer(PendingVoucherStore pendingVoucherStore,
                                                VoucherAdapter voucherAdapter) {
        return new PendingVoucherResumer(pendingVoucherStore, voucherAdapter, Clock.systemUTC());
    }

    @Bean
    PendingVoucherResumeJob pendingVoucherResumeJob(PendingVoucherResumer pendingVoucherResumer) {
        return new PendingVoucherResumeJob(pendingVoucherResumer);
    }
}
