package xyz.lanlevio.gateway.security.filter;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory replay store for NIP-98 event IDs backed by Caffeine for bounded memory usage.
 *
 * <p><strong>Eviction behavior:</strong>
 * <ul>
 *   <li>Time-based (expireAfterWrite: configured TTL)</li>
 *   <li>Size-based (maximumSize exceeded)</li>
 * </ul>
 *
 * <p><strong>Thread Safety:</strong> All operations are thread-safe via Caffeine's
 * concurrent map implementation.
 *
 * <p><strong>Process-local:</strong> In-memory only, does not persist across restarts,
 * and is per-replica. Supply a shared {@link Nip98ReplayStore} when more than one
 * instance runs.
 */
public class Nip98EventIdCache implements Nip98ReplayStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip98EventIdCache.class);

    /** Default replay window TTL (2 minutes). */
    private static final Duration DEFAULT_TTL = Duration.ofSeconds(120);

    /**
     * Default maximum cache size.
     *
     * <p>The cache stores {@code <eventId, firstSeen>} pairs, so memory scales with the number
     * of distinct event IDs seen within the replay window. Falling below the steady-state
     * requirement means event IDs are evicted before their replay-protection window expires
     * and a replay can slip through.
     */
    private static final int DEFAULT_MAX_SIZE = 10000;

    /**
     * The stored instant is used only in the replay log message.
     */
    private final Cache<String, Instant> seenEventIds;

    /**
     * Entries removed by the size bound rather than by expireAfterWrite. A size-evicted event
     * ID is forgotten while it may still be replayable. Incremented from the eviction listener.
     */
    private final LongAdder sizeEvictions = new LongAdder();
    private final AtomicLong lastReportedEvictions = new AtomicLong();
    private final Duration ttl;
    private final int maxSize;

    /**
     * Creates a cache with default TTL (2 minutes) and max size (10,000 entries).
     */
    public Nip98EventIdCache() {
        this(DEFAULT_TTL, DEFAULT_MAX_SIZE);
    }

    /**
     * Creates a cache with custom TTL and default max size.
     *
     * @param ttl cache entry time-to-live
     */
    public Nip98EventIdCache(Duration ttl) {
        this(ttl, DEFAULT_MAX_SIZE);
    }

    /**
     * Creates a cache with custom TTL and max size.
     *
     * <p><strong>Capacity planning:</strong> Calculate maxSize based on expected throughput:
     * {@code maxSize >= (peak_requests_per_second × ttl_seconds) × 1.5}
     *
     * <p><strong>Example:</strong> 200 req/s with 50s TTL → maxSize = 200 × 50 × 1.5 = 15000
     *
     * @param ttl cache entry time-to-live
     * @param maxSize maximum number of entries before size-based eviction (must be positive)
     * @throws IllegalArgumentException if maxSize is not positive
     */
    public Nip98EventIdCache(Duration ttl, int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive: " + maxSize);
        }

        this.ttl = ttl;
        this.maxSize = maxSize;
        this.seenEventIds = Caffeine.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(ttl)
                .recordStats()
                .evictionListener((key, value, cause) -> {
                    if (cause == RemovalCause.SIZE) {
                        sizeEvictions.increment();
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("nip98_eventid_evicted id={} cause={}",
                                truncateEventId((String) key), cause);
                    }
                })
                .build();

        // The capacity estimate is maxSize divided by the TTL in seconds; the defaults give 10000
        // / 120 = 83 requests per second. Math.max avoids division by zero for a TTL under one
        // second.
        LOGGER.warn("nip98_eventid_cache_is_process_local ttl_seconds={} max_size={}"
                        + " effect=replay_protection_does_NOT_span_replicas_or_restarts"
                        + " action=supply_a_shared_Nip98ReplayStore_if_more_than_one_instance_runs"
                        + " capacity_req_per_sec={}",
                ttl.toSeconds(), maxSize, maxSize / Math.max(1L, ttl.toSeconds()));
    }

    /**
     * Atomically records the event ID if it has not been seen within this cache's TTL.
     *
     * @param eventId Nostr event ID (SHA-256 hash)
     * @param requestedTtl how long the caller wants the event ID to be considered replayable
     * @return {@code true} only when this call recorded the event ID
     */
    @Override
    public boolean tryAcquire(String eventId, Duration requestedTtl) {
        // Only the cache TTL ever applies. A longer request is warned about on every call, and a
        // shorter one still keeps the entry for the full cache TTL.
        if (requestedTtl != null && requestedTtl.compareTo(ttl) > 0) {
            // The caller asked for a longer replay window than this cache was started with;
            // only the configured TTL is applied, so surface the gap.
            LOGGER.warn("nip98_eventid_ttl_shorter_than_requested"
                            + " requested_seconds={} actual_seconds={}"
                            + " effect=replay_window_between_the_two",
                    requestedTtl.toSeconds(), ttl.toSeconds());
        }
        return tryAcquire(eventId);
    }

    /**
     * Atomically records the event ID if its replay window is still open.
     *
     * @param eventId Nostr event ID (SHA-256 hash)
     * @return {@code true} only when this call recorded the event ID
     */
    public boolean tryAcquire(String eventId) {
        // A null or blank ID is never recorded and returns false, the same result as a replay.
        if (eventId == null || eventId.isBlank()) {
            return false;
        }

        // Report only when new size evictions occurred since the last report.
        long evictions = sizeEvictions.sum();
        // The plain read skips the swap when nothing changed. getAndSet then lets only one of
        // several racing callers log a given new count.
        if (evictions > lastReportedEvictions.get() && lastReportedEvictions.getAndSet(evictions) != evictions) {
            LOGGER.error("nip98_eventid_cache_overflowing evictions={} max_size={} ttl_seconds={}"
                            + " effect=event_ids_forgotten_while_still_replayable"
                            + " action=raise_max_size_to_at_least_peak_req_per_sec_times_ttl",
                    evictions, maxSize, ttl.toSeconds());
        }

        Instant now = Instant.now();
        // putIfAbsent is atomic, so among concurrent calls with the same ID exactly one sees null.
        // A repeat does not overwrite the entry, so replays never extend its expiry.
        Instant existing = seenEventIds.asMap().putIfAbsent(eventId, now);
        if (existing == null) {
            LOGGER.debug("nip98_eventid_acquired id={}", truncateEventId(eventId));
            return true;
        }

        // existing is the time the ID was first recorded, not the time of this attempt.
        LOGGER.warn("nip98_eventid_replay_detected id={} original_time={}", truncateEventId(eventId), existing);
        return false;
    }

    /**
     * Checks if an event ID has been seen.
     *
     * @param eventId Nostr event ID
     * @return {@code true} if event ID is in cache (not yet expired)
     */
    public boolean contains(String eventId) {
        // An entry past its TTL counts as absent even before cleanup removes it.
        return seenEventIds.getIfPresent(eventId) != null;
    }

    /**
     * Returns the current number of entries in the cache.
     *
     * @return approximate cache size (may lag by cleanup cycle)
     */
    public int size() {
        // The estimate may still include expired entries that have not yet been cleaned up.
        return (int) seenEventIds.estimatedSize();
    }

    /**
     * Returns cache statistics for monitoring.
     *
     * <p>Includes hit rate, eviction count, load time, and more.
     *
     * <p><strong>Usage:</strong>
     * <pre>
     * {@code
     * CacheStats stats = cache.stats();
     * double hitRate = stats.hitRate();
     * long evictions = stats.evictionCount();
     * }
     * </pre>
     *
     * @return cache statistics
     */
    public CacheStats stats() {
        return seenEventIds.stats();
    }

    /**
     * Entries dropped under the size bound rather than by expireAfterWrite.
     *
     * <p>A size-evicted event ID is forgotten while it may still be inside its replay window,
     * so a copy of its NIP-98 event becomes acceptable again.
     *
     * <p>Caffeine's expiry is applied lazily, so {@link Cache#cleanUp()} runs first to process
     * pending maintenance before the counter is read.
     *
     * @return monotonically increasing count of size-based removals
     */
    public long sizeEvictionCount() {
        seenEventIds.cleanUp();
        return sizeEvictions.sum();
    }

    /**
     * Returns the configured TTL.
     *
     * @return TTL duration
     */
    public Duration getTtl() {
        return ttl;
    }

    /**
     * Returns the configured maximum size.
     *
     * @return maximum cache size
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Clears all cached event IDs.
     *
     * <p><strong>WARNING:</strong> Use only for testing or emergency maintenance.
     * Clearing the cache allows replay of recent events.
     */
    public void shutdown() {
        seenEventIds.invalidateAll();
        seenEventIds.cleanUp();
        LOGGER.info("nip98_eventid_cache_shutdown stats={}", seenEventIds.stats());
    }

    /**
     * Forces cache cleanup.
     *
     * <p>Caffeine performs automatic cleanup but manual invocation can be useful
     * for testing or monitoring. Not required for normal operation.
     */
    public void cleanUp() {
        seenEventIds.cleanUp();
    }

    private String truncateEventId(String eventId) {
        if (eventId == null || eventId.length() <= 16) {
            return eventId;
        }
        // A 64-character ID is logged as its first 8 characters, "...", and its last 8.
        return eventId.substring(0, 8) + "..." + eventId.substring(eventId.length() - 8);
    }
}
