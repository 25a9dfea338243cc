package xyz.lanlevio.gateway.core.atomic.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.core.atomic.util.Bolt11Amount;

/**
 * Asks the mint, via {@code GET /v1/mint/quote/bolt11/{quote}}, whether a bolt11 mint
 * quote is {@code ISSUED}, and checks the quote's amount, unit and bolt11 request
 * against the values the gateway bound to it.
 */
public class MintQuoteVerifier {

    private static final Logger log = LoggerFactory.getLogger(MintQuoteVerifier.class);

    /** Rejects anything path-shaped before it is put into a url. */
    private static final Pattern QUOTE_ID = Pattern.compile("^[A-Za-z0-9_-]{8,128}$");

    public enum Outcome {
        /** Mint confirms ISSUED and every field the gateway bound matches. */
        VERIFIED,
        /** Mint does not know this quote, or the quote id is malformed. */
        NOT_FOUND,
        /** Mint reports a state other than ISSUED. */
        NOT_ISSUED,
        /** The reported amount or unit, or the invoice's amount, differs from what was expected. */
        AMOUNT_MISMATCH,
        /** The quote's bolt11 request does not hash to the bound request hash. */
        REQUEST_MISMATCH,
        /** The mint could not be reached, or answered something unintelligible. */
        MINT_UNAVAILABLE
    }

    /**
     * The state is null and reportedAmount is 0 when no usable response was read. reportedAmount
     * is -1 when the mint's amount is missing or not a long. For an invoice amount mismatch it
     * holds the invoice's amount instead.
     */
    public record Result(Outcome outcome, String state, long reportedAmount) {
        public boolean verified() {
            return outcome == Outcome.VERIFIED;
        }
    }

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    public MintQuoteVerifier(Duration connectTimeout, Duration readTimeout) {
        this(buildRestTemplate(connectTimeout, readTimeout), new ObjectMapper());
    }

    /**
     * Lets a prepared RestTemplate and ObjectMapper be supplied. Neither may be null.
     */
    MintQuoteVerifier(RestTemplate restTemplate, ObjectMapper objectMapper) {
        this.restTemplate = Objects.requireNonNull(restTemplate);
        this.objectMapper = Objects.requireNonNull(objectMapper);
    }

