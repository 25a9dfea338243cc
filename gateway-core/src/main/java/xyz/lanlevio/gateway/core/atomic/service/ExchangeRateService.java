package xyz.lanlevio.gateway.core.atomic.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.port.ExchangeRatePort;

/**
 * Fetches and caches BTC exchange rates from CoinGecko for fiat-to-satoshi
 * conversion.
 *
 * <p>Uses CoinGecko's public API ({@code /api/v3/simple/price}). For
 * {@code sat} or {@code sats} face units, no conversion is needed and the
 * face value is returned as-is.
 *
 * <p>Exchange rates are cached for a configurable TTL
 * ({@code gateway.atomic-purchase.quote.exchange-rate-cache-ttl}, default 60s).
 *
 * <p><strong>Conversion formula:</strong>
 * <pre>
 *   faceFiatAmount = faceValue / 10^faceDecimals
 *   sats = faceFiatAmount / btcPrice * 100_000_000
 * </pre>
 */
@Service
public class ExchangeRateService implements ExchangeRatePort {

    private static final Logger log = LoggerFactory.getLogger(ExchangeRateService.class);

    private static final BigDecimal SATS_PER_BTC = new BigDecimal("100000000");

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    private final Duration cacheTtl;
    /** CoinGecko simple-price URL, ending where the currency code is appended. */
    private final String coingeckoUrl;

    /** Cached exchange rates: key = currency code (lowercase), value = rate. */
    private final Map<String, CachedRate> cachedRates = new ConcurrentHashMap<>();

    /**
     * Constructs a new {@code ExchangeRateService}.
     *
     * @param restTemplate       HTTP client for CoinGecko
     * @param objectMapper       JSON parser for CoinGecko responses
     * @param cacheTtl           how long to cache exchange rates
     */
    public ExchangeRateService(
            RestTemplate restTemplate,
            ObjectMapper objectMapper,
            @Value("${gateway.atomic-purchase.quote.exchange-rate-cache-ttl:PT1M}") Duration cacheTtl,
            @Value("${gateway.atomic-purchase.exchange-rate.coingecko-url:"
                    + "https://api.coingecko.com/api/v3/simple/price?ids=bitcoin&vs_currencies=}") String coingeckoUrl) {
        this.coingeckoUrl = coingeckoUrl;
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        this.cacheTtl = cacheTtl;
    }

    /**
     * Convert a fiat face value to satoshis.
     *
     * <p>For {@code sat} / {@code sats} face units, returns the face value unchanged
     * (no exchange rate lookup needed).
     *
     * @param faceValue    the face value (e.g., 2500 for $25.00)
     * @param faceUnit     fiat currency code (e.g., "USD", "EUR", "GBP"), or "sat"
     * @param faceDecimals number of decimal places in faceValue (e.g., 2 for USD cents)
     * @return face value in satoshis
     * @throws ExchangeRateException if the exchange rate cannot be fetched
     */
    @Override
    public long fiatToSats(long faceValue, String faceUnit, int faceDecimals) {
        if (faceUnit == null) {
            throw new ExchangeRateException("Face unit must not be null");
        }
        // The unit is lowercased and trimmed so that "USD " and "usd" share one cache entry.
        String unit = faceUnit.toLowerCase().trim();

        // sat/sats face values are already in satoshis
        if ("sat".equals(unit) || "sats".equals(unit)) {
            return faceValue;
        }

        // Get BTC price in the fiat currency
        BigDecimal btcPrice = getBtcPrice(unit);

        // faceFiatAmount = faceValue / 10^faceDecimals
        BigDecimal fiatAmount = BigDecimal.valueOf(faceValue)
                .divide(BigDecimal.TEN.pow(faceDecimals), faceDecimals, RoundingMode.HALF_UP);

        // sats = fiatAmount / btcPrice * 100_000_000
        BigDecimal sats = fiatAmount.divide(btcPrice, 8, RoundingMode.HALF_UP)
                .multiply(SATS_PER_BTC)
                .setScale(0, RoundingMode.HALF_UP);

        // longValueExact throws ArithmeticException rather than ExchangeRateException when the
        // result does not fit in a long.
        long result = sats.longValueExact();

        if (log.isInfoEnabled()) {
            log.info("exchange_rate_conversion faceValue={} faceUnit={} faceDecimals={} btcPrice={} sats={}",
                    faceValue, faceUnit, faceDecimals, btcPrice, result);
        }

        return result;
    }

