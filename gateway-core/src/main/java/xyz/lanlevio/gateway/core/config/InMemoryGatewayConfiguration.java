/*
 * Replaces the bunker identity ports with in-memory versions when the gateway.bunker.mock property
 * is set. One store bean is created and injected into the connection, identity repository, policy
 * and token ports, so those four share the same data. The signing port is built without the store.
 * Each port bean is @Primary, so it is chosen over any other bean of that type, and relay settings
 * come from GatewayBunkerProperties.
 */
package xyz.lanlevio.gateway.core.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import xyz.lanlevio.gateway.core.inmemory.InMemoryBunkerConnectionPort;
import xyz.lanlevio.gateway.core.inmemory.InMemoryBunkerIdentityRepository;
import xyz.lanlevio.gateway.core.inmemory.InMemoryGatewayStore;
import xyz.lanlevio.gateway.core.inmemory.InMemoryPolicyPort;
import xyz.lanlevio.gateway.core.inmemory.InMemorySigningPort;
import xyz.lanlevio.gateway.core.inmemory.InMemoryTokenPort;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.BunkerIdentityRepository;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.api.ports.SigningPort;
import xyz.lanlevio.identity.api.ports.TokenPort;

/**
 * The class loads only when the property equals "true". If the property is absent, the condition
 * does not match and none of these beans exist.
 */
@Configuration
@ConditionalOnProperty(name = "gateway.bunker.mock", havingValue = "true")
public class InMemoryGatewayConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryGatewayConfiguration.class);

    /**
     * As a singleton bean, this one store instance is what all four store-backed ports read and
     * write.
     */
    @Bean
    InMemoryGatewayStore inMemoryGatewayStore() {
        LOGGER.info("inmemory_gateway_config_activated creating_in_memory_store");
        return new InMemoryGatewayStore();
    }

    @Bean
    @Primary
    BunkerConnectionPort inMemoryBunkerConnectionPort(InMemoryGatewayStore store,
                                                       GatewayBunkerProperties properties) {
        LOGGER.info("inmemory_bunker_connection creating relays={}", properties.getRelays().size());
        return new InMemoryBunkerConnectionPort(store, properties.getRelays());
    }

    @Bean
    @Primary
    BunkerIdentityRepository inMemoryBunkerIdentityRepository(InMemoryGatewayStore store) {
        LOGGER.info("inmemory_identity_repository creating");
        return new InMemoryBunkerIdentityRepository(store);
    }

    @Bean
    @Primary
    PolicyPort inMemoryPolicyPort(InMemoryGatewayStore store) {
        LOGGER.info("inmemory_policy_port creating");
        return new InMemoryPolicyPort(store);
    }

    @Bean
    @Primary
    TokenPort inMemoryTokenPort(InMemoryGatewayStore store,
                                 GatewayBunkerProperties properties) {
        LOGGER.info("inmemory_token_port creating");
        // The first configured relay becomes the token port's default. For example, relays [a, b]
        // gives a, and an empty list falls back to the fixed relay address.
        String defaultRelay = properties.getRelays().isEmpty()
            ? "wss://relay.nsec.app"
            : properties.getRelays().get(0);
        return new InMemoryTokenPort(store, defaultRelay);
    }

    @Bean
    @Primary
    SigningPort inMemorySigningPort() {
        LOGGER.info("inmemory_signing_port creating");
        return new InMemorySigningPort();
    }
}
