package xyz.lanlevio.gateway.customer.config;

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
import xyz.lanlevio.gateway.customer.adapter.NostrQueryAdapter;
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
 * Spring configuration for nostrdb embedded event store.
 *
 * <p>This configuration sets up:
 * <ul>
 *   <li>{@link NostrdbEventStore} as the primary {@link NostrEventStore} implementation</li>
 *   <li>{@link NostrdbSubscriptionManager} for event subscriptions</li>
 *   <li>{@link NostrQueryAdapter} for the {@link NostrQueryPort}</li>
 * </ul>
 *
 * <p>Enable/disable via configuration:
 * <pre>
 * nostrdb:
 *   enabled: true
 *   path: ${HOME}/.cashu/nostrdb
 * </pre>
 */
@Configuration
@EnableConfigurationProperties(NostrdbProperties.class)
@ConditionalOnProperty(name = "nostrdb.enabled", havingValue = "true", matchIfMissing = true)
public class NostrdbConfiguration {

    /**
     * Logger for the startup and shutdown messages of the nostrdb beans.
     */
    private static final Logger log = LoggerFactory.getLogger(NostrdbConfiguration.class);

    private NostrdbEventStore eventStore;
    private NostrdbSubscriptionManager subscriptionManager;

    /**
     * Create the nostrdb event store bean.
     *
     * @param properties nostrdb configuration properties
     * @return configured event store
     */
    @Bean
    @Primary
    @ConditionalOnMissingBean(NostrEventStore.class)
    public NostrEventStore nostrdbEventStore(NostrdbProperties properties) {
        // A relative path resolves against the working directory.
        Path dbPath = properties.getPathAsPath();

        // Ensure parent directory exists
        try {
            // A single-segment relative path such as "nostrdb" has no parent, so the path itself
            // is created instead. A failure is only logged; the store constructor below still
            // runs.
            Files.createDirectories(dbPath.getParent() != null ? dbPath.getParent() : dbPath);
        } catch (Exception e) {
            log.warn("Could not create nostrdb directory: {}", e.getMessage());
        }

        log.info("Initializing nostrdb at {} (map size: {} bytes)", dbPath, properties.getMapSize());

        // Kept in the field so shutdown() can close it.
        eventStore = new NostrdbEventStore(dbPath);
        return eventStore;
    }

    /**
     * Create the search service bean.
     *
     * @param eventStore the event store (implements NostrSearchService)
     * @return search service
     */
    @Bean
    @ConditionalOnMissingBean(NostrSearchService.class)
    public NostrSearchService nostrSearchService(NostrEventStore eventStore) {
        // The search service is the same object as the event store. If another store bean is
        // supplied that lacks this interface, startup fails here unless a NostrSearchService bean
        // is also defined.
        if (eventStore instanceof NostrSearchService) {
            return (NostrSearchService) eventStore;
        }
        throw new IllegalStateException("NostrEventStore does not implement NostrSearchService");
    }

    /**
     * Create the subscription manager bean.
     *
     * @param eventStore the event store
     * @param properties nostrdb configuration properties
     * @return subscription manager
     */
    @Bean
    @ConditionalOnMissingBean(NostrSubscriptionManager.class)
    public NostrSubscriptionManager nostrdbSubscriptionManager(NostrEventStore eventStore, NostrdbProperties properties) {
        // Only a NostrdbEventStore can back this manager; any other store gets the null return
        // below.
        if (eventStore instanceof NostrdbEventStore nostrdbStore) {
            log.info("Creating nostrdb subscription manager (poll interval: {})", properties.getPollInterval());

            // Kept in the field so shutdown() can close it before the store.
            subscriptionManager = new NostrdbSubscriptionManager(
                    nostrdbStore,
                    properties.getPollInterval(),
                    properties.getMaxEventsPerPoll()
            );
            return subscriptionManager;
        }

        log.warn("NostrEventStore is not NostrdbEventStore, subscription manager not available");
        return null;
    }

