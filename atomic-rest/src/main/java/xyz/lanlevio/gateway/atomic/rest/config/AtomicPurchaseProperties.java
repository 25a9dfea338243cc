package xyz.lanlevio.gateway.atomic.rest.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for atomic purchase functionality.
 *
 * <p>Example configuration:</p>
 * <pre>
 * gateway:
 *   atomic-purchase:
 *     enabled: true
 *     strategy: ESCROW
 *     escrow:
 *       wallet-invoice-key: ${WALLET_INVOICE_KEY}
 *       wallet-admin-key: ${WALLET_ADMIN_KEY}
 *     quote:
 *       expiry: PT5M
 *     claim:
 *       expiry: PT24H
 *       base-url: https://shop.example/claim
 * </pre>
 */
@ConfigurationProperties(prefix = "gateway.atomic-purchase")
public record AtomicPurchaseProperties(
        /**
         * Enable/disable atomic purchase functionality.
         */
        boolean enabled,

        /**
         * Purchase strategy: ESCROW or LEGACY.
         */
        Strategy strategy,

        /**
         * Escrow configuration.
         */
        Escrow escrow,

        /**
         * Quote configuration.
         */
        Quote quote,

        /**
         * Claim configuration.
         */
        Claim claim,

        /**
         * Delivery configuration.
         */
        Delivery delivery,

        /**
         * Idempotency configuration.
         */
        Idempotency idempotency,

        /**
         * Retry configuration.
         */
        Retry retry,

        /**
         * Recovery job configuration.
         */
        Recovery recovery
) {
    /**
     * Compact constructor with defaults.
     */
    public AtomicPurchaseProperties {
        // Defaults apply only when a whole block is absent. When a block is present, Spring binds
        // any missing primitive field as 0 or false, so an escrow block with only the keys gets
        // maxAmountSats 0 rather than 100,000. A missing enabled flag likewise binds as false.
        if (escrow == null) {
            // Without an escrow block the limits are 100,000 sats max and 10 sats min; the URL and
            // the 15-minute expiry come from Escrow's own constructor.
            escrow = new Escrow(null, null, null, null, 100_000, 10);
        }
        if (quote == null) {
            // 20 quotes per hour with exchange-rate caching on; Quote fills in the 5-minute expiry
            // and the 1-minute cache TTL.
            quote = new Quote(null, 20, true, null);
        }
        if (claim == null) {
            // 5 claim attempts; Claim fills in the 24-hour expiry and the base URL.
            claim = new Claim(null, null, 5);
        }
        if (delivery == null) {
            delivery = new Delivery(38_000);
        }
        if (idempotency == null) {
            // Keys persist by default, with a 24-hour TTL supplied by Idempotency.
            idempotency = new Idempotency(null, true);
        }
        if (retry == null) {
            // 5 attempts at multiplier 2.0, with Retry filling in a 1-second initial and a
            // 30-second maximum backoff.
            retry = new Retry(5, null, null, 2.0);
        }
        if (recovery == null) {
            // Recovery is on by default with 100 purchases per batch, a 5-minute interval and a
            // 10-minute stuck threshold.
            recovery = new Recovery(true, null, 100, null);
        }
    }

    /**
     * Purchase strategy options.
     */
    public enum Strategy {
        /**
         * Atomic purchase via Cashu escrow.
         */
        ESCROW,

        /**
         * Legacy mint-and-deliver flow.
         */
        LEGACY
    }

    /**
     * Escrow configuration.
     *
     * @param walletInvoiceKey LNbits wallet invoice key
     * @param walletAdminKey   LNbits wallet admin key
     * @param lnbitsUrl        LNbits server URL
     * @param expiry           Escrow timeout duration
     * @param maxAmountSats    Maximum payment amount in satoshis
     * @param minAmountSats    Minimum payment amount in satoshis
     */
    public record Escrow(
            String walletInvoiceKey,
            String walletAdminKey,
            String lnbitsUrl,
            Duration expiry,
            long maxAmountSats,
            long minAmountSats
    ) {
        public Escrow {
            if (lnbitsUrl == null) {
                lnbitsUrl = "http://localhost:5000";
            }
            if (expiry == null) {
                expiry = Duration.ofMinutes(15);
            }
        }
    }

    /**
     * Quote configuration.
     *
     * @param expiry                How long quotes are valid
     * @param maxPerHour            Maximum quotes per hour
     * @param cacheExchangeRates    Whether to cache exchange rates
     * @param exchangeRateCacheTtl  Cache TTL for exchange rates
     */
    public record Quote(
            Duration expiry,
            int maxPerHour,
            boolean cacheExchangeRates,
            Duration exchangeRateCacheTtl
    ) {
        public Quote {
            if (expiry == null) {
                expiry = Duration.ofMinutes(5);
            }
            if (exchangeRateCacheTtl == null) {
                exchangeRateCacheTtl = Duration.ofMinutes(1);
            }
        }
    }

    /**
     * Claim configuration.
     *
     * @param expiry       How long claims are valid
     * @param baseUrl      Base URL for claim links
     * @param maxAttempts  Maximum claim attempts
     */
    public record Claim(
            Duration expiry,
            String baseUrl,
            int maxAttempts
    ) {
        public Claim {
            if (expiry == null) {
                expiry = Duration.ofHours(24);
            }
            if (baseUrl == null) {
                baseUrl = "https://shop.example/claim";
            }
        }
    }

    public record Delivery(int maxAutoDmTokenLength) {
    }

    /**
     * Idempotency configuration.
     *
     * @param ttl         TTL for idempotency keys
     * @param persistent  Whether to persist idempotency keys
     */
    public record Idempotency(
            Duration ttl,
            boolean persistent
    ) {
        public Idempotency {
            if (ttl == null) {
                ttl = Duration.ofHours(24);
            }
        }
    }

    /**
     * Retry configuration for failed operations.
     *
     * @param maxAttempts     Maximum retry attempts
     * @param initialBackoff  Initial backoff duration
     * @param maxBackoff      Maximum backoff duration
     * @param multiplier      Backoff multiplier
     */
    public record Retry(
            int maxAttempts,
            Duration initialBackoff,
            Duration maxBackoff,
            double multiplier
    ) {
        public Retry {
            if (initialBackoff == null) {
                initialBackoff = Duration.ofSeconds(1);
            }
            if (maxBackoff == null) {
                maxBackoff = Duration.ofSeconds(30);
            }
        }
    }

    /**
     * Recovery job configuration for stuck purchase recovery.
     *
     * @param enabled           Whether recovery job is enabled
     * @param interval          Recovery job interval
     * @param batchSize         Number of purchases to process per batch
     * @param stuckThreshold    Threshold for considering a purchase stuck
     */
    public record Recovery(
            boolean enabled,
            Duration interval,
            int batchSize,
            Duration stuckThreshold
    ) {
        public Recovery {
            if (interval == null) {
                interval = Duration.ofMinutes(5);
            }
            if (stuckThreshold == null) {
                stuckThreshold = Duration.ofMinutes(10);
            }
        }
    }

    /**
     * Check if escrow strategy is enabled.
     */
    public boolean isEscrowStrategy() {
        // strategy has no default; if it is unset, both this method and isLegacyStrategy return
        // false.
        return strategy == Strategy.ESCROW;
    }

    /**
     * Check if legacy strategy is enabled.
     */
    public boolean isLegacyStrategy() {
        return strategy == Strategy.LEGACY;
    }

    /**
     * Get quote expiry duration.
     */
    public Duration getQuoteExpiry() {
        // The nested records are never null here, because the compact constructor fills in every
        // absent block.
        return quote.expiry();
    }

    /**
     * Get escrow expiry duration.
     */
    public Duration getEscrowExpiry() {
        return escrow.expiry();
    }

    /**
     * Get claim expiry duration.
     */
    public Duration getClaimExpiry() {
        return claim.expiry();
    }

    /**
     * Get idempotency TTL.
     */
    public Duration getIdempotencyTtl() {
        return idempotency.ttl();
    }

    /**
     * Get retry max attempts.
     */
    public int getMaxRetries() {
        return retry.maxAttempts();
    }
}
