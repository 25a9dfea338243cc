/*
 * Fetches one BTC price per call: the trimmed, lowercased code is put in the query and also used
 * as the JSON key under "bitcoin". The reply is stamped with the provider name and the injected
 * clock's instant. Failures to reach, read or parse the service are thrown, while an absent or
 * implausible price comes back empty, so callers can tell an outage from a missing quote.
 */
package xyz.lanlevio.gateway.customer.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.port.BtcRate;
import xyz.lanlevio.gateway.api.port.BtcRateProvider;

/**
 * Reads the BTC price for a quote currency from CoinGecko's {@code simple/price} endpoint.
 *
 * <p>An unreachable service, an empty body or unparseable JSON raise
 * {@link IllegalStateException}; a missing, non-numeric, non-finite or non-positive price
 * yields an empty result.
 */
public class CoinGeckoBtcRateProvider implements BtcRateProvider {

    private static final Logger log = LoggerFactory.getLogger(CoinGeckoBtcRateProvider.class);

    public static final String NAME = "coingecko";

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    private final String baseUrl;
    private final Clock clock;

    public CoinGeckoBtcRateProvider(RestTemplate restTemplate, ObjectMapper objectMapper,
            String baseUrl, Clock clock) {
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        this.baseUrl = baseUrl;
        this.clock = clock;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Optional<BtcRate> fetch(String currency) {
        // The lowercased code is both the query value and the JSON key, so " EUR " asks for "eur"
        // and reads bitcoin.eur.
        String vs = currency.trim().toLowerCase(Locale.ROOT);
        String url = baseUrl + "?ids=bitcoin&vs_currencies=" + vs;
        String body;
        try {
            body = restTemplate.getForObject(url, String.class);
        } catch (RestClientException e) {
            throw new IllegalStateException("CoinGecko unreachable for " + vs + ": " + e.getMessage(), e);
        }
        if (body == null || body.isBlank()) {
            throw new IllegalStateException("CoinGecko returned an empty body for " + vs);
        }
        JsonNode price;
        try {
            // Jackson's path() yields a missing node rather than null for an absent key, so a
            // reply without this currency reaches the empty result below instead of throwing.
            price = objectMapper.readTree(body).path("bitcoin").path(vs);
        } catch (Exception e) {
            throw new IllegalStateException("CoinGecko returned unparseable JSON for " + vs, e);
        }
        // isNumber() rejects a price sent as text, such as "65000", which therefore yields an
        // empty result too.
        if (price.isMissingNode() || price.isNull() || !price.isNumber()) {
            log.warn("coingecko_no_price currency={}", vs);
            return Optional.empty();
        }
        double value = price.doubleValue();
        if (!Double.isFinite(value) || value <= 0) {
            // NaN and infinities would slip past the positivity check alone.
            log.warn("coingecko_implausible_price currency={} value={}", vs, value);
            return Optional.empty();
        }
        // The time is taken after the reply is parsed, so the reading's age counts from here
        // rather than from when the request was sent.
        return Optional.of(new BtcRate(value, NAME, clock.instant()));
    }
}
