package xyz.lanlevio.gateway.core.atomic.webhook;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import xyz.lanlevio.gateway.api.dto.webhook.PaymentWebhookPayload;
import xyz.lanlevio.gateway.core.atomic.idempotency.IdempotencyKeyEntity;
import xyz.lanlevio.gateway.core.atomic.idempotency.IdempotencyKeyRepository;
import xyz.lanlevio.gateway.core.atomic.quote.QuoteEntity;
import xyz.lanlevio.gateway.core.atomic.quote.QuoteRepository;

/**
 * Tracks paid quotes and their cryptographic preimages.
 *
 * <p>When a payment webhook reports a settled payment, this service marks the
 * corresponding quote as paid and stores the preimage for reveal to the client.
 *
 * <h3>Persistence</h3>
 * <p>Quote state is updated through the injected {@link QuoteRepository};
 * in-memory caches provide a fast path for lookups.
 */
@Service
public class QuoteStatusService {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuoteStatusService.class);

    // In-memory set of paid quote IDs for fast `isPaid()` lookups without
    // loading the full entity.
    private final Cache<String, Boolean> paidQuoteIds;

    // In-memory store of processed idempotency keys.
    private final Cache<String, Boolean> processedNotifications;

    // In-memory preimage store.
    private final Cache<String, String> preimageCache;

    // In-memory quote-owner store.
    private final Cache<String, String> quoteOwners;

    private static final int MAX_PAID_QUOTES = 100_000;
    private static final int MAX_IDEMPOTENCY_KEYS = 10_000;
    private static final int MAX_PREIMAGES = 100_000;
    private static final int MAX_OWNERS = 100_000;

    private final QuoteRepository quoteRepository;
    private final IdempotencyKeyRepository idempotencyKeyRepository;

    public QuoteStatusService(
        QuoteRepository quoteRepository,
        IdempotencyKeyRepository idempotencyKeyRepository,
        @Value("${gateway.webhook.quote-cache-ttl-hours:24}") int cacheTtlHours
    ) {
        this.quoteRepository = quoteRepository;
        this.idempotencyKeyRepository = idempotencyKeyRepository;

        Duration cacheTtl = Duration.ofHours(cacheTtlHours);

        // Bounded in-memory caches with expiry after write.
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
    }

    /**
     * Registers the owner of a quote in the in-memory cache for fast
     * `isQuoteOwner` lookups.
     */
    public void registerQuoteOwner(String quoteId, String clientId) {
        quoteOwners.put(quoteId, clientId);
    }

    /**
     * Returns true if the quote is owned by the given clientId. A quote with no
     * registered owner (never registered, expired, evicted or consumed) is owned
     * by no client.
     */
    public boolean isQuoteOwner(String quoteId, String clientId) {
        String owner = quoteOwners.getIfPresent(quoteId);
        return owner != null && owner.equals(clientId);
    }

    /**
     * Marks a quote as paid and stores the preimage.
     *
     * <h3>Idempotency</h3>
     * <p>Checks the in-memory cache and the idempotency key store to prevent
     * processing duplicate notifications from retries.
     *
     * <h3>DoS Prevention</h3>
     * <p>The in-memory caches have a maximum size with expiration-based
     * eviction to prevent unbounded growth.
     *
     * @return true if the quote was marked paid, false if already processed
     */
    @Transactional
    public boolean markAsPaid(PaymentWebhookPayload payload) {
        String idempotencyKey = payload.idempotencyKey();

        if (processedNotifications.asMap().putIfAbsent(idempotencyKey, Boolean.TRUE) != null) {
            return false;
        }

        try {
            if (idempotencyKeyRepository.existsById(idempotencyKey)) {
                return false;
            }

            idempotencyKeyRepository.saveAndFlush(new IdempotencyKeyEntity(idempotencyKey, null));

            String quoteId = payload.quoteId();

            // Cache the paid status and the preimage
            paidQuoteIds.put(quoteId, Boolean.TRUE);

            if (payload.preimage() != null) {
                preimageCache.put(quoteId, payload.preimage());
            }

            // Persist via the repository
            Optional<QuoteEntity> quoteOpt = quoteRepository.findByQuoteId(quoteId);
            if (quoteOpt.isPresent()) {
                QuoteEntity quote = quoteOpt.get();
                quote.setState(QuoteEntity.QuoteState.PAID);
                quoteRepository.saveAndFlush(quote);
                LOGGER.info("quote_marked_paid quote_id={} method={} amount={}",
                    quoteId, payload.paymentMethod(), payload.amount());
            } else {
                LOGGER.warn("quote_not_found_for_webhook quote_id={}", quoteId);
            }

            return true;
        } catch (RuntimeException e) {
            processedNotifications.invalidate(idempotencyKey);
            throw e;
        }
    }

    /**
     * Checks if a quote has been marked as paid.
     * Fast path: checks the in-memory set first (no DB hit).
     * Slow path: falls back to a repository lookup (PAID or ISSUED state).
     */
    public boolean isPaid(String quoteId) {
        // Fast path: in-memory cache
        if (paidQuoteIds.getIfPresent(quoteId) != null) {
            return true;
        }
        // Slow path: repository lookup
        return quoteRepository.findByQuoteId(quoteId)
            .map(q -> QuoteEntity.QuoteState.PAID == q.getState()
                   || QuoteEntity.QuoteState.ISSUED == q.getState())
            .orElse(false);
    }

    /**
     * Returns the preimage for a paid quote, or null if not available.
     *
     * <p><b>SECURITY WARNING:</b> Preimages are cached in memory. Consider
     * reducing the cache TTL below the default 24 hours to limit the exposure
     * window.
     */
    public String getPreimage(String quoteId) {
        return preimageCache.getIfPresent(quoteId);
    }

    /**
     * Removes the quote status, preimage and owner from cache after execution.
     *
     * <h3>Security</h3>
     * <p>Once a quote is executed, its preimage is cleared to minimize the
     * window where sensitive cryptographic material remains in memory.
     */
    public void consumeQuote(String quoteId) {
        paidQuoteIds.invalidate(quoteId);
        preimageCache.invalidate(quoteId);
        quoteOwners.invalidate(quoteId);
    }
}
