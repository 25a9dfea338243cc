/*
 * Supplies a placeholder NostrQueryPort bean, built only when the property nostrdb.enabled is set
 * to false, the one value for which NostrdbAutoConfiguration stays inactive. The private nested
 * class answers every port call without touching storage: lookups and searches return empty
 * results, writes are dropped and subscriptions are never live. Most calls log a warning naming
 * the operation, so callers keep working while the missing backend shows in the logs.
 */
package xyz.lanlevio.gateway.app.config;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;
import xyz.lanlevio.gateway.api.port.NostrQueryPort;

/**
 * Configuration for NostrQueryPort.
 * <p>
 * Creates a stub NostrQueryPort when nostrdb is disabled.
 * When nostrdb is enabled, NostrdbAutoConfiguration creates the real implementation.
 */
@Slf4j
@Configuration
public class NostrQueryConfiguration {

    /**
     * Creates a stub NostrQueryPort when nostrdb is disabled.
     */
    @Bean
    @ConditionalOnProperty(name = "nostrdb.enabled", havingValue = "false")
    public NostrQueryPort stubNostrQueryPort() {
        // The warning is written once, at context startup, when Spring invokes this factory
        // method.
        log.warn("Creating stub NostrQueryPort - nostrdb is disabled");
        return new StubNostrQueryPort();
    }

    /**
     * Stub implementation for when nostrdb is disabled.
     * Uses parameterized logging.
     */
    private static class StubNostrQueryPort implements NostrQueryPort {

        /**
         * A logger for the nested class, so the per-call warnings carry its name rather than that
         * of the outer configuration class.
         */
        private static final Logger LOGGER = LoggerFactory.getLogger(StubNostrQueryPort.class);

        @Override
        public NostrQueryResponse query(NostrQueryRequest request) {
            LOGGER.warn("nostr_query_stub nostrdb_not_available");
            return NostrQueryResponse.empty();
        }

        @Override
        public Optional<NostrEventDto> findById(String eventId) {
            LOGGER.warn("nostr_find_by_id_stub nostrdb_not_available event_id={}", eventId);
            return Optional.empty();
        }

        @Override
        public List<NostrEventDto> findByIds(List<String> eventIds) {
            // Reads the size only to log it, so a null list throws NullPointerException here
            // instead of returning the empty list.
            LOGGER.warn("nostr_find_by_ids_stub nostrdb_not_available count={}", eventIds.size());
            return List.of();
        }

        @Override
        public NostrQueryResponse search(String query, int limit) {
            // The limit argument is ignored, and the query text is logged inside quotes so leading
            // or trailing spaces stay visible.
            LOGGER.warn("nostr_search_stub nostrdb_not_available query='{}'", query);
            return NostrQueryResponse.empty();
        }

        @Override
        public NostrQueryResponse search(String query, int kind, int limit) {
            LOGGER.warn("nostr_search_stub nostrdb_not_available query='{}' kind={}", query, kind);
            return NostrQueryResponse.empty();
        }

        @Override
        public Optional<NostrProfileDto> getProfile(String pubkey, boolean refresh) {
            LOGGER.warn("nostr_get_profile_stub nostrdb_not_available pubkey={}", pubkey);
            return Optional.empty();
        }

        @Override
        public List<NostrProfileDto> searchProfiles(String query, int limit) {
            LOGGER.warn("nostr_search_profiles_stub nostrdb_not_available query='{}'", query);
            return List.of();
        }

        @Override
        public SubscriptionHandle subscribe(NostrSubscriptionRequest request, Consumer<NostrEventDto> callback) {
            LOGGER.warn("nostr_subscribe_stub nostrdb_not_available");
            // The returned handle reports inactive from the start, and close does nothing, so
            // callers can close it any number of times. The callback is never called.
            return new SubscriptionHandle() {
                // A fresh random UUID for each call, so handles from separate subscribe calls
                // still have distinct ids.
                private final String id = UUID.randomUUID().toString();
                @Override public String id() { return id; }
                @Override public boolean isActive() { return false; }
                @Override public void close() {}
            };
        }

        @Override
        public void storeEvent(NostrEventDto event) {
            // Reads the event id for the log line, so a null event throws NullPointerException;
            // nothing is stored.
            LOGGER.warn("nostr_store_event_stub nostrdb_not_available event_id={}", event.id());
        }

        @Override
        public CacheStats getCacheStats() {
            // Unlike the other methods, this one logs nothing.
            return CacheStats.empty();
        }

        @Override
        public void clearCache() {
            // No-op for stub
        }
    }
}
