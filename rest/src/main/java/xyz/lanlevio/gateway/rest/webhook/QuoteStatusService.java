package xyz.lanlevio.gateway.rest.webhook;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import xyz.lanlevio.gateway.api.dto.webhook.PaymentWebhookPayload;
import xyz.lanlevio.gateway.rest.quote.QuoteEntity;
import xyz.lanlevio.gateway.rest.quote.QuoteRepository;

/**
 * Manages in-memory cache of paid quote IDs for the payment webhook system.
 *
 * <p>This service maintains a thread-safe cache of quotes that have been confirmed as paid
 * via the webhook endpoint.</p>
 *
 * <p>The cache also implements idempotency through idempotency key tracking to prevent
 * duplicate processing of the same payment confirmation event.</p>
 *
 * <p>Security features:</p>
 * <ul>
 *   <li>Quote ownership tracking with expiration (default 24 hours)</li>
 *   <li>Scheduled cleanup of expired ownership records</li>
 * </ul>
 */
@Service
public class QuoteStatusService {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuoteStatusService.class);

    /**
     * Maximum number of processed notification IDs to track for idempotency.
     * The oldest entries are dropped when a new entry exceeds this size.
     */
    private static final int MAX_IDEMPOTENCY_CACHE_SIZE = 10000;

    /**
     * Default TTL for quote ownership records: 24 hours.
     */
    private static final long DEFAULT_CACHE_TTL_MS = 86400000L;

    private final QuoteRepository quoteRepository;
    private final long cacheTtlMs;

    /**
     * In-memory cache of paid quote IDs.
     * Using ConcurrentHashMap-backed set for thread safety.
     */
    private final Set<String> paidQuoteIds = ConcurrentHashMap.newKeySet();

    /**
     * Cache of processed notification IDs for idempotency.
     * Prevents duplicate processing of webhook events.
     */
    private final Set<String> processedNotifications = Collections.synchronizedSet(
            new LinkedHashSet<String>() {
                @Override
                public boolean add(String key) {
                    boolean added = super.add(key);
                    // Prune old entries when cache exceeds max size
                    while (size() > MAX_IDEMPOTENCY_CACHE_SIZE) {
                        Iterator<String> iterator = iterator();
                        if (iterator.hasNext()) {
                            iterator.next();
                            iterator.remove();
                        }
                    }
                    return added;
                }
            });

    /**
     * Cache of preimages for paid quotes (for the status response).
     */
    private final ConcurrentHashMap<String, String> preimageCache = new ConcurrentHashMap<>();

    /**
     * Maps quote ID to client ID for ownership verification.
     */
    private final ConcurrentHashMap<String, String> quoteOwners = new ConcurrentHashMap<>();

    /**
     * Tracks when each quote ownership was recorded for TTL-based cleanup.
     */
    private final ConcurrentHashMap<String, Long> quoteTimestamps = new ConcurrentHashMap<>();

    /**
     * Creates the quote status service with configurable cache TTL.
     *
     * @param quoteRepository the JPA quote repository for persistent quote state
     * @param cacheTtlHours   TTL for quote ownership records in hours (default 24)
     */
    public QuoteStatusService(
            QuoteRepository quoteRepository,
            @Value("${gateway.webhook.quote-cache-ttl-hours:24}") int cacheTtlHours) {
        this.quoteRepository = quoteRepository;
        this.cacheTtlMs = cacheTtlHours * 60 * 60 * 1000L;
    }

    /**
     * Registers a quote as owned by a specific client.
     *
     * @param quoteId  the quote ID
     * @param clientId the client ID that owns the quote
     */
    public void registerQuoteOwner(String quoteId, String clientId) {
        quoteOwners.put(quoteId, clientId);
        quoteTimestamps.putIfAbsent(quoteId, System.currentTimeMillis());
        LOGGER.debug("quote_owner_registered quote_id={} client_id={}", quoteId, clientId);
    }

    /**
     * Checks if a client owns a specific quote.
     *
     * @param quoteId  the quote ID
     * @param clientId the client ID to check
     * @return true if the client owns the quote, false otherwise, also when no owner is registered
     */
    public boolean isQuoteOwner(String quoteId, String clientId) {
        String owner = quoteOwners.get(quoteId);
        // If no owner is registered (never registered, cleaned up or consumed), deny access
        return owner != null && owner.equals(clientId);
    }

    /**
     * Marks a quote as paid.
     *
     * <p>This method is idempotent - calling it multiple times with the same
     * idempotency key will only process the first call.</p>
     *
     * @param payload the webhook payload containing payment details
     * @return true if this was a new confirmation, false if already processed
     */
    @Transactional
    public boolean markAsPaid(PaymentWebhookPayload payload) {
        String idempotencyKey = payload.idempotencyKey();

        // Check if already processed
        if (!processedNotifications.add(idempotencyKey)) {
            LOGGER.debug("payment_webhook_duplicate_ignored idempotency_key={}", idempotencyKey);
            return false;
        }

        String quoteId = payload.quoteId();

        // Add to in-memory cache
        paidQuoteIds.add(quoteId);
        // Track timestamp for TTL-based cleanup
        quoteTimestamps.putIfAbsent(quoteId, System.currentTimeMillis());

        // Store preimage if provided
        if (payload.preimage() != null) {
            preimageCache.put(quoteId, payload.preimage());
        }

        // Update JPA entity
        try {
            Optional<QuoteEntity> quoteOpt = quoteRepository.findByQuoteId(quoteId);
            if (quoteOpt.isPresent()) {
                QuoteEntity quote = quoteOpt.get();
                quote.setState(QuoteEntity.QuoteState.PAID);
                quoteRepository.save(quote);
                LOGGER.info("quote_marked_paid quote_id={} method={} amount={} preimage={}",
                        quoteId,
                        payload.paymentMethod(),
                        payload.amount(),
                        truncatePreimage(payload.preimage()));
            } else {
                LOGGER.warn("quote_not_found_for_webhook quote_id={}", quoteId);
            }
        } catch (RuntimeException e) {
            // Allow the same notification to be processed again on retry
            processedNotifications.remove(idempotencyKey);
            throw e;
        }

        return true;
    }

    /**
     * Checks if a quote has been paid.
     *
     * <p>This method first checks the in-memory cache for performance,
     * then falls back to the database if not found.</p>
     *
     * @param quoteId the quote ID to check
     * @return true if the quote has been paid or issued, false otherwise
     */
    public boolean isPaid(String quoteId) {
        // Fast path: check in-memory cache
        if (paidQuoteIds.contains(quoteId)) {
            return true;
        }

        // Slow path: check database (in case cache was cleared, e.g., after restart)
        return quoteRepository.findByQuoteId(quoteId)
                .map(quote -> QuoteEntity.QuoteState.PAID == quote.getState() ||
                        QuoteEntity.QuoteState.ISSUED == quote.getState())
                .orElse(false);
    }

    /**
     * Gets the preimage for a paid quote.
     *
     * @param quoteId the quote ID
     * @return the preimage, or null if not found
     */
    public String getPreimage(String quoteId) {
        return preimageCache.get(quoteId);
    }

    /**
     * Removes a quote from the paid cache after it has been consumed/redeemed.
     *
     * @param quoteId the quote ID to remove
     */
    public void consumeQuote(String quoteId) {
        paidQuoteIds.remove(quoteId);
        preimageCache.remove(quoteId);
        quoteOwners.remove(quoteId);
        quoteTimestamps.remove(quoteId);
        LOGGER.debug("quote_consumed quote_id={}", quoteId);
    }

    /**
     * Returns the number of quotes currently in the paid cache.
     *
     * @return the cache size
     */
    public int getCacheSize() {
        return paidQuoteIds.size();
    }

    /**
     * Returns the number of processed notifications being tracked for idempotency.
     *
     * @return the processed notification count
     */
    public int getProcessedCount() {
        return processedNotifications.size();
    }

    /**
     * Clears the caches for testing purposes.
     *
     * <p><b>Warning:</b> This method is only intended for testing.</p>
     */
    void clearCaches() {
        paidQuoteIds.clear();
        processedNotifications.clear();
        preimageCache.clear();
        quoteOwners.clear();
        quoteTimestamps.clear();
    }

    /**
     * Scheduled task to clean up expired quote ownership records.
     *
     * <p>Removes quote ownership entries older than the configured TTL
     * (default 24 hours). This prevents unbounded memory growth from
     * quotes that were never paid or consumed.</p>
     */
    @Scheduled(fixedRate = 3600000) // Run every hour
    public void cleanupExpiredQuotes() {
        long now = System.currentTimeMillis();
        long expiryThreshold = now - cacheTtlMs;

        int cleanedCount = 0;
        var iterator = quoteTimestamps.entrySet().iterator();

        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getValue() < expiryThreshold) {
                String quoteId = entry.getKey();
                // Remove all state for this quote
                paidQuoteIds.remove(quoteId);
                preimageCache.remove(quoteId);
                quoteOwners.remove(quoteId);
                iterator.remove();
                cleanedCount++;
            }
        }

        if (cleanedCount > 0) {
            LOGGER.info("quote_cache_cleanup_complete expired_count={} remaining_paid={} remaining_owners={}",
                    cleanedCount, paidQuoteIds.size(), quoteOwners.size());
        }
    }

    /**
     * Truncates a preimage for logging.
     *
     * @param preimage the preimage
     * @return truncated preimage
     */
    private String truncatePreimage(String preimage) {
        if (preimage == null || preimage.length() <= 16) {
            return preimage;
        }
        return preimage.substring(0, 8) + "...";
    }
}
