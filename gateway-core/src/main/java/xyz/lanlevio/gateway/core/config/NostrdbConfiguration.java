package xyz.lanlevio.gateway.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PreDestroy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.core.adapter.NostrQueryAdapter;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.ports.ChunkReassemblyService;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventStore;
import xyz.lanlevio.wallet.core.nostr.ports.NostrSearchService;
import xyz.lanlevio.wallet.core.nostr.ports.NostrSubscriptionManager;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;
import xyz.lanlevio.wallet.storage.nostrdb.NostrdbEventStore;
import xyz.lanlevio.wallet.storage.nostrdb.NostrdbMetrics;
import xyz.lanlevio.wallet.storage.nostrdb.NostrdbSubscriptionManager;
import xyz.lanlevio.wallet.storage.nostrdb.chunk.NostrdbChunkReassemblyService;

/**
 * Spring configuration for nostrdb-based local event storage.
 *
 * <p>Provides:
 * <ul>
 *   <li>{@link NostrEventStore} - Local event storage and queries</li>
 *   <li>{@link NostrSearchService} - Search capabilities</li>
 *   <li>{@link NostrSubscriptionManager} - Local event subscriptions</li>
 *   <li>{@link CachingNostrGatewayDecorator} - Relay query delegation with a local cache</li>
 *   <li>{@link NostrQueryPort} - Unified query interface for gateway services</li>
 * </ul>
 *
 * <p>The {@link CachingNostrGatewayDecorator} wraps the {@link NostrGatewayService} together
 * with the nostrdb event store and is only created when a {@link NostrGatewayService} bean exists.
 *
 * @see NostrQueryPort
 * @see CachingNostrGatewayDecorator
 */
@Configuration
@EnableConfigurationProperties(NostrdbProperties.class)
@ConditionalOnProperty(name = "nostrdb.enabled", havingValue = "true", matchIfMissing = true)
public class NostrdbConfiguration {

    private static final Logger log = LoggerFactory.getLogger(NostrdbConfiguration.class);

    /**
     * These fields are set only when this class created the store or the manager, so shutdown
     * closes only instances it built.
     */
    private NostrdbEventStore eventStore;
    private NostrdbSubscriptionManager subscriptionManager;

    /**
     * Creates the nostrdb event store.
     *
     * @param properties configuration properties
     * @return the event store
     */
    @Bean
    @Primary
    @ConditionalOnMissingBean(NostrEventStore.class)
    public NostrEventStore nostrdbEventStore(NostrdbProperties properties) {
        Path dbPath = properties.getPathAsPath();

        // Ensure parent directory exists
        try {
            // A path with no parent, such as a bare relative name, creates the path itself.
            // Failure is only logged, and the store constructor still runs.
            Files.createDirectories(dbPath.getParent() != null ? dbPath.getParent() : dbPath);
        } catch (Exception e) {
            log.warn("Could not create nostrdb directory: {}", e.getMessage());
        }

        log.info("Initializing nostrdb at {} (map size: {} bytes)", dbPath, properties.getMapSize());

        eventStore = new NostrdbEventStore(dbPath);
        return eventStore;
    }

    /**
     * Creates the search service (if event store implements it).
     *
     * @param eventStore the event store
     * @return the search service
     */
    @Bean
    @ConditionalOnMissingBean(NostrSearchService.class)
    public NostrSearchService nostrSearchService(NostrEventStore eventStore) {
        // The search service is the same store object. A store that does not implement
        // NostrSearchService fails context startup here.
        if (eventStore instanceof NostrSearchService searchService) {
            return searchService;
        }
        throw new IllegalStateException("NostrEventStore does not implement NostrSearchService");
    }

    /**
     * Creates the subscription manager for local event processing.
     *
     * @param eventStore the event store
     * @param properties configuration properties
     * @return the subscription manager
     */
    @Bean
    @ConditionalOnMissingBean(NostrSubscriptionManager.class)
    public NostrSubscriptionManager nostrdbSubscriptionManager(
            NostrEventStore eventStore,
            NostrdbProperties properties) {
        // Only a NostrdbEventStore gets a subscription manager, fed from the poll interval and
        // per-poll limit in NostrdbProperties.
        if (eventStore instanceof NostrdbEventStore nostrdbStore) {
            log.info("Creating nostrdb subscription manager (poll interval: {})",
                    properties.getPollInterval());
            subscriptionManager = new NostrdbSubscriptionManager(
                    nostrdbStore,
                    properties.getPollInterval(),
                    properties.getMaxEventsPerPoll()
            );
            return subscriptionManager;
        }
        log.warn("NostrEventStore is not NostrdbEventStore, subscription manager not available");
        // No manager exists for other store types, so consumers such as nostrQueryPort must handle
        // its absence.
        return null;
    }

