package xyz.lanlevio.gateway.customer.sse;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import xyz.lanlevio.gateway.api.dto.webhook.PaymentWebhookPayload;
import xyz.lanlevio.gateway.customer.persistence.QuoteEntity;
import xyz.lanlevio.gateway.customer.persistence.QuoteRepository;

/**
 * Tracks payment confirmation status for quotes using Caffeine (local) cache.
 *
 * <p>Receives payment webhooks and maintains a real-time
 * record of which quotes have been paid. Uses Caffeine cache with automatic
 * expiry based on the configured quote TTL.
 *
 * <p>This provides:
 * <ul>
 *   <li>Automatic cleanup of expired quotes via TTL</li>
 *   <li>Memory-bounded storage via maximum size limits</li>
 *   <li>Idempotency cache to prevent duplicate webhook processing</li>
 * </ul>
 */
@Service
public class QuoteStatusService {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuoteStatusService.class);

    // Maximum cache sizes to prevent unbounded memory growth
    private static final int MAX_PAID_QUOTES = 100_000;
    /**
     * The idempotency cache is ten times smaller than the others. Once a key is evicted by size or
     * TTL, a redelivered webhook carrying it is treated as new.
     */
    private static final int MAX_IDEMPOTENCY_KEYS = 10_000;
    private static final int MAX_PREIMAGES = 100_000;
    private static final int MAX_OWNERS = 100_000;

    private final QuoteRepository quoteRepository;

    // Local cache for tracking paid quotes (TTL = quote-cache-ttl-hours)
    private final Cache<String, Boolean> paidQuoteIds;

    // Local cache for idempotency tracking
    private final Cache<String, Boolean> processedNotifications;

    // Cache for preimages
    private final Cache<String, String> preimageCache;

    // Cache for quote ownership (quote_id -> client_id); an absent entry (TTL eviction or
    // another replica serving the request) fails closed in isQuoteOwner.
    private final Cache<String, String> quoteOwners;

    /**
     * One TTL serves all four caches, counted from write and not from read. With the default of
     * 24, an entry is gone 24 hours after it was put, even if it is read constantly.
     */
    public QuoteStatusService(
            QuoteRepository quoteRepository,
            @Value("${gateway.webhook.quote-cache-ttl-hours:24}") int cacheTtlHours
    ) {
        this.quoteRepository = quoteRepository;

        Duration cacheTtl = Duration.ofHours(cacheTtlHours);

        this.paidQuoteIds = Caffeine.newBuilder()
                .maximumSize(MAX_PAID_QUOTES)
                .expireAfterWrite(cacheTtl)
                .recordStats()
                .build();

        this.processedNotifications = Caffeine.newBuilder()
                .maximumSize(MAX_IDEMPOTENCY_KEYS)
                .expireAfterWrite(cacheTtl)
                .recordStats()
                .build();

        this.preimageCache = Caffeine.newBuilder()
                .maximumSize(MAX_PREIMAGES)
                .expireAfterWrite(cacheTtl)
                .recordStats()
                .build();

        this.quoteOwners = Caffeine.newBuilder()
                .maximumSize(MAX_OWNERS)
                .expireAfterWrite(cacheTtl)
                .recordStats()
                .build();

        LOGGER.info("quote_status_service_initialized ttl_hours={} max_paid={} max_idempotency={}",
                cacheTtlHours, MAX_PAID_QUOTES, MAX_IDEMPOTENCY_KEYS);
    }

    /**
     * Register ownership of a quote.
     */
    public void registerQuoteOwner(String quoteId, String clientId) {
        // Every public lookup first deletes database quotes whose expiry is already past. Each
        // call therefore costs a database delete before the cache is consulted.
        purgeExpiredQuotes();
        quoteOwners.put(quoteId, clientId);
        LOGGER.debug("quote_owner_registered quote_id={} client_id={}", quoteId, clientId);
    }

    /**
     * Check if a quote belongs to the specified client.
     *
     * <p>Absent ownership (cache TTL eviction/expiry, a gateway restart, or another
     * replica serving the request) <b>fails closed</b> (returns {@code false}).
     * The {@code quoteOwners} cache is an ephemeral local map, so a miss is never
     * treated as a match.
     *
     * @param quoteId the quote ID to check
     * @param clientId the client ID to verify ownership
     * @return true if the client owns the quote, false otherwise (unknown or ≠ owner)
     */
    public boolean isQuoteOwner(String quoteId, String clientId) {
        purgeExpiredQuotes();
        String owner = quoteOwners.getIfPresent(quoteId);
        if (owner == null) {
            // Fail closed: absent ownership (cache TTL eviction, restart, or another
            // replica serving this request) is denied.
            LOGGER.debug("quote_owner_unknown quote_id={} decision=deny reason=evicted_expired_restarted_or_other_replica", quoteId);
            return false;
        }
        return owner.equals(clientId);
    }

    /**
     * Mark a quote as paid. Called when webhook is received.
     * Uses idempotency key to prevent duplicate processing.
     *
     * @param payload the webhook payload
     * @return true if newly marked as paid, false if already processed (idempotent)
     */
    @Transactional
    public boolean markAsPaid(PaymentWebhookPayload payload) {
        purgeExpiredQuotes();

        // Idempotency check using atomic putIfAbsent
        String idempotencyKey = payload.idempotencyKey();
        // putIfAbsent on the map view is atomic, so only the first caller with a given key gets
        // past this point. The key is recorded before the database work. Because the cache is not
        // part of the transaction, the key is removed again if the database work throws.
        if (processedNotifications.asMap().putIfAbsent(idempotencyKey, Boolean.TRUE) != null) {
            LOGGER.debug("payment_webhook_duplicate_ignored idempotency_key={}", idempotencyKey);
            return false; // Already processed
        }

        String quoteId = payload.quoteId();

        // Mark as paid in memory (Caffeine with TTL managed by cache config)
        paidQuoteIds.put(quoteId, Boolean.TRUE);

        // Store preimage if provided
        if (payload.preimage() != null) {
            preimageCache.put(quoteId, payload.preimage());
        }

        // Also update database if quote exists for persistence
        try {
            Optional<QuoteEntity> quoteOpt = quoteRepository.findByQuoteId(quoteId);
            if (quoteOpt.isPresent()) {
                QuoteEntity quote = quoteOpt.get();
                // A missing row only logs a warning, and the method still returns true.
                quote.setState(QuoteEntity.QuoteState.PAID);
                quoteRepository.saveAndFlush(quote);
                LOGGER.info("quote_marked_paid quote_id={} method={} amount={} preimage={}",
                        quoteId, payload.paymentMethod(), payload.amount(), truncatePreimage(payload.preimage()));
            } else {
                LOGGER.warn("quote_not_found_for_webhook quote_id={}", quoteId);
            }
        } catch (RuntimeException e) {
            processedNotifications.invalidate(idempotencyKey);
            throw e;
        }

        return true;
    }

    /**
     * Check if a quote has been paid.
     * Checks both in-memory cache and database.
     *
     * @param quoteId the quote ID to check
     * @return true if paid, false otherwise
     */
    public boolean isPaid(String quoteId) {
        purgeExpiredQuotes();

        // Check Caffeine cache first (faster)
        if (paidQuoteIds.getIfPresent(quoteId) != null) {
            return true;
        }

        // Check database for persistence across restarts
        return quoteRepository.findByQuoteId(quoteId)
                .map(quote -> QuoteEntity.QuoteState.PAID == quote.getState() ||
                             QuoteEntity.QuoteState.ISSUED == quote.getState())
                .orElse(false);
    }

    /**
     * Get the preimage for a paid quote.
     *
     * @param quoteId the quote ID
     * @return the preimage, or null if not available
     */
    public String getPreimage(String quoteId) {
        purgeExpiredQuotes();
        return preimageCache.getIfPresent(quoteId);
    }

    /**
     * Remove a quote from the cache.
     *
     * @param quoteId the quote ID to remove
     */
    public void consumeQuote(String quoteId) {
        // Only the paid, preimage and owner entries are dropped. The idempotency key stays, so a
        // repeated webhook is still ignored. The database row is untouched, so isPaid can still
        // return true through the fallback.
        purgeExpiredQuotes();
        paidQuoteIds.invalidate(quoteId);
        preimageCache.invalidate(quoteId);
        quoteOwners.invalidate(quoteId);
        LOGGER.debug("quote_consumed quote_id={}", quoteId);
    }

    /**
     * Get cache size for monitoring.
     *
     * @return number of paid quotes in cache
     */
    public int getCacheSize() {
        // estimatedSize is approximate and may include entries that have expired but are not yet
        // cleaned up.
        return (int) paidQuoteIds.estimatedSize();
    }

    /**
     * Get number of processed notifications.
     *
     * @return number of idempotency keys in cache
     */
    public int getProcessedCount() {
        return (int) processedNotifications.estimatedSize();
    }

    /**
     * Get detailed cache statistics for monitoring and debugging.
     *
     * @return cache statistics for all internal caches
     */
    public QuoteCacheStats getStats() {
        return new QuoteCacheStats(
                paidQuoteIds.stats(),
                processedNotifications.stats(),
                preimageCache.stats(),
                quoteOwners.stats()
        );
    }

    /**
     * Clears the in-memory caches only. Database rows are left as they are.
     */
    void clearCaches() {
        paidQuoteIds.invalidateAll();
        processedNotifications.invalidateAll();
        preimageCache.invalidateAll();
        quoteOwners.invalidateAll();
    }

    private void purgeExpiredQuotes() {
        long deleted = quoteRepository.deleteByExpiresAtBefore(Instant.now());
        if (deleted > 0) {
            LOGGER.debug("quote_cleanup deleted={}", deleted);
        }
    }

    private String truncatePreimage(String preimage) {
        // Values longer than 16 characters keep their first 8 characters plus "...". A
        // 64-character preimage logs as 8 characters followed by "...", and one of 16 or fewer
        // characters is logged whole.
        if (preimage == null || preimage.length() <= 16) {
            return preimage;
        }
        return preimage.substring(0, 8) + "...";
    }

    /**
     * Cache statistics for monitoring and debugging purposes.
     *
     * @param paidQuotes             statistics for paid quotes cache
     * @param processedNotifications statistics for idempotency cache
     * @param preimages              statistics for preimage cache
     * @param owners                 statistics for owner cache
     */
    public record QuoteCacheStats(
            CacheStats paidQuotes,
            CacheStats processedNotifications,
            CacheStats preimages,
            CacheStats owners
    ) {
        /**
         * Get total cache hits across all caches.
         *
         * @return total number of cache hits
         */
        public long totalHits() {
            // The counters are non-zero only because every cache is built with recordStats().
            return paidQuotes.hitCount() + processedNotifications.hitCount()
                    + preimages.hitCount() + owners.hitCount();
        }

        /**
         * Get total cache misses across all caches.
         *
         * @return total number of cache misses
         */
        public long totalMisses() {
            return paidQuotes.missCount() + processedNotifications.missCount()
                    + preimages.missCount() + owners.missCount();
        }

        /**
         * Get total evictions across all caches.
         *
         * @return total number of evictions
         */
        public long totalEvictions() {
            return paidQuotes.evictionCount() + processedNotifications.evictionCount()
                    + preimages.evictionCount() + owners.evictionCount();
        }
    }
}
