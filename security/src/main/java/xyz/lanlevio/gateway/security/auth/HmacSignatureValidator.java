package xyz.lanlevio.gateway.security.auth;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.security.crypto.DigestPool;

/**
 * Validates HMAC-SHA256 signatures for authenticated requests.
 *
 * <p>Request signing provides replay protection and request integrity by requiring
 * clients to sign requests with a shared secret.</p>
 *
 * <h2>Signature Format</h2>
 * <p>The signature is computed as HMAC-SHA256 of the following string:</p>
 * <pre>
 * IMANI-HMAC-V1
 * {timestamp}
 * {HTTP_METHOD}
 * {path}
 * {SHA-256 hash of raw request body, hex-encoded; empty string for empty body}
 * </pre>
 *
 * <p>The signature is then Base64-encoded.</p>
 *
 * <h2>Example (Java)</h2>
 * <pre>{@code
 * String timestamp = String.valueOf(Instant.now().getEpochSecond());
 * String method = "POST";
 * String path = "/api/v1/identities";
 * String bodyHash = HmacSignatureValidator.hashBody(body);  // hex(SHA-256(body))
 * String stringToSign = "IMANI-HMAC-V1\n" + timestamp + "\n" + method + "\n"
 *                     + path + "\n" + bodyHash;
 *
 * Mac mac = Mac.getInstance("HmacSHA256");
 * mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"));
 * String signature = Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(UTF_8)));
 * }</pre>
 */