    /**
     * Register the nostrdb metrics and wire them into the store plus the caching gateway
     * and the subscription manager when present. Skipped (with a warning) when no
     * {@link MeterRegistry} is present or the store is not a {@link NostrdbEventStore}.
     */
    @Bean
    public NostrdbMetrics nostrdbMetrics(ObjectProvider<MeterRegistry> registryProvider,
                                          NostrEventStore eventStore,
                                          ObjectProvider<CachingNostrGatewayDecorator> cachingGatewayProvider,
                                          ObjectProvider<NostrSubscriptionManager> subscriptionManagerProvider) {
        // getIfAvailable returns null when no registry bean exists, so metrics are optional.
        MeterRegistry registry = registryProvider.getIfAvailable();
        if (registry == null) {
            log.warn("No MeterRegistry on the context; nostrdb metrics not registered");
            return null;
        }
        if (!(eventStore instanceof NostrdbEventStore nostrdbStore)) {
            log.warn("NostrEventStore is not NostrdbEventStore; nostrdb metrics not registered");
            return null;
        }

        // Metrics are created first, then handed to the gateway and the manager. The decorator
        // exists only when a NostrGatewayService bean is present.
        NostrdbMetrics metrics = nostrdbStore.registerMetrics(registry);
        log.info("Registered nostrdb metrics");

        CachingNostrGatewayDecorator cachingGateway = cachingGatewayProvider.getIfAvailable();
        if (cachingGateway != null) {
            cachingGateway.setMetrics(metrics);
        }
        NostrSubscriptionManager sm = subscriptionManagerProvider.getIfAvailable();
        // The instanceof check is also false for null, so a missing or foreign manager is skipped.
        if (sm instanceof NostrdbSubscriptionManager nsm) {
            nsm.setMetrics(metrics);
        }
        return metrics;
    }

    /**
     * Create the chunk reassembly service bean.
     *
     * @param eventStore the event store to query for chunks
     * @return chunk reassembly service
     */
    @Bean
    @ConditionalOnMissingBean(ChunkReassemblyService.class)
    public ChunkReassemblyService chunkReassemblyService(NostrEventStore eventStore) {
        log.info("Creating chunk reassembly service");
        // Built on the NostrEventStore interface, so it works with whichever store bean is active.
        return new NostrdbChunkReassemblyService(eventStore);
    }

    /**
     * Create the caching gateway decorator when a direct gateway is configured.
     *
     * <p>This decorator provides relay-cache coordination with remote fallback.
     *
     * <p>Chunk reassembly is enabled via the configured {@link ChunkReassemblyService}.
     *
     * @param relayGateway The underlying relay gateway
     * @param eventStore The local event store
     * @param chunkReassemblyService Service for reassembling chunked events
     * @param properties nostrdb configuration properties
     * @return caching decorator
     */
    @Bean
    @ConditionalOnBean(NostrGatewayService.class)
    @ConditionalOnMissingBean(CachingNostrGatewayDecorator.class)
    public CachingNostrGatewayDecorator cachingNostrGatewayDecorator(
            NostrGatewayService relayGateway,
            NostrEventStore eventStore,
            ChunkReassemblyService chunkReassemblyService,
            NostrdbProperties properties) {

        // Cache freshness is the staleness limit handed to the decorator, 30 minutes by default.
        log.info("Creating CachingNostrGatewayDecorator with relay fallback, cache_freshness={}",
                properties.getCacheFreshness());

        return new CachingNostrGatewayDecorator(
                relayGateway,
                eventStore,
                chunkReassemblyService,
                properties.getCacheFreshness()
        );
    }

    /**
     * Create the NostrQueryPort adapter.
     *
     * <p>When a {@link CachingNostrGatewayDecorator} is available it is passed to the adapter
     * for relay-cache coordination; otherwise {@link NostrQueryAdapter} performs local-only
     * queries.
     */
    @Bean
    @ConditionalOnMissingBean(NostrQueryPort.class)
    public NostrQueryPort nostrQueryPort(
            NostrEventStore eventStore,
            NostrSearchService searchService,
            NostrSubscriptionManager subscriptionManager,
            ChunkReassemblyService chunkReassemblyService,
            ObjectProvider<CachingNostrGatewayDecorator> cachingGatewayProvider,
            ObjectMapper objectMapper) {

        // This is null when no relay gateway is configured; the adapter then runs local-only
        // queries.
        CachingNostrGatewayDecorator cachingGateway = cachingGatewayProvider.getIfAvailable();

        log.info("Creating NostrQueryPort adapter (local-only mode: {})", cachingGateway == null);

        return new NostrQueryAdapter(
                eventStore,
                searchService,
                subscriptionManager,
                chunkReassemblyService,
                cachingGateway,
                objectMapper
        );
    }

    /**
     * Clean up resources on application shutdown.
     */
    @PreDestroy
    public void shutdown() {
        log.info("Shutting down nostrdb components");

        // The manager is closed before the store it was built on, so no poll runs against a closed
        // store. Each close has its own try, so a failure in the first still lets the store close.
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
