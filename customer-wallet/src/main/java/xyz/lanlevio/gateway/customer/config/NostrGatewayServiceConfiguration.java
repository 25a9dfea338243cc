/*
 * Builds the Nostr gateway only when gateway.customer-wallet.nostr.enabled is true and no other
 * NostrGatewayService bean exists. Relay URLs from CustomerNostrProperties become relay options,
 * and the service is started before it is returned. The instance is also kept in a field so the
 * PreDestroy hook can close it when the context shuts down.
 */
package xyz.lanlevio.gateway.customer.config;

import jakarta.annotation.PreDestroy;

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
import xyz.lanlevio.wallet.core.security.WalletKeyManager;

/**
 * Spring configuration that creates the {@link NostrGatewayService} bean.
 *
 * <p>The bean is started on creation and closed on shutdown.</p>
 */
@Configuration
@ConditionalOnProperty(name = "gateway.customer-wallet.nostr.enabled", havingValue = "true")
@EnableConfigurationProperties(CustomerNostrProperties.class)
public class NostrGatewayServiceConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(NostrGatewayServiceConfiguration.class);

    private NostrGatewayService service;

    @Bean
    @ConditionalOnMissingBean
    NostrGatewayService nostrGatewayService(IdentityKeyService identityKeyService,
                                            WalletKeyManager customerWalletKeyManager,
                                            CustomerNostrProperties properties) {
        List<NostrRelayOption> relayOptions = properties.getRelays().stream()
                .map(url -> new NostrRelayOption(url, url.contains("relay.operator.example")))
                .toList();
        LOGGER.info("nostr_gateway_service_created relays={}", relayOptions.size());
        service = new NostrGatewayService(
                () -> new NostrGatewayConfig(relayOptions),
                identityKeyService,
                customerWalletKeyManager,
                new NostrJavaRelayClientFactory()
        );
        // Started here so every consumer gets a running service rather than having to start it.
        service.start();
        return service;
    }

    @PreDestroy
    public void shutdown() {
        // Guards the case where the bean was never created.
        if (service != null) {
            try {
                service.close();
                LOGGER.info("nostr_gateway_service_closed");
            } catch (Exception e) {
                // The exception is logged and swallowed so the rest of shutdown carries on; only
                // the message is logged, not the stack trace.
                LOGGER.warn("Error closing NostrGatewayService: {}", e.getMessage());
            }
        }
    }
}
