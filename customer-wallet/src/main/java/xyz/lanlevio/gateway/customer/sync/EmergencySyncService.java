package xyz.lanlevio.gateway.customer.sync;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;

import nostr.crypto.schnorr.Schnorr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.sync.EmergencySyncRequest;
import xyz.lanlevio.gateway.api.dto.sync.EmergencySyncResponse;
import xyz.lanlevio.gateway.api.port.EmergencySyncPort;

/**
 * Service implementation for emergency sync requests from phone wallets.
 * 
 * <p>This service:
 * <ol>
 *   <li>Verifies the auth token is a valid Schnorr signature by the pubkey</li>
 *   <li>Checks clock skew is within acceptable range</li>
 *   <li>Validates sequence is greater than last seen (per-pubkey)</li>
 *   <li>Stores the payload for later processing by {@link EmergencySyncDrainScheduler}</li>
 * </ol>
 */
public class EmergencySyncService implements EmergencySyncPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmergencySyncService.class);
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private final EmergencySyncStore store;
    private final EmergencySyncProperties properties;
    private final byte[] tokenSecretBytes;

    // Metrics
    private final Counter acceptedCounter;
    private final Counter rejectedCounter;
    private final Counter deduplicatedCounter;

    /**
     * Creates an EmergencySyncService with the given store and properties.
     *
     * @param store Emergency sync store
     * @param properties Configuration properties
     * @param registry Micrometer registry for metrics
     */
    public EmergencySyncService(EmergencySyncStore store, EmergencySyncProperties properties, MeterRegistry registry) {
        this.store = store;
        this.properties = properties;

        String tokenSecret = properties.tokenSecret();
        // A null or blank secret both leave this null.
        this.tokenSecretBytes = (tokenSecret != null && !tokenSecret.isBlank())
            ? tokenSecret.getBytes(StandardCharsets.UTF_8)
            : null;

        if (tokenSecretBytes == null) {
            LOGGER.warn("emergency_sync DISABLED: no token-secret configured " +
                "(gateway.wallet.emergency-sync.token-secret). " +
                "All emergency-sync requests will be REJECTED (fail-closed). " +
                "Set the secret to enable.");
        }

        // All three counters share one meter name and are told apart only by the result tag.
        this.acceptedCounter = Counter.builder("emergency_sync_total")
            .description("Emergency sync requests")
            .tag("result", "accepted")
            .register(registry);
        this.rejectedCounter = Counter.builder("emergency_sync_total")
            .description("Emergency sync requests")
            .tag("result", "rejected")
            .register(registry);
        this.deduplicatedCounter = Counter.builder("emergency_sync_total")
            .description("Emergency sync requests")
            .tag("result", "deduplicated")
            .register(registry);
    }

    @Override
    public EmergencySyncResponse processEmergencySync(EmergencySyncRequest request) {
        // Fail-closed while no token secret is configured
        if (tokenSecretBytes == null) {
            rejectedCounter.increment();
            return EmergencySyncResponse.rejected("emergency sync disabled");
        }

        // 1. Input validation
        if (request.pubkey() == null || request.pubkey().isBlank()) {
            rejectedCounter.increment();
            return EmergencySyncResponse.rejected("missing pubkey");
        }

        if (request.idempotencyKey() == null || request.idempotencyKey().isBlank()) {
            rejectedCounter.increment();
            return EmergencySyncResponse.rejected("missing idempotency key");
        }

        if (request.authToken() == null || request.authToken().isBlank()) {
            rejectedCounter.increment();
            return EmergencySyncResponse.rejected("missing auth token");
        }

        if (request.payloadHash() == null || request.payloadHash().isBlank()) {
            rejectedCounter.increment();
            return EmergencySyncResponse.rejected("missing payload hash");
        }

        // createdAt is required for the signed message and the clock skew check
        if (request.createdAt() == null) {
            rejectedCounter.increment();
            return EmergencySyncResponse.rejected("missing created_at timestamp");
        }

        // 2. Verify auth token (Schnorr signature)
        if (!verifyAuthToken(request.authToken(), request.pubkey(), request.createdAt())) {
            LOGGER.warn("emergency_sync auth_failed pubkey={}",
                truncate(request.pubkey()));
            rejectedCounter.increment();
            return EmergencySyncResponse.rejected("invalid auth token");
        }

        // 3. Check clock skew
        Duration skew = Duration.between(request.createdAt(), Instant.now()).abs();
        if (skew.getSeconds() > properties.maxClockSkewSeconds()) {
            LOGGER.warn("emergency_sync clock_skew_rejected pubkey={} skew_seconds={}",
                truncate(request.pubkey()), skew.getSeconds());
            rejectedCounter.increment();
            return EmergencySyncResponse.rejected(
                "clock skew too large: " + skew.getSeconds() + "s");
        }

        // 4. Check pending IDs limit
        if (request.pendingIds() != null &&
            request.pendingIds().size() > properties.maxPendingIds()) {
            rejectedCounter.increment();
            return EmergencySyncResponse.rejected(
                "too many pending IDs: " + request.pendingIds().size() + 
                " > " + properties.maxPendingIds());
        }

        // 5. Check for duplicate
        if (store.isDuplicate(request.idempotencyKey())) {
            LOGGER.debug("emergency_sync deduplicated pubkey={} key={}",
                truncate(request.pubkey()), request.idempotencyKey());
            deduplicatedCounter.increment();
            return EmergencySyncResponse.accepted("deduplicated");
        }

        // 6. Store the payload
        boolean stored = store.store(
            request.idempotencyKey(),
            request.pubkey(),
            request.sequence(),
            request.pendingIds(),
            request.payloadHash()
        );

        // False means the sequence was not above the last one seen for this pubkey, or another
        // request stored the same key in between.
        if (!stored) {
            LOGGER.debug("emergency_sync rejected pubkey={} seq={} (duplicate or out-of-order)",
                truncate(request.pubkey()), request.sequence());
            rejectedCounter.increment();
            return EmergencySyncResponse.rejected("duplicate or out-of-order sequence");
        }

        LOGGER.info("emergency_sync accepted pubkey={} seq={} pending_ids={}",
            truncate(request.pubkey()), request.sequence(),
            request.pendingIds() != null ? request.pendingIds().size() : 0);
        acceptedCounter.increment();

        return EmergencySyncResponse.accepted("stored");
    }

    /**
     * Verifies the auth token as a BIP-340 Schnorr signature.
     * 
     * <p>Signed data: SHA-256(pubkey + ":" + createdAt.getEpochSecond())
     * 
     * @param authToken The provided auth token (hex-encoded signature)
     * @param pubkey The pubkey from the request (hex-encoded)
     * @param createdAt The request timestamp
     * @return true if the token is valid, false otherwise
     */
    private boolean verifyAuthToken(String authToken, String pubkey, Instant createdAt) {
        if (authToken == null || authToken.isBlank() || pubkey == null || pubkey.isBlank()) {
            return false;
        }

        try {
            // Message covered by the signature
            String message = pubkey + ":" + createdAt.getEpochSecond();
            
            // Hash the message with SHA-256
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] msgHash = sha256.digest(message.getBytes(StandardCharsets.UTF_8));

            // Parse the provided signature from hex
            byte[] providedSig = HexFormat.of().parseHex(authToken);

            // Validate pubkey and signature lengths before Schnorr.verify().
            byte[] pubkeyBytes = HexFormat.of().parseHex(pubkey);
            // BIP-340 uses 64-byte signatures and 32-byte x-only keys, which is 128 and 64 hex
            // characters.
            if (providedSig.length != 64 || pubkeyBytes.length != 32) {
                LOGGER.debug("emergency_sync invalid_token_shape pubkey={}",
                    truncate(pubkey));
                return false;
            }

            // Verify the BIP-340 Schnorr signature against the hashed message.
            boolean valid = Schnorr.verify(msgHash, pubkeyBytes, providedSig);
            if (!valid) {
                LOGGER.debug("emergency_sync signature_invalid pubkey={}",
                    truncate(pubkey));
            }
            return valid;
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("emergency_sync digest_error error={}", e.getMessage());
            return false;
        } catch (IllegalArgumentException e) {
            LOGGER.debug("emergency_sync invalid_token_format pubkey={}",
                truncate(pubkey));
            return false;
        } catch (Exception e) {
            // All paths return false; never throw into the caller.
            LOGGER.debug("emergency_sync signature_check_failed pubkey={}",
                truncate(pubkey));
            return false;
        }
    }

    /**
     * Truncate pubkey for logging (avoid exposing full pubkeys).
     */
    private static String truncate(String pubkey) {
        // A 64-character hex key logs as its first 8 characters plus "...". Keys of 16 characters
        // or fewer, and null, are returned unchanged.
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }
}
