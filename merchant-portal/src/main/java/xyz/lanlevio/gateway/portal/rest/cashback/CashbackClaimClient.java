/*
 * Wraps three calls to the cashback-claim holding store (deposit, status lookup and revoke) and
 * maps HTTP status and network failures to CashbackException. Each call builds its URL from
 * baseUrl, takes JSON and bearer-token headers from headers(), and uses one shared RestTemplate
 * with fixed timeouts. Deposit and revoke go through retryOn5xx, which repeats a call on server
 * errors only; client errors such as 409 leave it at once and are mapped by the caller. Deposit
 * counts its POSTs so that a 409 can be read either as a replay of an earlier request or as the
 * echo of its own first POST.
 */
package xyz.lanlevio.gateway.portal.rest.cashback;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Thin HTTP client over {@code cashback-claim}'s three surfaces:
 * {@code POST /v1/deposit},
 * {@code GET /v1/claim/{claim_ref}/status},
 * {@code POST /v1/claim/{claim_ref}/revoke}.
 *
 * <p>Behaviours encoded here:</p>
 * <ul>
 *   <li>Per-call timeout budget (2s connect, 8s read).</li>
 *   <li>Single transient retry on 5xx for deposit.</li>
 *   <li>Idempotent replay translation: a 409 on the first {@code /deposit}
 *       returns the existing claim with {@code wasDuplicate=true}.</li>
 * </ul>
 */
@Component
public class CashbackClaimClient {

    private static final Logger LOG = LoggerFactory.getLogger(CashbackClaimClient.class);

    /**
     * Built once with a 2 s connect and 8 s read timeout; a timeout surfaces as
     * ResourceAccessException, which every method maps to HOLDING_STORE_UNAVAILABLE.
     */
    private final RestTemplate http;
    private final String baseUrl;
    /**
     * The whole Authorization value is built once here, so every request reuses the same string.
     */
    private final String authHeader;
    private final ObjectMapper json;

    public CashbackClaimClient(RestTemplateBuilder builder,
                               ObjectMapper objectMapper,
                               @Value("${cashback.claim.base-url:http://cashback-claim:8086}") String baseUrl,
                               @Value("${cashback.claim.api-token:}") String apiToken) {
        this.json = objectMapper;
        this.baseUrl = stripSlash(baseUrl);
        this.authHeader = "Bearer " + apiToken;
        this.http = builder
            .connectTimeout(Duration.ofSeconds(2))
            .readTimeout(Duration.ofSeconds(8))
            .build();
    }

    /**
     * Issue a fresh claim. On 409 (idempotent replay) returns the
     * existing claim, with {@code wasDuplicate=true} unless the 409 answers
     * the retry of this call's own deposit.
     */
    public DepositResult deposit(String ciphertext,
                                 String iv,
                                 Instant expiresAt,
                                 String issuerPubkeyHex,
                                 UUID idempotencyKey,
                                 UUID cashbackId) {
        var req = new DepositRequest(
            ciphertext, iv, expiresAt,
            new DepositMetadata(issuerPubkeyHex, idempotencyKey, cashbackId));
        // Counts POSTs sent, the retry included, so the 409 handler knows which attempt was
        // rejected; an AtomicInteger is used because a lambda cannot reassign a captured local.
        AtomicInteger attempts = new AtomicInteger();
        try {
            // A retries value of 1 allows at most two POSTs, 200 ms apart, and only after a 5xx; a
            // 409 thrown inside propagates straight to the Conflict catch below.
            var resp = retryOn5xx(
                () -> {
                    attempts.incrementAndGet();
                    return http.exchange(baseUrl + "/v1/deposit",
                        HttpMethod.POST,
                        new HttpEntity<>(req, headers()),
                        DepositResponse.class);
                },
                1
            );
            var body = resp.getBody();
            // A 2xx with no body counts as a store failure rather than producing a result with
            // null fields.
            if (body == null) {
                throw CashbackException.holdingStoreUnavailable("empty deposit response");
            }
            return new DepositResult(body.claimRef(), body.claimUrl(), body.expiresAt(), false);
        } catch (HttpClientErrorException.Conflict conflict) {
            //* 409 — same idempotency_key already used. Decode the body
            //* as the existing claim and surface it as wasDuplicate. *//
            DepositResponse existing = parse(conflict.getResponseBodyAsString(), DepositResponse.class);
            // The duplicate result carries the stored claim's ref, URL and expiry, not this call's
            // expiresAt argument. A 409 on the retry is this call's first POST, which landed.
            return new DepositResult(existing.claimRef(), existing.claimUrl(), existing.expiresAt(),
                attempts.get() == 1);
        } catch (HttpClientErrorException client) {
            // HttpClientErrorException.Conflict is a subclass, so its catch must stay above this
            // one; any other 4xx, such as 400 or 401, ends here as a retryable
            // HOLDING_STORE_UNAVAILABLE.
            throw CashbackException.holdingStoreUnavailable("deposit returned " + client.getStatusCode());
        } catch (HttpServerErrorException server) {
            // Reached once retryOn5xx has used its one retry and rethrows the last 5xx.
            throw CashbackException.holdingStoreUnavailable("deposit returned " + server.getStatusCode());
        } catch (ResourceAccessException net) {
            // Timeouts and I/O errors are never retried, because retryOn5xx catches only
            // HttpServerErrorException.
            throw CashbackException.holdingStoreUnavailable("deposit timeout/network: " + net.getMessage());
        }
    }