    /**
     * Get the current BTC price in the given fiat currency.
     *
     * <p>Returns the cached rate if it has not expired. Otherwise fetches a
     * fresh rate from CoinGecko and caches it for future calls.
     *
     * @param currency fiat currency code (e.g., "usd", "eur")
     * @return BTC price in that currency
     * @throws ExchangeRateException if the rate cannot be fetched or parsed
     */
    public BigDecimal getBtcPrice(String currency) {
        String key = currency.toLowerCase().trim();
        CachedRate cached = cachedRates.get(key);

        // Concurrent misses for the same currency may each fetch. The last put wins.
        if (cached != null && !cached.isExpired(cacheTtl)) {
            if (log.isDebugEnabled()) {
                log.debug("exchange_rate_cache_hit currency={}", key);
            }
            return cached.rate();
        }

        return fetchAndCacheRate(key);
    }

    /**
     * Fetch the current BTC price from CoinGecko and cache it.
     *
     * @param currency lowercase fiat currency code
     * @return the fetched BTC price
     * @throws ExchangeRateException if the fetch or parse fails
     */
    public BigDecimal fetchAndCacheRate(String currency) {
        // The code is used unchanged as the URL parameter, the JSON field name and the cache key,
        // so callers must pass it lowercase.
        if (log.isInfoEnabled()) {
            log.info("exchange_rate_fetch currency={}", currency);
        }

        try {
            String url = coingeckoUrl + currency;
            String response = restTemplate.getForObject(url, String.class);

            if (response == null) {
                throw new ExchangeRateException("Empty response from CoinGecko for currency: " + currency);
            }

            JsonNode root = objectMapper.readTree(response);
            JsonNode bitcoinNode = root.path("bitcoin");
            // path() yields a missing node instead of null, so a response without a "bitcoin"
            // object falls through to the missing-price check.
            JsonNode priceNode = bitcoinNode.path(currency);

            if (priceNode.isMissingNode() || priceNode.isNull()) {
                throw new ExchangeRateException("No price found for currency: " + currency);
            }

            BigDecimal rate = priceNode.decimalValue();
            cachedRates.put(currency, new CachedRate(rate, Instant.now()));

            if (log.isInfoEnabled()) {
                log.info("exchange_rate_fetched currency={} rate={}", currency, rate);
            }

            return rate;

        } catch (RestClientException e) {
            if (log.isErrorEnabled()) {
                log.error("exchange_rate_fetch_failed currency={} error={}", currency, e.getMessage());
            }
            throw new ExchangeRateException("Failed to fetch exchange rate for " + currency, e);
        } catch (ExchangeRateException e) {
            throw e;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("exchange_rate_parse_failed currency={} error={}", currency, e.getMessage());
            }
            throw new ExchangeRateException("Failed to parse exchange rate for " + currency, e);
        }
    }

    /**
     * Return all currently cached exchange rates (for diagnostics/testing).
     *
     * @return unmodifiable copy of the cache
     */
    public Map<String, CachedRate> getCachedRates() {
        // Map.copyOf gives a snapshot, so later fetches do not show up in it.
        return Map.copyOf(cachedRates);
    }

    // ==================== Cached Rate ====================

    /**
     * An exchange rate cached at a specific point in time.
     *
     * @param rate       the BTC price in the fiat currency
     * @param fetchedAt  when this rate was fetched from CoinGecko
     */
    public record CachedRate(BigDecimal rate, Instant fetchedAt) {

        /**
         * Returns {@code true} if this cached rate has expired.
         *
         * @param ttl time-to-live duration
         * @return true if older than TTL
         */
        public boolean isExpired(Duration ttl) {
            // The check is strict: a rate with a 60s TTL is still valid at exactly 60s and expires
            // just after.
            return Instant.now().isAfter(fetchedAt.plus(ttl));
        }
    }

    // ==================== Exceptions ====================

    /**
     * Thrown when exchange rate operations fail (network, parsing, or missing data).
     */
    public static class ExchangeRateException extends RuntimeException {
        public ExchangeRateException(String message) {
            super(message);
        }

        public ExchangeRateException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
