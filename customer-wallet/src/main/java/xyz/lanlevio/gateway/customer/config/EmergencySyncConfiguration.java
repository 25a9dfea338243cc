/*
 * Builds the emergency-sync beans around one shared store. The store takes its payload TTL from
 * EmergencySyncProperties. The service wraps that store with the same properties and a meter
 * registry and is exposed as EmergencySyncPort. A drain scheduler, which pairs the store with
 * WalletSyncPort, is created only when its own property is set.
 */
package xyz.lanlevio.gateway.customer.config;

import io.micrometer.core.instrument.MeterRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.port.EmergencySyncPort;
import xyz.lanlevio.gateway.api.port.WalletSyncPort;
import xyz.lanlevio.gateway.customer.sync.EmergencySyncDrainScheduler;
import xyz.lanlevio.gateway.customer.sync.EmergencySyncProperties;
import xyz.lanlevio.gateway.customer.sync.EmergencySyncService;
import xyz.lanlevio.gateway.customer.sync.EmergencySyncStore;

@Configuration
@EnableConfigurationProperties(EmergencySyncProperties.class)
public class EmergencySyncConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmergencySyncConfiguration.class);

    /**
     * Both the service and the optional drain scheduler receive this one singleton store, so they
     * work on the same payloads.
     */
    @Bean
    EmergencySyncStore emergencySyncStore(EmergencySyncProperties properties) {
        LOGGER.info("emergency_sync_configuration creating_store ttl={}", properties.payloadTtl());
        return new EmergencySyncStore(properties.payloadTtl());
    }

    @Bean
    EmergencySyncPort emergencySyncPort(
            EmergencySyncStore store, EmergencySyncProperties properties, MeterRegistry registry) {
        LOGGER.info("emergency_sync_configuration creating_service");
        return new EmergencySyncService(store, properties, registry);
    }

    /**
     * This condition has no matchIfMissing, so a missing property or any value other than true
     * leaves no scheduler bean at all.
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.customer-wallet.emergency-sync.drain.enabled", havingValue = "true")
    EmergencySyncDrainScheduler emergencySyncDrainScheduler(
            EmergencySyncStore store, WalletSyncPort walletSyncPort) {
        LOGGER.info("emergency_sync_configuration creating_drain_scheduler");
        return new EmergencySyncDrainScheduler(store, walletSyncPort);
    }
}