    /**
     * A single GET with no retry; a 404 becomes non-retryable CLAIM_NOT_FOUND with status 404, and
     * any other error status or a timeout becomes HOLDING_STORE_UNAVAILABLE.
     */
    public StatusResponse getStatus(String claimRef) {
        try {
            var resp = http.exchange(
                baseUrl + "/v1/claim/" + claimRef + "/status",
                HttpMethod.GET,
                new HttpEntity<>(headers()),
                StatusResponse.class);
            var body = resp.getBody();
            if (body == null) {
                throw CashbackException.holdingStoreUnavailable("empty status");
            }
            return body;
        } catch (HttpClientErrorException.NotFound nf) {
            throw new CashbackException("CLAIM_NOT_FOUND", "claim ref unknown",
                false, HttpStatus.NOT_FOUND);
        } catch (HttpClientErrorException | HttpServerErrorException err) {
            throw CashbackException.holdingStoreUnavailable(
                "status " + err.getStatusCode());
        } catch (ResourceAccessException net) {
            throw CashbackException.holdingStoreUnavailable("status timeout: " + net.getMessage());
        }
    }

    /** Revoke a claim, retrying up to twice on 5xx. */
    public void revoke(String claimRef) {
        try {
            // A retries value of 2 allows three POSTs in all, so the worst case is three 8 s read
            // timeouts, or three 5xx answers with two 200 ms pauses between them.
            retryOn5xx(
                () -> http.exchange(
                    baseUrl + "/v1/claim/" + claimRef + "/revoke",
                    HttpMethod.POST,
                    new HttpEntity<>(headers()),
                    Void.class),
                2
            );
        } catch (HttpClientErrorException.Conflict conflict) {
            //* The claim was already claimed before the revoke landed,
            //* reported as ALREADY_CLAIMED. *//
            throw new CashbackException("ALREADY_CLAIMED",
                "claimed before revoke landed",
                false, HttpStatus.CONFLICT);
        } catch (HttpClientErrorException | HttpServerErrorException err) {
            // A 409 is caught above as ALREADY_CLAIMED, so this catch covers every other 4xx and a
            // 5xx that outlasted both retries.
            throw CashbackException.holdingStoreUnavailable(
                "revoke " + err.getStatusCode());
        } catch (ResourceAccessException net) {
            throw CashbackException.holdingStoreUnavailable("revoke timeout: " + net.getMessage());
        }
    }

    /**
     * Runs call up to retries+1 times with a fixed 200 ms sleep between tries, retrying only on
     * HttpServerErrorException; any other exception leaves at once. Example with retries=1: 503
     * then 200 returns the 200; 503 then 502 throws the 502.
     */
    private <T> ResponseEntity<T> retryOn5xx(Supplier<ResponseEntity<T>> call,
                                             int retries) {
        HttpServerErrorException last = null;
        for (int i = 0; i <= retries; i++) {
            try {
                return call.get();
            } catch (HttpServerErrorException err) {
                last = err;
                if (i < retries) {
                    // On interrupt the flag is restored and the loop stops, so the last 5xx is
                    // thrown without further attempts.
                    try { Thread.sleep(200); } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        // last stays null only if the loop never ran, i.e. retries is negative; the 503 covers
        // that case.
        throw last != null ? last
            : new HttpServerErrorException(HttpStatus.SERVICE_UNAVAILABLE);
    }

    /**
     * Built fresh for each request; Content-Type is set even on the bodyless GET and revoke POST.
     */
    private HttpHeaders headers() {
        HttpHeaders h = new HttpHeaders();
        h.setContentType(MediaType.APPLICATION_JSON);
        h.set(HttpHeaders.AUTHORIZATION, authHeader);
        return h;
    }

    /**
     * Any failure to read the body becomes a non-retryable INTERNAL error, so a 409 whose body
     * cannot be parsed fails the deposit instead of returning a result.
     */
    private <T> T parse(String body, Class<T> type) {
        try {
            return json.readValue(body, type);
        } catch (Exception ex) {
            throw CashbackException.internal("could not parse holding-store body");
        }
    }

    /**
     * Removes at most one trailing slash; null passes through unchanged.
     */
    private static String stripSlash(String s) {
        return (s != null && s.endsWith("/")) ? s.substring(0, s.length() - 1) : s;
    }

    // ── Wire DTOs ─────────────────────────

    public record DepositRequest(
        String ciphertext,
        String iv,
        Instant expiresAt,
        DepositMetadata metadata
    ) {}

    public record DepositMetadata(
        String issuerPubkey,
        UUID idempotencyKey,
        UUID cashbackId
    ) {}

    /**
     * Read both from a 2xx deposit body and, through parse, from a 409 body, so both answers must
     * have this shape.
     */
    public record DepositResponse(
        String claimRef,
        String claimUrl,
        Instant expiresAt
    ) {}

    /**
     * Timestamps for events that have not happened are null and are left out when this record is
     * written as JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record StatusResponse(
        String claimRef,
        String status,
        Instant claimedAt,
        Instant revokedAt,
        Instant expiresAt
    ) {}

    /**
     * wasDuplicate is true only when the first POST is answered 409.
     */
    public record DepositResult(
        String claimRef,
        String claimUrl,
        Instant expiresAt,
        boolean wasDuplicate
    ) {}
}
