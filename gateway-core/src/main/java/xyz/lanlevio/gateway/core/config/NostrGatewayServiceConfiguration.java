package xyz.lanlevio.gateway.core.config;

import jakarta.annotation.PreDestroy;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.wallet.core.nostr.NostrGatewayConfig;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrJavaRelayClientFactory;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;

/**
 * Spring configuration for NostrGatewayService.
 *
 * <p>Provides the identity key service, the customer wallet key manager and the
 * NostrGatewayService built from them, all rooted at the configured wallet home.
 *
 * @see xyz.lanlevio.wallet.core.security.IdentityKeyService
 */
@Configuration
@ConditionalOnProperty(name = "gateway.core.nostr.enabled", havingValue = "true")
@EnableConfigurationProperties(CoreNostrProperties.class)
public class NostrGatewayServiceConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(NostrGatewayServiceConfiguration.class);

    /**
     * This is kept only so shutdown can close the service. It stays null when another
     * NostrGatewayService bean won the ConditionalOnMissingBean check, and in that case shutdown
     * does nothing.
     */
    private NostrGatewayService service;

    /**
     * Creates the IdentityKeyService for managing the gateway's Nostr identity.
     *
     * @param properties core nostr properties containing walletHome path
     * @return identity key service instance
     */
    @Bean
    @ConditionalOnMissingBean
    IdentityKeyService identityKeyService(CoreNostrProperties properties) {
        // Path.of throws if walletHome is null, which fails context startup.
        Path home = Path.of(properties.getWalletHome());
        LOGGER.info("identity_key_service_created home={}", home);
        return new IdentityKeyService(home);
    }

    /**
     * Creates the WalletKeyManager for customer wallet operations, backed by the
     * secure key store in the wallet home.
     *
     * @param properties core nostr properties containing walletHome path
     * @return wallet key manager instance
     */
    @Bean
    @ConditionalOnMissingBean
    WalletKeyManager customerWalletKeyManager(CoreNostrProperties properties) {
        Path home = Path.of(properties.getWalletHome());
        LOGGER.info("customer_wallet_key_manager_created home={}", home);
        // The key store is rooted at the same wallet home as the identity key service.
        return new WalletKeyManager(SecureKeyStore.create(home));
    }

    /**
     * Creates and starts the NostrGatewayService for the configured relays.
     *
     * @param identityKeyService identity key manager for the gateway identity
     * @param customerWalletKeyManager customer wallet key manager
     * @param properties core nostr properties containing relays and walletHome
     * @return configured NostrGatewayService instance
     */
    @Bean
    @ConditionalOnMissingBean
    NostrGatewayService nostrGatewayService(IdentityKeyService identityKeyService,
                                            WalletKeyManager customerWalletKeyManager,
                                            CoreNostrProperties properties) {
        // Relay order follows the configured list. The flag is true only for URLs containing the
        // fixed host substring checked here.
        List<NostrRelayOption> relayOptions = properties.getRelays().stream()
                .map(url -> new NostrRelayOption(url, url.contains("relay.operator.example")))
                .toList();

        LOGGER.info("nostr_gateway_service_created relays={}", relayOptions.size());

        // The supplier builds a new NostrGatewayConfig on each call, but every one wraps the same
        // relay list.
        this.service = new NostrGatewayService(
                () -> new NostrGatewayConfig(relayOptions),
                identityKeyService,
                customerWalletKeyManager,
                new NostrJavaRelayClientFactory()
        );
        // Start runs inside bean creation, so relay startup happens during context refresh. An
        // exception here aborts the context.
        this.service.start();
        return this.service;
    }

    @PreDestroy
    public void shutdown() {
        if (service != null) {
            try {
                // A close failure is only logged, so the rest of shutdown still runs.
                service.close();
                LOGGER.info("nostr_gateway_service_closed");
            } catch (Exception e) {
                LOGGER.warn("Error closing NostrGatewayService: {}", e.getMessage());
            }
        }
    }
}