public class HmacSignatureValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(HmacSignatureValidator.class);
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * Allowed clock skew in either direction: a request may be up to 60 seconds old or up to 60
     * seconds in the future.
     */
    private static final long DEFAULT_TIMESTAMP_TOLERANCE_SECONDS = 60;
    private static final HexFormat HEX = HexFormat.of();
    /** Prefix of the signed string; lets the scheme be versioned without ambiguity. */
    private static final String CANONICAL_VERSION = "IMANI-HMAC-V1";

    private final SecretKeyProvider secretKeyProvider;
    private final long timestampToleranceSeconds;

    /** Tracks signatures seen within the tolerance window to reject replays. */
    private final SignatureReplayStore replayStore;

    /**
     * Creates a new HMAC signature validator.
     *
     * @param secretKeyProvider provider for client secrets
     */
    public HmacSignatureValidator(SecretKeyProvider secretKeyProvider) {
        this(secretKeyProvider, DEFAULT_TIMESTAMP_TOLERANCE_SECONDS);
    }

    /**
     * Creates a new HMAC signature validator with custom tolerance.
     *
     * @param secretKeyProvider provider for client secrets
     * @param timestampToleranceSeconds seconds of allowed clock skew
     */
    public HmacSignatureValidator(SecretKeyProvider secretKeyProvider, long timestampToleranceSeconds) {
        // Each validator built without a store gets its own in-memory store, so replay protection
        // covers only requests seen by that instance.
        this(secretKeyProvider, timestampToleranceSeconds, new InMemorySignatureReplayStore());
    }

    /** Constructor allowing injection of a replay store. */
    public HmacSignatureValidator(SecretKeyProvider secretKeyProvider, long timestampToleranceSeconds,
                                  SignatureReplayStore replayStore) {
        this.secretKeyProvider = secretKeyProvider;
        this.timestampToleranceSeconds = timestampToleranceSeconds;
        this.replayStore = replayStore;
    }

    /**
     * Validates an HMAC signature.
     *
     * @param request the signature request to validate
     * @return validation result
     */
    public ValidationResult validate(SignatureRequest request) {
        // Check timestamp to prevent replay attacks
        long currentTime = Instant.now().getEpochSecond();
        long timeDiff = Math.abs(currentTime - request.timestamp());

        // The bound is inclusive: with the default of 60, a difference of 60 seconds passes and 61
        // fails. Timestamps are Unix seconds.
        if (timeDiff > timestampToleranceSeconds) {
            LOGGER.warn("hmac_validation_failed client_id={} reason=timestamp_expired time_diff={}s tolerance={}s",
                request.clientId(), timeDiff, timestampToleranceSeconds);
            return ValidationResult.failure("Timestamp expired", ValidationResult.FailureReason.TIMESTAMP_EXPIRED);
        }

        // Get client secret
        Optional<String> secretOpt = secretKeyProvider.getSecret(request.clientId());
        if (secretOpt.isEmpty()) {
            LOGGER.warn("hmac_validation_failed client_id={} reason=secret_not_found", request.clientId());
            return ValidationResult.failure("Client secret not found", ValidationResult.FailureReason.SECRET_NOT_FOUND);
        }

        // Compute expected signature
        String expectedSignature = computeSignature(
            secretOpt.get(),
            request.timestamp(),
            request.method(),
            request.path(),
            request.bodyHash()
        );

        // Constant-time comparison to prevent timing attacks
        boolean signatureValid = MessageDigest.isEqual(
            expectedSignature.getBytes(StandardCharsets.UTF_8),
            request.signature().getBytes(StandardCharsets.UTF_8)
        );

        if (!signatureValid) {
            LOGGER.warn("hmac_validation_failed client_id={} reason=signature_mismatch", request.clientId());
            return ValidationResult.failure("Signature mismatch", ValidationResult.FailureReason.SIGNATURE_MISMATCH);
        }

        // Replay protection: each accepted signature may be used only once within the tolerance
        // window (the timestamp bounds it to that window). Keyed per client + signature so a
        // captured signed request cannot be re-submitted to replay the operation.
        Duration claimTtl = Duration.ofSeconds(Math.max(1L, timestampToleranceSeconds * 2L));
        // The claim is taken only after the signature verifies, so forged or malformed requests
        // never use up store capacity or block a real signature. A signature stays acceptable from
        // timestamp minus tolerance to timestamp plus tolerance, a span of twice the tolerance
        // (120 s by default), hence that TTL. The 1-second floor keeps the TTL positive when the
        // tolerance is 0.
        if (!replayStore.tryAcquire(request.clientId() + ":" + request.signature(), claimTtl)) {
            LOGGER.warn("hmac_validation_failed client_id={} reason=replay", request.clientId());
            return ValidationResult.failure("Signature already used", ValidationResult.FailureReason.REPLAY);
        }

        LOGGER.debug("hmac_validation_success client_id={}", request.clientId());
        return ValidationResult.success();
    }

    /**
     * Computes an HMAC-SHA256 signature.
     *
     * <p>The input bytes are {@code version "\n" timestamp "\n" method "\n" path "\n" bodyHash},
     * MACed with {@code HMAC-SHA256} and Base64-encoded. {@code bodyHash} is the hex SHA-256 of
     * the raw request body, so the body is signed exactly as received.</p>
     *
     * @param secret the client's shared secret
     * @param timestamp Unix timestamp in seconds
     * @param method HTTP method (POST, GET, etc.)
     * @param path request path
     * @param bodyHash hex-encoded SHA-256 of the request body
     * @return Base64 encoded signature
     */
    public String computeSignature(String secret, long timestamp, String method, String path, String bodyHash) {
        // The method is uppercased, so "post" and "POST" sign alike. Path and bodyHash are used
        // exactly as given and must match what the client signed. An empty body still leaves a
        // trailing newline: timestamp 1000, POST, /api/v1/identities and no body give
        // "IMANI-HMAC-V1\n1000\nPOST\n/api/v1/identities\n".
        String stringToSign = String.join("\n",
            CANONICAL_VERSION,
            Long.toString(timestamp),
            method.toUpperCase(Locale.ROOT),
            path,
            bodyHash
        );

        try {
            // A Mac object keeps state between calls, so creating one per call keeps concurrent
            // validations independent.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM);
            mac.init(keySpec);
            byte[] hmacBytes = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hmacBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // HmacSHA256 is required on every Java platform. Both checked exceptions are surfaced
            // as an unchecked exception, so validate does not declare them.
            throw new IllegalStateException("hmac_computation_failed error=" + e.getMessage(), e);
        }
    }

    /**
     * Computes the SHA-256 hash of a body for use in signature computation.
     *
     * @param body the body bytes
     * @return the hex-encoded hash
     */
    public static String hashBody(byte[] body) {
        // Null and empty bodies both give "", as the signing format requires, not the SHA-256 of
        // zero bytes.
        if (body == null || body.length == 0) {
            return "";
        }
        byte[] hash = DigestPool.sha256(body);
        return HEX.formatHex(hash);
    }

    /**
     * Request to validate.
     *
     * @param clientId the client identifier
     * @param signature the Base64 encoded signature
     * @param timestamp the Unix timestamp in seconds
     * @param method the HTTP method
     * @param path the request path
     * @param bodyHash the SHA-256 hash of the body
     */
    public record SignatureRequest(
        String clientId,
        String signature,
        long timestamp,
        String method,
        String path,
        String bodyHash
    ) {}

    /**
     * Result of signature validation.
     *
     * @param valid whether the signature is valid
     * @param message human-readable result message
     * @param failureReason reason for failure (null if valid)
     */
    public record ValidationResult(
        boolean valid,
        String message,
        FailureReason failureReason
    ) {

        /**
         * Creates a successful validation result.
         *
         * @return valid result
         */
        public static ValidationResult success() {
            return new ValidationResult(true, "Signature valid", null);
        }

        /**
         * Creates a failure result.
         *
         * @param message the error message
         * @param reason the failure reason
         * @return invalid result
         */
        public static ValidationResult failure(String message, FailureReason reason) {
            return new ValidationResult(false, message, reason);
        }

        /**
         * Reasons for signature validation failure.
         */
        public enum FailureReason {
            TIMESTAMP_EXPIRED,
            SECRET_NOT_FOUND,
            SIGNATURE_MISMATCH,
            REPLAY
        }
    }

    /**
     * Interface for providing client secrets.
     */
    public interface SecretKeyProvider {
        /**
         * Gets the shared secret for a client ID.
         *
         * @param clientId the client identifier
         * @return the secret if found
         */
        Optional<String> getSecret(String clientId);
    }

    /**
     * Store of recently accepted signatures, used to reject replays within the tolerance window.
     */
    public interface SignatureReplayStore {

        /**
         * Atomically claims a signature key for the given TTL.
         *
         * @param signatureKey the stable "clientId + signature" identifier
         * @param ttl how long to remember the claim
         * @return true if the signature was not seen before (and is now recorded); false if replayed
         */
        boolean tryAcquire(String signatureKey, Duration ttl);
    }

    /**
     * In-memory replay store with time-based cleanup. Suitable for single-instance deployments.
     */
    public static final class InMemorySignatureReplayStore implements SignatureReplayStore {

        /**
         * Caps memory use; once this many unexpired claims exist, every new signature is refused.
         */
        private static final int MAX_ENTRIES = 20_000;
        private final ConcurrentHashMap<String, Long> spent = new ConcurrentHashMap<>();

        @Override
        public boolean tryAcquire(String signatureKey, Duration ttl) {
            // nanoTime is unaffected by wall-clock changes. It is only compared by subtraction
            // (expiry - now <= 0), which stays correct across numeric overflow.
            long now = System.nanoTime();
            long ttlNanos = ttl.toNanos();
            // Expired entries are swept only when the cap is reached, so stale entries linger
            // until then.
            if (spent.size() >= MAX_ENTRIES) {
                spent.values().removeIf(expiry -> expiry - now <= 0);
                // Still full after the sweep: fresh, correctly signed requests are refused until
                // claims expire.
                if (spent.size() >= MAX_ENTRIES) {
                    // Cannot safely grow; fail closed rather than risk accepting a replay.
                    LOGGER.error("hmac_replay_store_full entries={} effect=rejecting_signed_requests", spent.size());
                    return false;
                }
            }
            // putIfAbsent is atomic, so of two concurrent requests with the same key only one sees
            // null and is accepted.
            Long existing = spent.putIfAbsent(signatureKey, now + ttlNanos);
            if (existing == null) {
                return true;
            }
            // An expired claim is renewed with compare-and-replace. If another thread renewed it
            // first, replace fails and this request counts as a replay.
            if (existing - now <= 0) {
                return spent.replace(signatureKey, existing, now + ttlNanos);
            }
            return false;
        }
    }
}