    /**
     * @param boundRequestSha256 lowercase hex SHA-256 of the bolt11 string the gateway
     *        bound to the quote. The mint's echoed {@code request} is hashed and compared
     *        against this; a mismatch is {@link Outcome#REQUEST_MISMATCH}.
     */
    public Result verifyIssued(String mintUrl, String mintQuoteId, long expectedAmountSats,
            String boundRequestSha256) {
        if (mintUrl == null || mintUrl.isBlank()) {
            log.error("client_mint_verify_no_mint_url quote={}", mask(mintQuoteId));
            return new Result(Outcome.MINT_UNAVAILABLE, null, 0);
        }
        if (mintQuoteId == null || !QUOTE_ID.matcher(mintQuoteId).matches()) {
            return new Result(Outcome.NOT_FOUND, null, 0);
        }
        if (boundRequestSha256 == null || boundRequestSha256.isBlank()) {
            // Cannot bind the request — fail closed rather than degrade to a state-only check.
            return new Result(Outcome.REQUEST_MISMATCH, null, 0);
        }

        // The trailing slashes are stripped first, so the path is not joined with a doubled slash.
        URI uri = URI.create(stripTrailingSlash(mintUrl) + "/v1/mint/quote/bolt11/" + mintQuoteId);
        String body;
        try {
            // With RestTemplate's default error handling, 4xx and 5xx replies are thrown as
            // HttpStatusCodeException rather than returned.
            ResponseEntity<String> response = restTemplate.getForEntity(uri, String.class);
            body = response.getBody();
        } catch (HttpStatusCodeException e) {
            HttpStatusCode status = e.getStatusCode();
            // Compared by numeric value because getStatusCode returns HttpStatusCode, which need
            // not be an HttpStatus constant.
            if (status.value() == HttpStatus.NOT_FOUND.value()) {
                log.warn("client_mint_verify_quote_not_found quote={}", mask(mintQuoteId));
                return new Result(Outcome.NOT_FOUND, null, 0);
            }
            // This check must stay ahead of the generic 4xx branch. Otherwise 408 and 429 would be
            // reported as NOT_FOUND, which is final, instead of retryable.
            if (status.value() == HttpStatus.REQUEST_TIMEOUT.value()
                    || status.value() == HttpStatus.TOO_MANY_REQUESTS.value()) {
                // Throttling says nothing about the quote, so it is retryable.
                log.warn("client_mint_verify_mint_throttled quote={} status={}",
                        mask(mintQuoteId), status.value());
                return new Result(Outcome.MINT_UNAVAILABLE, null, 0);
            }
            if (status.is4xxClientError()) {
                // Any other 4xx is treated as a definitive rejection of the quote id.
                log.warn("client_mint_verify_quote_rejected quote={} status={}",
                        mask(mintQuoteId), status.value());
                return new Result(Outcome.NOT_FOUND, null, 0);
            }
            // 5xx: retryable, not fatal.
            log.warn("client_mint_verify_mint_error quote={} status={}",
                    mask(mintQuoteId), status.value());
            return new Result(Outcome.MINT_UNAVAILABLE, null, 0);
        } catch (RestClientException e) {
            // This catches connection failures, timeouts and bodies that cannot be read.
            // HttpStatusCodeException is a subclass, so its catch has to stay first.
            log.warn("client_mint_verify_mint_unreachable quote={} error={}",
                    mask(mintQuoteId), e.getClass().getSimpleName());
            return new Result(Outcome.MINT_UNAVAILABLE, null, 0);
        }

        JsonNode json;
        try {
            // A null body skips parsing and ends as MINT_UNAVAILABLE below.
            json = body == null ? null : objectMapper.readTree(body);
        } catch (Exception e) {
            log.warn("client_mint_verify_unparseable quote={}", mask(mintQuoteId));
            return new Result(Outcome.MINT_UNAVAILABLE, null, 0);
        }
        // Arrays and scalars are rejected, because the field lookups below expect an object.
        if (json == null || !json.isObject()) {
            return new Result(Outcome.MINT_UNAVAILABLE, null, 0);
        }

        // A mint echoing a different quote id than the one asked about is not trusted.
        String echoed = text(json, "quote");
        // A missing echo is accepted; only an echo that differs from the id fails.
        if (echoed != null && !echoed.equals(mintQuoteId)) {
            log.warn("client_mint_verify_quote_echo_mismatch quote={}", mask(mintQuoteId));
            return new Result(Outcome.MINT_UNAVAILABLE, null, 0);
        }

        String state = text(json, "state");
        long reportedAmount = json.has("amount") && json.get("amount").canConvertToLong()
                ? json.get("amount").asLong() : -1;

        // The comparison is exact and case-sensitive. A missing state gives NOT_ISSUED with a null
        // state.
        if (!"ISSUED".equals(state)) {
            return new Result(Outcome.NOT_ISSUED, state, reportedAmount);
        }
        // An explicit non-sat unit is a mismatch; a missing unit is accepted.
        String unit = text(json, "unit");
        // The -1 sentinel never equals an expected amount of zero or more, so a missing amount
        // always fails here.
        if (reportedAmount != expectedAmountSats || (unit != null && !"sat".equalsIgnoreCase(unit))) {
            return new Result(Outcome.AMOUNT_MISMATCH, state, reportedAmount);
        }
        // The mint must have committed to the exact invoice the gateway bound.
        String request = text(json, "request");
        // requestHash produces lowercase hex, so a bound hash in uppercase never matches.
        // MessageDigest.isEqual does not stop at the first differing byte.
        if (request == null || !MessageDigest.isEqual(requestHash(request).getBytes(StandardCharsets.US_ASCII),
                boundRequestSha256.getBytes(StandardCharsets.US_ASCII))) {
            return new Result(Outcome.REQUEST_MISMATCH, state, reportedAmount);
        }
        // And that invoice must actually charge the expected amount, not merely
        // claim to via the echoed amount.
        OptionalLong invoiceAmount = Bolt11Amount.sats(request);
        // An invoice with no readable amount fails as well, whatever the mint reported.
        if (invoiceAmount.isEmpty() || invoiceAmount.getAsLong() != expectedAmountSats) {
            log.warn("client_mint_verify_invoice_underpriced quote={} invoice_sats={} expected={}",
                    mask(mintQuoteId), invoiceAmount.isPresent() ? invoiceAmount.getAsLong() : -1,
                    expectedAmountSats);
            return new Result(Outcome.AMOUNT_MISMATCH, state,
                    invoiceAmount.isPresent() ? invoiceAmount.getAsLong() : -1);
        }
        return new Result(Outcome.VERIFIED, state, reportedAmount);
    }

    /**
     * Lowercase hex SHA-256 of the bolt11 string, trimmed and lowercased.
     */
    public static String requestHash(String paymentRequest) {
        if (paymentRequest == null) {
            throw new IllegalArgumentException("payment request is required");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The input is trimmed and lowercased before hashing, so case variants of the same
            // bolt11 string get the same 64-character hash.
            byte[] hash = digest.digest(paymentRequest.trim().toLowerCase(Locale.ROOT)
                    .getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    public static String mask(String quoteId) {
        if (quoteId == null) {
            return "null";
        }
        // Keeps at most six characters, for example "abcdefgh12" becomes "abcdef[...]". Ids of six
        // characters or fewer appear in full before the marker.
        return quoteId.substring(0, Math.min(6, quoteId.length())) + "[...]";
    }

    private static String text(JsonNode json, String field) {
        JsonNode node = json.get(field);
        // A JSON null counts as absent. Non-text nodes come back as their text form, for example
        // the number 5 becomes "5".
        return node == null || node.isNull() ? null : node.asText();
    }

    private static String stripTrailingSlash(String url) {
        String trimmed = url.trim();
        // Removes every trailing slash, for example "base//" becomes "base".
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static RestTemplate buildRestTemplate(Duration connectTimeout, Duration readTimeout) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Each timeout must fit in an int of milliseconds. Zero means the underlying connection
        // waits without limit.
        factory.setConnectTimeout((int) connectTimeout.toMillis());
        factory.setReadTimeout((int) readTimeout.toMillis());
        return new RestTemplate(factory);
    }
}
