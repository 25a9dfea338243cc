/*
 * Builds the nostrdb-backed Nostr beans, active when nostrdb.enabled is true or unset. One
 * NostrdbEventStore is opened at the configured path, and the other beans are built from the store
 * bean: the search service is the store itself, a polling subscription manager runs over its
 * native handle, and a chunk reassembly service reads from it. A caching decorator puts the store
 * in front of the relay gateway, and everything is combined into the NostrQueryAdapter that serves
 * NostrQueryPort. Each bean is skipped if another of its type already exists. The store and
 * manager this class creates are kept in fields and closed on shutdown.
 */
package xyz.lanlevio.gateway.app.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.app.adapter.NostrQueryAdapter;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.ports.ChunkReassemblyService;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventStore;
import xyz.lanlevio.wallet.core.nostr.ports.NostrSearchService;
import xyz.lanlevio.wallet.core.nostr.ports.NostrSubscriptionManager;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;
import xyz.lanlevio.wallet.storage.nostrdb.NostrdbEventStore;
import xyz.lanlevio.wallet.storage.nostrdb.NostrdbSubscriptionManager;
import xyz.lanlevio.wallet.storage.nostrdb.chunk.NostrdbChunkReassemblyService;

/**
 * Auto-configuration for NostrdbEventStore.
 * <p>
 * Enables local caching of Nostr events using nostrdb.
 * <p>
 * Active unless {@code nostrdb.enabled=false} is set in application.properties.
 */
@Slf4j
@Configuration
@EnableConfigurationProperties(NostrdbProperties.class)
@ConditionalOnProperty(name = "nostrdb.enabled", havingValue = "true", matchIfMissing = true)
public class NostrdbAutoConfiguration {

    /**
     * Set only when this class builds the store itself, so shutdown closes the store it opened and
     * leaves an externally supplied NostrEventStore alone.
     */
    private NostrdbEventStore eventStore;
    /**
     * Stays null when the store is not a NostrdbEventStore or another manager bean exists, and
     * shutdown then skips it.
     */
    private NostrdbSubscriptionManager subscriptionManager;

    /**
     * Creates the nostrdb event store as the primary NostrEventStore bean.
     */
    @Bean
    @Primary
    @ConditionalOnMissingBean(NostrEventStore.class)
    public NostrEventStore nostrdbEventStore(NostrdbProperties properties) {
        Path dbPath = properties.getPathAsPath();

        // Ensure directory exists
        try {
            // Creates the parent directory of the database path, or the path itself if it has no
            // parent, as in a bare relative name. A failure is only logged, so the store
            // constructor below still runs and meets any remaining problem itself.
            Files.createDirectories(dbPath.getParent() != null ? dbPath.getParent() : dbPath);
        } catch (Exception e) {
            log.warn("Could not create nostrdb directory: {}", e.getMessage());
        }

        log.info("Initializing nostrdb at {} (map size: {} bytes)", dbPath, properties.getMapSize());

        eventStore = new NostrdbEventStore(dbPath);
        return eventStore;
    }

    /**
     * Creates the search service using the event store.
     */
    @Bean
    @ConditionalOnMissingBean(NostrSearchService.class)
    public NostrSearchService nostrSearchService(NostrEventStore eventStore) {
        // No separate search implementation exists here: the store bean must also implement
        // NostrSearchService, or context startup fails with the exception below.
        if (eventStore instanceof NostrSearchService searchService) {
            return searchService;
        }
        throw new IllegalStateException("NostrEventStore does not implement NostrSearchService");
    }

    /**
     * Creates the nostrdb subscription manager for polling-based subscriptions.
     */
    @Bean
    @ConditionalOnMissingBean(NostrSubscriptionManager.class)
    public NostrSubscriptionManager nostrdbSubscriptionManager(
            NostrEventStore eventStore,
            NostrdbProperties properties) {

        // The manager needs the store's native handle, which only NostrdbEventStore exposes
        // through getNdb.
        if (eventStore instanceof NostrdbEventStore nostrdbStore) {
            log.info("Creating nostrdb subscription manager (poll interval: {})",
                    properties.getPollInterval());

            // Each poll runs at the configured interval, one second by default, and delivers up to
            // maxEventsPerPoll events, default 100.
            subscriptionManager = new NostrdbSubscriptionManager(
                    nostrdbStore.getNdb(),
                    nostrdbStore,
                    properties.getPollInterval(),
                    properties.getMaxEventsPerPoll()
            );

            return subscriptionManager;
        }

        log.warn("NostrEventStore is not NostrdbEventStore, subscription manager not available");
        // Returns null in place of a manager, leaving the field null as well.
        return null;
    }

    /**
     * Creates the chunk reassembly service.
     */
    @Bean
    @ConditionalOnMissingBean(ChunkReassemblyService.class)
    public ChunkReassemblyService chunkReassemblyService(NostrEventStore eventStore) {
        log.info("Creating chunk reassembly service");
        return new NostrdbChunkReassemblyService(eventStore);
    }

    /**
     * Creates the caching Nostr gateway decorator.
     * <p>
     * Wraps the relay gateway to check local nostrdb cache first before
     * querying remote relays.
     */
    @Bean
    @ConditionalOnMissingBean(CachingNostrGatewayDecorator.class)
    public CachingNostrGatewayDecorator cachingNostrGatewayDecorator(
            NostrGatewayService relayGateway,
            NostrEventStore eventStore,
            ChunkReassemblyService chunkReassemblyService) {
        log.info("Creating CachingNostrGatewayDecorator for local-first queries with relay fallback");
        // The decorator receives the relay gateway together with the local store and chunk
        // service, so queries can be answered from the store before going to relays.
        return new CachingNostrGatewayDecorator(relayGateway, eventStore, chunkReassemblyService);
    }

    /**
     * Creates the NostrQueryPort adapter for gateway consumers.
     * Uses CachingNostrGatewayDecorator for local-first queries with relay fallback.
     */
    @Bean
    @ConditionalOnMissingBean(NostrQueryPort.class)
    public NostrQueryPort nostrQueryPort(
            NostrEventStore eventStore,
            NostrSearchService searchService,
            NostrSubscriptionManager subscriptionManager,
            ChunkReassemblyService chunkReassemblyService,
            CachingNostrGatewayDecorator cachingGateway,
            ObjectMapper objectMapper) {
        log.info("Creating NostrQueryPort adapter with CachingNostrGatewayDecorator");
        // The adapter receives the raw store, search, subscription and chunk services alongside
        // the caching gateway, plus the shared ObjectMapper.
        return new NostrQueryAdapter(eventStore, searchService, subscriptionManager, chunkReassemblyService,
                cachingGateway, objectMapper);
    }

    /**
     * Closes the subscription manager before the store, since the manager polls through the
     * store's native handle. Each close runs in its own try block, so a failure in the first still
     * lets the store close.
     */
    @PreDestroy
    public void shutdown() {
        log.info("Shutting down nostrdb components");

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