    /**
     * Creates the nostrdb metrics bean.
     *
     * <p>This bean registers Micrometer metrics for the event store and hands them to the
     * subscription manager and caching decorator. The MeterRegistry may not be available,
     * so we use ObjectProvider to handle this gracefully.
     *
     * @param registryProvider provider for MeterRegistry (may be unavailable)
     * @param eventStore the event store
     * @param cachingGatewayProvider provider for the caching gateway (may be unavailable)
     * @param subscriptionManagerProvider provider for the subscription manager (may be unavailable)
     * @return the metrics bean, or null if metrics are not available
     */
    @Bean
    public NostrdbMetrics nostrdbMetrics(
            ObjectProvider<MeterRegistry> registryProvider,
            NostrEventStore eventStore,
            ObjectProvider<CachingNostrGatewayDecorator> cachingGatewayProvider,
            ObjectProvider<NostrSubscriptionManager> subscriptionManagerProvider) {
        // Without a MeterRegistry, nothing gets metrics, including the caching gateway and the
        // subscription manager.
        MeterRegistry registry = registryProvider.getIfAvailable();
        if (registry == null) {
            log.warn("No MeterRegistry on the context; nostrdb metrics not registered");
            return null;
        }

        if (eventStore instanceof NostrdbEventStore nostrdbStore) {
            NostrdbMetrics metrics = nostrdbStore.registerMetrics(registry);
            log.info("Registered nostrdb metrics");

            // Wire up metrics to the caching gateway if available
            var cachingGateway = cachingGatewayProvider.getIfAvailable();
            if (cachingGateway != null) {
                cachingGateway.setMetrics(metrics);
            }

            // Wire up metrics to the subscription manager if available
            var subscriptionManager = subscriptionManagerProvider.getIfAvailable();
            // A null or non-nostrdb subscription manager fails this instanceof check and receives
            // no metrics.
            if (subscriptionManager instanceof NostrdbSubscriptionManager nostrdbSub) {
                nostrdbSub.setMetrics(metrics);
            }

            return metrics;
        } else {
            log.warn("NostrEventStore is not NostrdbEventStore; nostrdb metrics not registered");
            return null;
        }
    }

    /**
     * Creates the chunk reassembly service for handling chunked events.
     *
     * @param eventStore the event store used by the reassembly service
     * @return the chunk reassembly service
     */
    @Bean
    @ConditionalOnMissingBean(ChunkReassemblyService.class)
    public ChunkReassemblyService chunkReassemblyService(NostrEventStore eventStore) {
        log.info("Creating chunk reassembly service");
        // Reassembly reads from the same event store the other beans use.
        return new NostrdbChunkReassemblyService(eventStore);
    }

    /**
     * Creates the caching NostrGatewayService decorator with relay fallback.
     *
     * <p>This bean is only created when {@link NostrGatewayService} is available.
     *
     * @param relayGateway the underlying relay gateway
     * @param eventStore the nostrdb event store for caching
     * @param chunkReassemblyService service for reassembling chunked payloads
     * @param properties nostrdb configuration properties
     * @return the caching gateway decorator
     */
    @Bean
    @ConditionalOnBean(NostrGatewayService.class)
    @ConditionalOnMissingBean(CachingNostrGatewayDecorator.class)
    public CachingNostrGatewayDecorator cachingNostrGatewayDecorator(
            NostrGatewayService relayGateway,
            NostrEventStore eventStore,
            ChunkReassemblyService chunkReassemblyService,
            NostrdbProperties properties) {
        log.info("Creating CachingNostrGatewayDecorator with relay fallback, cache_freshness={}",
                properties.getCacheFreshness());
        // The decorator wraps the relay gateway with the local store as its cache. The freshness
        // duration is passed through unchanged.
        return new CachingNostrGatewayDecorator(
                relayGateway,
                eventStore,
                chunkReassemblyService,
                properties.getCacheFreshness()
        );
    }

    /**
     * Creates the NostrQueryPort adapter for hybrid query support.
     *
     * <p>If a {@link CachingNostrGatewayDecorator} bean exists, the adapter receives it;
     * otherwise it runs in local-only mode.
     *
     * <p>This bean is marked {@link Primary} to ensure it is used when injecting {@link NostrQueryPort}.
     *
     * @param eventStore the event store (always present)
     * @param searchService the search service (always present)
     * @param subscriptionManager the subscription manager (may be null)
     * @param chunkReassemblyService the chunk reassembly service (always present)
     * @param cachingGatewayProvider optional caching gateway decorator for relay delegation
     * @param objectMapper for deserializing nostrdb JSON to NostrEvent
     * @return the query port implementation
     */
    @Bean
    @Primary
    @ConditionalOnMissingBean(NostrQueryPort.class)
    public NostrQueryPort nostrQueryPort(
            NostrEventStore eventStore,
            NostrSearchService searchService,
            NostrSubscriptionManager subscriptionManager,
            ChunkReassemblyService chunkReassemblyService,
            ObjectProvider<CachingNostrGatewayDecorator> cachingGatewayProvider,
            ObjectMapper objectMapper) {
        // A null result puts the adapter in local-only mode, with no relay delegation.
        var cachingGateway = cachingGatewayProvider.getIfAvailable();
        log.info("Creating NostrQueryPort adapter (local-only mode: {})", cachingGateway == null);
        return new NostrQueryAdapter(eventStore, searchService, subscriptionManager, chunkReassemblyService,
                cachingGateway, objectMapper);
    }

    /**
     * Cleanup on shutdown.
     */
    @PreDestroy
    public void shutdown() {
        log.info("Shutting down nostrdb components");

        // The subscription manager is closed before the store it polls, so polling stops before
        // the store goes away.
        if (subscriptionManager != null) {
            try {
                subscriptionManager.close();
            } catch (Exception e) {
                log.warn("Error closing subscription manager: {}", e.getMessage());
            }
        }

        if (eventStore != null) {
            try {
                eventStore.close();
            } catch (Exception e) {
                log.warn("Error closing event store: {}", e.getMessage());
            }
        }
    }
}
