package xyz.lanlevio.gateway.core.atomic.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for atomic purchase operations.
 */
@ConfigurationProperties(prefix = "gateway.atomic-purchase")
public record AtomicPurchaseProperties(
        boolean enabled,
        Strategy strategy,
        Escrow escrow,
        Quote quote,
        Claim claim,
        Delivery delivery,
        Idempotency idempotency,
        Retry retry,
        Recovery recovery,

        /**
         * Kill-switch for the client-side Cashu mint strategy.
         */
        boolean clientSideMintEnabled,

        /**
         * TTL, in seconds, for client-side mint intents.
         */
        long clientMintTtlSeconds,

        /**
         * Maturity grace, in seconds, for client-side mint intents.
         */
        long clientMintGraceSeconds
) {
    /**
     * Compact constructor — applies defaults to any null nested records so the
     * convenience getters do not fail when a block is absent from the bound source.
     */
    public AtomicPurchaseProperties {
        // Defaults here apply only when a whole block is missing. A block that is present but
        // partial gets its Duration and String defaults from its own compact constructor, but its
        // primitive fields are 0 or false. For example, an escrow block without a max amount gives
        // maxAmountSats 0, not 100,000.
        if (escrow == null) {
            // This gives a 10 to 100,000 sat range. Both keys stay null, and Escrow's own
            // constructor fills the URL and the 15-minute expiry.
            escrow = new Escrow(null, null, null, null, 100_000L, 10L);
        }
        if (quote == null) {
            quote = new Quote(null, 20, true, null);
        }
        if (claim == null) {
            claim = new Claim(null, null, 5);
        }
        if (delivery == null) {
            // Delivery has no compact constructor, so a delivery block present without a token
            // length binds 0 rather than 38,000.
            delivery = new Delivery(38_000);
        }
        if (idempotency == null) {
            idempotency = new Idempotency(null, true);
        }
        if (retry == null) {
            // This gives five attempts and a 2.0 multiplier. Retry's constructor fills the 1s
            // initial and 30s maximum backoff.
            retry = new Retry(5, null, null, 2.0);
        }
        if (recovery == null) {
            // Recovery is on, with 100 records per run. Recovery's constructor supplies the
            // 5-minute interval and 10-minute stuck threshold.
            recovery = new Recovery(true, null, 100, null);
        }
        // Fail fast at boot when the grace window is shorter than the TTL.
        if (clientMintGraceSeconds < clientMintTtlSeconds) {
            // Both values are primitives that default to 0 when unset, so omitting both passes. A
            // TTL of 300 with a grace of 240 throws here and stops the context from starting.
            throw new IllegalArgumentException(
                    "gateway.atomic-purchase.client-mint-grace-seconds ("
                  + clientMintGraceSeconds
                  + ") must be >= client-mint-ttl-seconds ("
                  + clientMintTtlSeconds + ")");
        }
    }

    public enum Strategy {
        ESCROW,
        LEGACY
    }

    public record Escrow(
            /** Wallet that receives Lightning payments */
            String walletInvoiceKey,
            /** Wallet used to pay vendors */
            String walletAdminKey,
            /** LNbits URL */
            String lnbitsUrl,
            /** How long a payment is held before timeout */
            Duration expiry,
            /** Maximum purchase amount in sats */
            long maxAmountSats,
            /** Minimum purchase amount in sats */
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

    public record Quote(
            /** Quote validity period */
            Duration expiry,
            /** Maximum quotes per customer per hour */
            int maxPerHour,
            /** Whether to cache exchange rates */
            boolean cacheExchangeRates,
            /** Exchange rate cache TTL */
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

    public record Claim(
            /** How long claims are valid */
            Duration expiry,
            /** Base URL for claim links */
            String baseUrl,
            /** Maximum claim attempts before marking as failed */
            int maxAttempts
    ) {
        public Claim {
            if (expiry == null) {
                expiry = Duration.ofHours(24);
            }
            if (baseUrl == null) {
                baseUrl = "https://gateway.example/claim";
            }
        }
    }

    /**
     * Delivery-strategy tuning for atomic-purchase fulfillment.
     *
     * <p>Defaults to 38,000 when the delivery block is absent.
     */
    public record Delivery(
            /** Maximum cashuA token length (runes) accepted for auto-DM. */
            int maxAutoDmTokenLength
    ) {}

    public record Idempotency(
            /** How long idempotency keys are stored */
            Duration ttl,
            /** Whether to use persistent storage instead of in-memory */
            boolean persistent
    ) {
        public Idempotency {
            if (ttl == null) {
                ttl = Duration.ofHours(24);
            }
        }
    }

    public record Retry(
            /** Maximum retry attempts */
            int maxAttempts,
            /** Initial backoff duration */
            Duration initialBackoff,
            /** Maximum backoff duration */
            Duration maxBackoff,
            /** Backoff multiplier */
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

    public record Recovery(
            /** Whether recovery scheduler is enabled */
            boolean enabled,
            /** How often to run recovery */
            Duration interval,
            /** Maximum records to process per run */
            int batchSize,
            /** How long before a record is considered stuck */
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

    // Convenience methods

    public boolean isEscrowStrategy() {
        // Strategy has no default, so when it is unset both this and isLegacyStrategy return
        // false.
        return strategy == Strategy.ESCROW;
    }

    public boolean isLegacyStrategy() {
        return strategy == Strategy.LEGACY;
    }

    /**
     * These getters rely on the constructor having replaced every null block, so they cannot hit a
     * null parent.
     */
    public Duration getQuoteExpiry() {
        return quote.expiry();
    }

    public Duration getEscrowExpiry() {
        return escrow.expiry();
    }

    public Duration getClaimExpiry() {
        return claim.expiry();
    }

    public Duration getIdempotencyTtl() {
        return idempotency.ttl();
    }

    public int getMaxRetries() {
        return retry.maxAttempts();
    }
}
