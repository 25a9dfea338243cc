/*
 * Builds the wallet sync port when a Nostr gateway bean is present and no other sync port is
 * defined. It loads the wallet identity key, parses the relay list from configuration, logs a
 * short key prefix, and passes both to the adapter. The adapter also gets a fixed interval and a
 * state provider that always yields an empty list.
 */
package xyz.lanlevio.gateway.customer.config;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.port.WalletSyncPort;
import xyz.lanlevio.gateway.customer.adapter.WalletSyncAdapter;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;

/**
 * Configures the {@link WalletSyncPort} for periodic wallet state sync.
 * <p>
 * Creates a {@link WalletSyncAdapter} only when a NostrGatewayService exists.
 * <p>
 * The state provider returns an empty list.
 */
@Configuration
@ConditionalOnBean(NostrGatewayService.class)
public class WalletSyncConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletSyncConfiguration.class);
    /**
     * The interval is fixed here and not read from configuration, so changing it needs a code
     * change.
     */
    private static final int DEFAULT_SYNC_INTERVAL_SECONDS = 300; // 5 minutes

    @Bean
    @ConditionalOnMissingBean(WalletSyncPort.class)
    WalletSyncPort walletSyncPort(NostrGatewayService nostrGateway,
                                  IdentityKeyService identityKeyService,
                                  @Value("${gateway.customer-wallet.nostr.relays:}") String relaysCsv) {
        // The identity key is loaded, or created on first run, before the adapter exists.
        String walletPubkeyHex = identityKeyService.loadOrCreate().publicKeyHex();
        // When the property is unset it falls back to an empty value, and the parsed list is
        // passed to both the log line and the adapter.
        List<String> relays = RelayListParser.parse(relaysCsv);

        // Only the first 8 hex characters are logged, and substring throws if the key is shorter
        // than that.
        LOGGER.info("wallet_sync_port_created pubkey={}... relays={} relay_urls={} interval_s={}",
                walletPubkeyHex.substring(0, 8), relays.size(), relays, DEFAULT_SYNC_INTERVAL_SECONDS);

        // State provider that yields no proofs
        var stateProvider = (WalletSyncAdapter.WalletStateProvider) List::of;

        // Each call to the provider returns a new empty list, so sync publishes no proofs.
        return new WalletSyncAdapter(nostrGateway, walletPubkeyHex, relays,
                DEFAULT_SYNC_INTERVAL_SECONDS, stateProvider);
    }
}
