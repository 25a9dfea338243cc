package xyz.lanlevio.gateway.security.idempotency;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded Caffeine cache with a per-entry TTL. Entries live in this process only, so they are lost
 * on restart.
 */
public class InMemoryIdempotencyStore implements IdempotencyStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryIdempotencyStore.class);

    /**
     * Default maximum number of cached entries to prevent memory exhaustion.
     */
    private static final int DEFAULT_MAX_ENTRIES = 10_000;

    private final Cache<String, CacheEntry> cache;
    private final int maxEntries;

    /**
     * Creates a store with default capacity (10,000 entries).
     */
    public InMemoryIdempotencyStore() {
        this(DEFAULT_MAX_ENTRIES);
    }

    /**
     * Creates a store with default capacity.
     *
     * @deprecated The {@code cleanupInterval} parameter is ignored. Caffeine manages cleanup
     *             automatically. Use {@link #InMemoryIdempotencyStore(int)} instead.
     * @param cleanupInterval ignored - Caffeine handles cleanup automatically
     */
    @Deprecated
    public InMemoryIdempotencyStore(Duration cleanupInterval) {
        this(DEFAULT_MAX_ENTRIES);
    }

    /**
     * Creates a store with custom capacity; the cleanup interval is ignored.
     *
     * @deprecated The {@code cleanupInterval} parameter is ignored. Caffeine manages cleanup
     *             automatically. Use {@link #InMemoryIdempotencyStore(int)} instead.
     * @param cleanupInterval ignored - Caffeine handles cleanup automatically
     * @param maxEntries maximum number of cached entries before eviction
     */
    @Deprecated
    public InMemoryIdempotencyStore(Duration cleanupInterval, int maxEntries) {
        this(maxEntries);
    }

    /**
     * Creates a store with a custom maximum entry count.
     *
     * @param maxEntries maximum number of cached entries before eviction
     * @throws IllegalArgumentException if maxEntries is not positive
     */
    public InMemoryIdempotencyStore(int maxEntries) {
        // Zero or negative capacity is rejected before the cache is built.
        if (maxEntries <= 0) {
            throw new IllegalArgumentException("Max entries must be positive: " + maxEntries);
        }
        this.maxEntries = maxEntries;
        this.cache = Caffeine.newBuilder()
            .maximumSize(maxEntries)
            .expireAfter(new Expiry<String, CacheEntry>() {
                @Override
                public long expireAfterCreate(String key, CacheEntry entry, long currentTime) {
                    return entry.ttlNanos();
                }

                @Override
                public long expireAfterUpdate(String key, CacheEntry entry, long currentTime, long currentDuration) {
                    return entry.ttlNanos();
                }

                @Override
                public long expireAfterRead(String key, CacheEntry entry, long currentTime, long currentDuration) {
                    // Don't extend TTL on read - idempotency entries should expire at original time
                    return currentDuration;
                }
            })
            .recordStats()
            .evictionListener((key, entry, cause) -> {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("idempotency_entry_evicted key={} cause={}",
                            truncateKey(key), cause);
                }
            })
            .build();

        LOGGER.info("idempotency_store_initialized max_entries={}", maxEntries);
    }

    @Override
    public Optional<CachedResponse> get(String key) {
        CacheEntry entry = cache.getIfPresent(key);
        if (entry == null) {
            return Optional.empty();
        }

        LOGGER.debug("idempotency_cache_hit key={}", truncateKey(key));
        return Optional.of(entry.response());
    }

    @Override
    public void put(String key, CachedResponse response, Duration ttl) {
        // ttl must be non-null. Duration.toNanos throws ArithmeticException for durations too
        // large to fit in a long of nanoseconds.
        cache.put(key, new CacheEntry(response, ttl.toNanos()));
        LOGGER.debug("idempotency_entry_stored key={} ttl_seconds={}", truncateKey(key), ttl.toSeconds());
    }

    @Override
    public void remove(String key) {
        cache.invalidate(key);
        LOGGER.debug("idempotency_entry_removed key={}", truncateKey(key));
    }

    /**
     * Returns the current number of cached entries.
     *
     * @return current entry count
     */
    public int size() {
        // Caffeine's estimate, which may still count expired entries not yet cleaned up.
        return (int) cache.estimatedSize();
    }

    /**
     * Returns the maximum number of cached entries.
     *
     * @return maximum entry limit
     */
    public int getMaxEntries() {
        return maxEntries;
    }

    /**
     * Returns cache statistics for monitoring.
     *
     * @return cache stats including hit rate, eviction count, etc.
     */
    public CacheStats stats() {
        return cache.stats();
    }

    /**
     * Forces cleanup of expired entries. Caffeine handles this automatically,
     * but this method allows for explicit cleanup if needed.
     */
    public void cleanUp() {
        cache.cleanUp();
    }

    /**
     * Shuts down the store, clearing all cached entries.
     */
    public void shutdown() {
        // Clears entries and runs pending maintenance. The cache is not closed, so later puts
        // still work. Stats survive the clear and are logged afterwards.
        cache.invalidateAll();
        cache.cleanUp();
        LOGGER.info("idempotency_store_shutdown stats={}", cache.stats());
    }

    /**
     * Truncates a cache key for safe logging.
     */
    private String truncateKey(String key) {
        // Keys up to 32 characters are logged whole. A filter key ("idempotency:" plus 64 hex = 76
        // characters) logs its first 16 and last 8 characters.
        if (key == null || key.length() <= 32) {
            return key;
        }
        return key.substring(0, 16) + "..." + key.substring(key.length() - 8);
    }

    /**
     * Cache entry with response and TTL information.
     */
    private record CacheEntry(
        CachedResponse response,
        long ttlNanos
    ) { }
}
