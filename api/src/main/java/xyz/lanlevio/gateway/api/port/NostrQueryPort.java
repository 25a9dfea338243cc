package xyz.lanlevio.gateway.api.port;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import xyz.lanlevio.gateway.api.dto.nostr.NostrEventDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrQueryResponse;
import xyz.lanlevio.gateway.api.dto.nostr.NostrSubscriptionRequest;

/**
 * Port for querying Nostr events from the gateway's event cache.
 */
public interface NostrQueryPort {

    // ==================== QUERY OPERATIONS ====================

    /**
     * Query events matching the given filter criteria.
     *
     * @param request The query request with filter criteria
     * @return Query response containing matching events
     */
    NostrQueryResponse query(NostrQueryRequest request);

    /**
     * Find an event by its ID.
     *
     * @param eventId The event ID (hex)
     * @return The event if found, empty otherwise
     */
    Optional<NostrEventDto> findById(String eventId);

    /**
     * Find multiple events by their IDs.
     *
     * @param eventIds List of event IDs (hex)
     * @return List of found events (may be fewer than requested if some not found)
     */
    List<NostrEventDto> findByIds(List<String> eventIds);

    // ==================== SEARCH OPERATIONS ====================

    /**
     * Search cached events by content.
     *
     * @param query The search query
     * @param limit Maximum number of results
     * @return Search results
     */
    NostrQueryResponse search(String query, int limit);

    /**
     * Search cached events by content with pagination.
     *
     * @param query The search query
     * @param limit Maximum number of results per page
     * @param offset Offset for pagination
     * @return Search results
     */
    NostrQueryResponse search(String query, int limit, int offset);

    // ==================== PROFILE OPERATIONS ====================

    /**
     * Get cached profile metadata for a public key.
     *
     * @param pubkey The public key (hex)
     * @param refreshIfStale Fetch fresh profile if cached is stale
     * @return Profile if found
     */
    Optional<NostrProfileDto> getProfile(String pubkey, boolean refreshIfStale);

    /**
     * Search for profiles matching a query.
     *
     * @param query The search query
     * @param limit Maximum number of results
     * @return List of matching profiles
     */
    List<NostrProfileDto> searchProfiles(String query, int limit);

    // ==================== SUBSCRIPTION OPERATIONS ====================

    /**
     * Subscribe to events matching the filter criteria.
     *
     * @param request Subscription filter criteria
     * @param eventHandler Callback for received events
     * @return Handle that can be used to close the subscription
     */
    SubscriptionHandle subscribe(NostrSubscriptionRequest request, Consumer<NostrEventDto> eventHandler);

    /**
     * Handle to an active subscription.
     */
    interface SubscriptionHandle extends AutoCloseable {

        /**
         * Get the subscription ID.
         *
         * @return Subscription ID
         */
        String id();

        /**
         * Check if the subscription is active.
         *
         * @return true if subscription is still receiving events
         */
        boolean isActive();

        /**
         * Close the subscription.
         */
        @Override
        void close();
    }

    // ==================== CACHE OPERATIONS ====================

    /**
     * Store an event in the cache.
     *
     * @param event The event to store
     */
    void storeEvent(NostrEventDto event);

    /**
     * Get cache statistics.
     *
     * @return Cache metrics and statistics
     */
    CacheStats getCacheStats();

    /**
     * Clear the event cache.
     *
     * <p>Use with caution - this will remove all cached events.
     */
    void clearCache();

    /**
     * Cache statistics.
     */
    record CacheStats(
            long eventCount,
            long sizeBytes,
            long oldestEventTimestamp,
            long newestEventTimestamp,
            boolean searchEnabled
    ) {
        /**
         * Stats with every count and timestamp at zero and search disabled. A zero timestamp here
         * means there are no events, not the epoch, so check eventCount before treating the
         * timestamps as times.
         */
        public static CacheStats empty() {
            return new CacheStats(0L, 0L, 0L, 0L, false);
        }
    }

    // ==================== EXCEPTIONS ====================

    /**
     * Exception thrown when an event is not found.
     */
    class EventNotFoundException extends RuntimeException {
        /**
         * Kept so callers can report or retry the missing id without parsing the message.
         */
        private final String eventId;

        /**
         * Message is "Event not found: " followed by the id, e.g. "Event not found: abc123".
         */
        public EventNotFoundException(String eventId) {
            super("Event not found: " + eventId);
            this.eventId = eventId;
        }

        /**
         * Returns the id exactly as passed, which may be null.
         */
        public String getEventId() {
            return eventId;
        }
    }

    /**
     * Exception thrown when a query fails.
     */
    class QueryException extends RuntimeException {
        /**
         * Unchecked, like the other port exceptions, so query methods can throw it without
         * declaring it.
         */
        public QueryException(String message) {
            super(message);
        }

        /**
         * Use when wrapping a lower-level failure so its stack trace is preserved as the cause.
         */
        public QueryException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
