/*
 * Binds gateway.wallet.exchange-rate.* settings and fills gaps in the compact constructor. URLs
 * use fixed defaults, the two HTTP timeouts use fixed defaults plus a range check, and the policy
 * knobs use RatePolicy.defaults(). policy() then turns the stored seconds and ratios into the
 * RatePolicy the exchange service uses.
 */
package xyz.lanlevio.gateway.customer.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

import xyz.lanlevio.gateway.customer.exchange.RatePolicy;

/**
 * {@code gateway.wallet.exchange-rate.*} — enable flag, endpoints and HTTP
 * timeouts for the BTC price sources, and the {@link RatePolicy} knobs
 * (cache TTL, staleness, deviation, outage backoff, fetch deadline).
 */
@ConfigurationProperties(prefix = "gateway.wallet.exchange-rate")
public record ExchangeRateProperties(
        Boolean enabled,
        String coingeckoUrl,
        String lnmarketsUrl,
        String frankfurterUrl,
        String krakenUrl,
        Long connectTimeoutSeconds,
        Long readTimeoutSeconds,
        Long cacheTtlSeconds,
        Long maxStaleAgeSeconds,
        Double maxSourceDisagreement,
        Double maxDeviation,
        Long referenceMaxAgeSeconds,
        Long outageBackoffSeconds,
        Long fetchDeadlineSeconds
) {

    /**
     * These URLs apply when the setting is null or blank, and all of them pass the https check in
     * ExchangeRateConfiguration.
     */
    static final String DEFAULT_COINGECKO_URL = "https://api.coingecko.com/api/v3/simple/price";
    static final String DEFAULT_LNMARKETS_URL = "https://api.lnmarkets.com/v3/futures/ticker";
    static final String DEFAULT_FRANKFURTER_URL = "https://api.frankfurter.dev/v1/latest";
    static final String DEFAULT_KRAKEN_URL = "https://api.kraken.com/0/public/Ticker";
    static final long DEFAULT_CONNECT_TIMEOUT_SECONDS = 3L;
    static final long DEFAULT_READ_TIMEOUT_SECONDS = 5L;
    /** Largest timeout whose millisecond value still fits in an int. */
    static final long MAX_TIMEOUT_SECONDS = 2147483L;

    /**
     * This runs on every binding. Reassigning the parameters sets the record fields, so after
     * construction no component is null.
     */
    public ExchangeRateProperties {
        RatePolicy defaults = RatePolicy.defaults();
        // A missing flag becomes true; only an explicit false stays false.
        enabled = enabled == null || enabled;
        coingeckoUrl = orDefault(coingeckoUrl, DEFAULT_COINGECKO_URL);
        lnmarketsUrl = orDefault(lnmarketsUrl, DEFAULT_LNMARKETS_URL);
        frankfurterUrl = orDefault(frankfurterUrl, DEFAULT_FRANKFURTER_URL);
        krakenUrl = orDefault(krakenUrl, DEFAULT_KRAKEN_URL);
        // Unlike the policy values, the timeouts are range-checked. For example, 0 or 2147484
        // throws at startup, while null becomes 3 or 5.
        connectTimeoutSeconds = timeout(connectTimeoutSeconds, DEFAULT_CONNECT_TIMEOUT_SECONDS, "connect-timeout-seconds");
        readTimeoutSeconds = timeout(readTimeoutSeconds, DEFAULT_READ_TIMEOUT_SECONDS, "read-timeout-seconds");
        // The policy values replace only null; whatever value is supplied is kept without a range
        // check.
        cacheTtlSeconds = orDefault(cacheTtlSeconds, defaults.cacheTtl().toSeconds());
        maxStaleAgeSeconds = orDefault(maxStaleAgeSeconds, defaults.maxStaleAge().toSeconds());
        maxSourceDisagreement = orDefault(maxSourceDisagreement, defaults.maxSourceDisagreement());
        maxDeviation = orDefault(maxDeviation, defaults.maxDeviation());
        referenceMaxAgeSeconds = orDefault(referenceMaxAgeSeconds, defaults.referenceMaxAge().toSeconds());
        outageBackoffSeconds = orDefault(outageBackoffSeconds, defaults.outageBackoff().toSeconds());
        fetchDeadlineSeconds = orDefault(fetchDeadlineSeconds, defaults.fetchDeadline().toSeconds());
    }

    /** The {@link RatePolicy} these properties describe. */
    public RatePolicy policy() {
        // The stored values are turned into Durations (seconds) for each call, so every call
        // returns a new RatePolicy.
        return new RatePolicy(
                Duration.ofSeconds(cacheTtlSeconds),
                Duration.ofSeconds(maxStaleAgeSeconds),
                maxSourceDisagreement,
                maxDeviation,
                Duration.ofSeconds(referenceMaxAgeSeconds),
                Duration.ofSeconds(outageBackoffSeconds),
                Duration.ofSeconds(fetchDeadlineSeconds));
    }

    private static long timeout(Long seconds, long fallback, String setting) {
        long value = seconds == null ? fallback : seconds;
        // The value must be between 1 and 2147483 seconds inclusive. The upper bound keeps the
        // later seconds-to-milliseconds toIntExact in range: 2147484 s would be 2147484000 ms,
        // more than Integer.MAX_VALUE.
        if (value > 0L && value <= MAX_TIMEOUT_SECONDS) {
            return value;
        }
        throw new IllegalArgumentException(setting + " must be between 1 and " + MAX_TIMEOUT_SECONDS
                + " seconds: " + value);
    }

    /**
     * String arguments pick the more specific String overload below, so this generic version
     * serves only the Long and Double components and treats only null as missing.
     */
    private static <T> T orDefault(T value, T fallback) {
        return value != null ? value : fallback;
    }

    /**
     * A blank string counts as missing, so an empty URL setting falls back to the default.
     */
    private static String orDefault(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }
}
