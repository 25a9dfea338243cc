package xyz.lanlevio.gateway.core.service;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import nostr.crypto.schnorr.Schnorr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.recovery.LightningChallengeResponse;
import xyz.lanlevio.gateway.api.dto.recovery.RecoveryInitResponse;
import xyz.lanlevio.gateway.api.dto.recovery.RecoveryMethod;
import xyz.lanlevio.gateway.api.dto.recovery.SignatureChallengeResponse;
import xyz.lanlevio.gateway.api.dto.recovery.TokenRecoveryResponse;
import xyz.lanlevio.gateway.api.port.TokenRecoveryPort;
import xyz.lanlevio.gateway.core.persistence.RecoveryChallenge;
import xyz.lanlevio.gateway.core.persistence.RecoveryChallengeRepository;
import xyz.lanlevio.gateway.security.crypto.DigestPool;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.application.usecases.token.CreateAccessTokenUseCase;
import xyz.lanlevio.identity.application.usecases.token.RevokeAccessTokenUseCase;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.domain.Nip05Record;

/**
 * Token Recovery Service for NIP-05 based account recovery.
 *
 * <p>This service allows users to recover their Bunker access tokens by proving
 * ownership of their NIP-05 identifier through one of two methods:</p>
 *
 * <ul>
 *   <li><b>Lightning Payment</b> - Pay a small amount to the user's Lightning address,
 *       then prove payment using the preimage as cryptographic proof.</li>
 *   <li><b>Nostr Signature</b> - Sign a challenge message with the Nostr private key
 *       that corresponds to the NIP-05 identifier.</li>
 * </ul>
 *
 * <p>Upon successful verification, all existing aliases for the NIP-05 identifier
 * are revoked and a new alias with fresh credentials is issued.</p>
 *
 * @see TokenRecoveryPort
 */
public class TokenRecoveryService implements TokenRecoveryPort {

    /**
     * HexFormat.of() formats lowercase with no delimiter. Its parseHex accepts either case and
     * throws IllegalArgumentException on odd length or non-hex characters.
     */
    private static final HexFormat HEX = HexFormat.of();
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenRecoveryService.class);

    /**
     * Challenges stay valid for 15 minutes from creation.
     */
    private static final int CHALLENGE_EXPIRY_MINUTES = 15;
    private static final int LIGHTNING_AMOUNT_SATS = 100;
    /**
     * This is a per-identifier cap over a sliding one-hour window, checked only when recovery is
     * initiated.
     */
    private static final int MAX_ATTEMPTS_PER_HOUR = 5;
    /**
     * This is a per-challenge cap on failed verifications, separate from the hourly limit above.
     */
    private static final int MAX_VERIFICATION_ATTEMPTS = 5;
    /**
     * This is the lifetime requested for the issued token, and also the expiry reported when the
     * token carries none.
     */
    private static final Duration RECOVERY_TOKEN_LIFETIME = Duration.ofDays(90);
    private static final String RECOVERY_CLIENT_NAME = "recovery";

    private final Nip05Port nip05Port;
    private final RecoveryChallengeRepository challengeRepository;
    private final RevokeAccessTokenUseCase revokeTokenUseCase;
    private final CreateAccessTokenUseCase createTokenUseCase;
    private final SecureRandom secureRandom;
    private final Object verificationLock = new Object();

    /**
     * Creates a new TokenRecoveryService.
     *
     * @param nip05Port           NIP-05 resolution service
     * @param challengeRepository  challenge persistence repository
     * @param revokeTokenUseCase  use case for revoking tokens
     * @param createTokenUseCase  use case for creating aliases
     */
    public TokenRecoveryService(
            Nip05Port nip05Port,
            RecoveryChallengeRepository challengeRepository,
            RevokeAccessTokenUseCase revokeTokenUseCase,
            CreateAccessTokenUseCase createTokenUseCase) {
        this.nip05Port = Objects.requireNonNull(nip05Port, "Nip05Port cannot be null");
        this.challengeRepository = Objects.requireNonNull(challengeRepository, "ChallengeRepository cannot be null");
        this.revokeTokenUseCase = Objects.requireNonNull(revokeTokenUseCase, "RevokeAccessTokenUseCase cannot be null");
        this.createTokenUseCase = Objects.requireNonNull(createTokenUseCase, "CreateAccessTokenUseCase cannot be null");
        this.secureRandom = new SecureRandom();

        LOGGER.info("token_recovery_service initialized");
    }

    @Override
    public CompletableFuture<RecoveryInitResponse> initiateRecovery(String nip05, String requestIp) {
        // supplyAsync without an executor runs on the common ForkJoinPool. The nested join() calls
        // block a pool thread for their duration.
        return CompletableFuture.supplyAsync(() -> {
            LOGGER.info("token_recovery_initiated nip05={}", nip05);

            // Parse and validate NIP-05 format
            String[] parts = parseNip05(nip05);
            String username = parts[0];
            String domain = parts[1];

            // Resolve NIP-05 to pubkey
            Optional<Nip05Record> recordOpt = nip05Port.findByNip05(nip05).join();
            if (recordOpt.isEmpty()) {
                auditLog(null, nip05, "nip05_not_found", requestIp, null);
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.NIP05_NOT_FOUND,
                        "NIP-05 identifier not found: " + nip05);
            }

            Nip05Record record = recordOpt.get();
            String pubkeyHex = record.getPublicKey().toHex();

            // Check rate limit
            long recentAttempts = challengeRepository.countRecentAttempts(
                    nip05, Instant.now().minus(1, ChronoUnit.HOURS));
            // The limit applies after resolution, so an unknown identifier gets NIP05_NOT_FOUND,
            // never RATE_LIMITED. A count of 5 or more in the last hour refuses the request.
            if (recentAttempts >= MAX_ATTEMPTS_PER_HOUR) {
                auditLog(null, nip05, "rate_limited", requestIp, null);
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.RATE_LIMITED,
                        "Too many recovery attempts. Please try again in an hour.");
            }

            // Build available methods list
            List<RecoveryMethod> availableMethods = new ArrayList<>();
            // Only the signature method is offered
            availableMethods.add(RecoveryMethod.signature());

            // Details are a hand-built JSON fragment; one offered method gives {"methods":1}.
            auditLog(null, nip05, "recovery_initiated", requestIp,
                    "{\"methods\":" + availableMethods.size() + "}");

            LOGGER.info("token_recovery_init_success nip05={} methods={}", nip05, availableMethods.size());

            return RecoveryInitResponse.of(nip05, pubkeyHex, availableMethods);
        });
    }

    @Override
    public CompletableFuture<LightningChallengeResponse> createLightningChallenge(String nip05, String requestIp) {
        return CompletableFuture.supplyAsync(() -> {
            LOGGER.info("lightning_challenge_create nip05={}", nip05);

            // Parse and validate NIP-05
            parseNip05(nip05);

            // Resolve NIP-05 to get pubkey
            Optional<Nip05Record> recordOpt = nip05Port.findByNip05(nip05).join();
            if (recordOpt.isEmpty()) {
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.NIP05_NOT_FOUND,
                        "NIP-05 identifier not found: " + nip05);
            }

            Nip05Record record = recordOpt.get();
            record.getPublicKey().toHex();

            // Lightning recovery is not implemented
            throw new TokenRecoveryException(
                    TokenRecoveryException.ErrorCode.NO_LIGHTNING_ADDRESS,
                    "Lightning recovery is not yet implemented");
        });
    }

    @Override
    public CompletableFuture<SignatureChallengeResponse> createSignatureChallenge(String nip05, String requestIp) {
        return CompletableFuture.supplyAsync(() -> {
            LOGGER.info("signature_challenge_create nip05={}", nip05);

            // Parse and validate NIP-05
            parseNip05(nip05);

            // Resolve NIP-05 to get pubkey
            Optional<Nip05Record> recordOpt = nip05Port.findByNip05(nip05).join();
            if (recordOpt.isEmpty()) {
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.NIP05_NOT_FOUND,
                        "NIP-05 identifier not found: " + nip05);
            }

            Nip05Record record = recordOpt.get();
            String pubkeyHex = record.getPublicKey().toHex();

            // Generate challenge
            String challengeId = generateChallengeId();
            // The client must sign exactly "imani-recovery:<32 hex id>:<epoch seconds>".
            // Verification uses the stored message and does not rebuild it.
            long timestamp = Instant.now().getEpochSecond();
            String message = String.format("imani-recovery:%s:%d", challengeId, timestamp);
            // Expiry comes from a second Instant.now() call, so it may sit a fraction of a second
            // past timestamp plus 15 minutes.
            Instant expiresAt = Instant.now().plus(CHALLENGE_EXPIRY_MINUTES, ChronoUnit.MINUTES);

            // Store challenge
            RecoveryChallenge challenge = RecoveryChallenge.signature(
                    nip05, pubkeyHex, challengeId, message, expiresAt, requestIp);
            // The challenge is saved before the response returns, so a later verify call can find
            // it by challengeId.
            challengeRepository.save(challenge);

            auditLog(challenge.getId(), nip05, "signature_challenge_created", requestIp, null);

            LOGGER.info("signature_challenge_created nip05={} challenge_id={}", nip05, challengeId);

            return SignatureChallengeResponse.of(challengeId, message, pubkeyHex, expiresAt);
        });
    }

    @Override
    public CompletableFuture<TokenRecoveryResponse> verifyLightningPayment(
            String challengeId, String preimage, String requestIp) {
        return CompletableFuture.supplyAsync(() -> {
            LOGGER.info("lightning_verify challenge_id={}", challengeId);

            // Find and validate challenge
            RecoveryChallenge challenge = findAndValidateChallenge(challengeId);

            // The method check follows validation. A challenge of the other type is rejected
            // without incrementing its attempt count.
            if (!"lightning".equals(challenge.getMethod())) {
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.INTERNAL_ERROR,
                        "Expected lightning challenge");
            }

            // Verify preimage matches payment hash
            String computedHash = sha256Hex(hexToBytes(preimage));
            if (!computedHash.equalsIgnoreCase(challenge.getPaymentHash())) {
                incrementAttemptCount(challenge, requestIp, "invalid_preimage");
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.INVALID_PREIMAGE,
                        "Preimage does not match payment hash");
            }

            claimChallenge(challenge, challengeId);

            // Complete recovery
            return completeRecovery(challenge, requestIp);
        });
    }

    @Override
    public CompletableFuture<TokenRecoveryResponse> verifySignature(
            String challengeId, String signature, String requestIp) {
        return CompletableFuture.supplyAsync(() -> {
            LOGGER.info("signature_verify challenge_id={}", challengeId);

            // Find and validate challenge
            RecoveryChallenge challenge = findAndValidateChallenge(challengeId);

            if (!"signature".equals(challenge.getMethod())) {
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.INTERNAL_ERROR,
                        "Expected signature challenge");
            }

            // Verify Schnorr signature (BIP-340)
            boolean valid = verifySchnorrSignature(
                    challenge.getChallengeMessage(),
                    signature,
                    challenge.getPubkeyHex()
            );

            if (!valid) {
                incrementAttemptCount(challenge, requestIp, "invalid_signature");
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.INVALID_SIGNATURE,
                        "Signature verification failed");
            }

            claimChallenge(challenge, challengeId);

            // Complete recovery
            return completeRecovery(challenge, requestIp);
        });
    }

    /**
     * Parses and validates a NIP-05 identifier.
     *
     * @param nip05 the NIP-05 identifier
     * @return array with [username, domain]
     * @throws TokenRecoveryException if format is invalid
     */
    private String[] parseNip05(String nip05) {
        // A malformed identifier is reported with the NIP05_NOT_FOUND code, the same code as an
        // unknown one.
        if (nip05 == null || !nip05.contains("@")) {
            throw new TokenRecoveryException(
                    TokenRecoveryException.ErrorCode.NIP05_NOT_FOUND,
                    "Invalid NIP-05 format: " + nip05);
        }
        String[] parts = nip05.split("@", 2);
        if (parts.length != 2) {
            throw new TokenRecoveryException(
                    TokenRecoveryException.ErrorCode.NIP05_NOT_FOUND,
                    "Invalid NIP-05 format: " + nip05);
        }
        return parts;
    }

    /**
     * Finds and validates a challenge for verification.
     *
     * @param challengeId the challenge ID
     * @return the validated challenge
     * @throws TokenRecoveryException if challenge is invalid
     */
    private RecoveryChallenge findAndValidateChallenge(String challengeId) {
        RecoveryChallenge challenge = challengeRepository.findByChallengeId(challengeId)
                .orElseThrow(() -> new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.CHALLENGE_NOT_FOUND,
                        "Challenge not found: " + challengeId));

        // Only "pending" and "paid" may proceed; "verified", "expired" and any other status are
        // refused. The checks run in a fixed order: status, then expiry, then the attempt cap.
        if (!"pending".equals(challenge.getStatus()) && !"paid".equals(challenge.getStatus())) {
            throw new TokenRecoveryException(
                    TokenRecoveryException.ErrorCode.CHALLENGE_ALREADY_USED,
                    "This challenge has already been used");
        }

        // An expired challenge is persisted as "expired" before throwing. Later calls with the
        // same id therefore fail the status check above with CHALLENGE_ALREADY_USED, not
        // CHALLENGE_EXPIRED.
        if (Instant.now().isAfter(challenge.getExpiresAt())) {
            challenge.setStatus("expired");
            challengeRepository.update(challenge);
            throw new TokenRecoveryException(
                    TokenRecoveryException.ErrorCode.CHALLENGE_EXPIRED,
                    "This challenge has expired");
        }

        // The cap is checked before verification. Five failed tries are recorded, and any request
        // after that is refused without checking a signature.
        if (challenge.getAttemptCount() >= MAX_VERIFICATION_ATTEMPTS) {
            throw new TokenRecoveryException(
                    TokenRecoveryException.ErrorCode.TOO_MANY_ATTEMPTS,
                    "Too many failed attempts. Please request a new challenge.");
        }

        return challenge;
    }

    /**
     * Re-reads the challenge under a lock and marks it verified, so only one request consumes it.
     */
    private void claimChallenge(RecoveryChallenge challenge, String challengeId) {
        synchronized (verificationLock) {
            findAndValidateChallenge(challengeId);
            challenge.setStatus("verified");
            challenge.setVerifiedAt(Instant.now());
            challengeRepository.update(challenge);
        }
    }

    /**
     * Increments the attempt count on a challenge and logs the failure.
     *
     * @param challenge  the challenge
     * @param requestIp  the requesting IP
     * @param reason     the failure reason
     */
    private void incrementAttemptCount(RecoveryChallenge challenge, String requestIp, String reason) {
        // The count is incremented on the loaded object and written back. The cap check in
        // findAndValidateChallenge reads the stored value.
        challenge.setAttemptCount(challenge.getAttemptCount() + 1);
        challenge.setLastAttemptAt(Instant.now());
        challengeRepository.update(challenge);

        auditLog(challenge.getId(), challenge.getNip05(), "verification_failed", requestIp,
                "{\"reason\":\"" + reason + "\"}");
    }

    /**
     * Completes the recovery process: revoke all aliases for the NIP-05, then issue a new one.
     *
     * @param challenge  the verified challenge
     * @param requestIp  the requesting IP
     * @return the recovery response with the new alias
     */
    private TokenRecoveryResponse completeRecovery(RecoveryChallenge challenge, String requestIp) {
        // Mark challenge as verified
        challenge.setStatus("verified");
        challenge.setVerifiedAt(Instant.now());
        challengeRepository.update(challenge);

        auditLog(challenge.getId(), challenge.getNip05(), "verified", requestIp, null);

        // Extract key name from NIP-05 (username part before @)
        String[] parts = parseNip05(challenge.getNip05());
        String keyName = parts[0];

        // STEP 1: Revoke all existing aliases for this key name
        RevokeAccessTokenUseCase.BulkRevokeResult revokeResult;
        try {
            // Revocation runs before creation, so the new alias cannot be caught by the bulk
            // revoke. Revocation is keyed by the part before "@" alone; the domain plays no part.
            revokeResult = revokeTokenUseCase.revokeAllForKey(keyName).join();
            LOGGER.info("token_recovery_revoked nip05={} attempted={} revoked={}",
                    challenge.getNip05(), revokeResult.attempted(), revokeResult.revoked());
        } catch (Exception e) {
            LOGGER.error("token_recovery_revoke_failed nip05={} error_type={}",
                    challenge.getNip05(), e.getClass().getSimpleName(), e);
            throw new TokenRecoveryException(
                    TokenRecoveryException.ErrorCode.INTERNAL_ERROR,
                    "Failed to revoke existing tokens", e);
        }

        // STEP 2: Create a new alias for the recovered key
        AccessToken newToken;
        try {
            CreateAccessTokenUseCase.CreateTokenRequest request = new CreateAccessTokenUseCase.CreateTokenRequest(
                    keyName,  // Use same key name as the recovered identity
                    RECOVERY_CLIENT_NAME,
                    null,
                    RECOVERY_TOKEN_LIFETIME
            );

            newToken = createTokenUseCase.execute(request).join();

            LOGGER.info("token_recovery_issued nip05={} token_id={}", challenge.getNip05(), newToken.getId());
        } catch (Exception e) {
            LOGGER.error("token_recovery_create_failed nip05={} error_type={}",
                    challenge.getNip05(), e.getClass().getSimpleName(), e);
            throw new TokenRecoveryException(
                    TokenRecoveryException.ErrorCode.INTERNAL_ERROR,
                    "Failed to create new access token", e);
        }

        // STEP 3: Audit the completion with details
        auditLog(challenge.getId(), challenge.getNip05(), "token_issued", requestIp,
                "{\"method\":\"" + challenge.getMethod() + "\",\"revoked\":" + revokeResult.revoked()
                        + ",\"token_id\":\"" + newToken.getId() + "\"}");

        LOGGER.info("token_recovery_complete nip05={} method={} revoked={}",
                challenge.getNip05(), challenge.getMethod(), revokeResult.revoked());

        // STEP 4: Return the new bunker URI
        String bunkerUri = newToken.getConnectionString()
                .orElse("bunker://" + challenge.getPubkeyHex() + "?secret=" + newToken.getToken());
        String bunkerRelay = newToken.getRelay().orElse(null);
        // When no bunker npub is set, the response carries the user's hex pubkey instead.
        String bunkerPubkey = newToken.getBunkerNpub().orElse(challenge.getPubkeyHex());

        // A token with no expiry reports now plus 90 days, which matches the lifetime requested at
        // creation.
        return TokenRecoveryResponse.of(
                challenge.getNip05(),
                newToken.getToken(),
                bunkerUri,
                bunkerPubkey,
                bunkerRelay,
                newToken.getExpiresAt().orElse(Instant.now().plus(RECOVERY_TOKEN_LIFETIME)),
                revokeResult.revoked()
        );
    }

    /**
     * Verifies a BIP-340 Schnorr signature using nostr-java-crypto.
     *
     * <p>Nostr uses BIP-340 Schnorr signatures on secp256k1. The signature
     * signs the SHA-256 hash of the message, not the message itself.</p>
     *
     * <p>Verification steps:</p>
     * <ol>
     *   <li>Parse hex-encoded signature and pubkey to bytes</li>
     *   <li>Check the signature is 64 bytes and the pubkey 32 bytes x-only</li>
     *   <li>Compute SHA-256 hash of the message bytes</li>
     *   <li>Verify signature using {@link Schnorr#verify(byte[], byte[], byte[])}</li>
     * </ol>
     *
     * @param message     the original challenge message that was signed
     * @param signature   the hex-encoded 64-byte Schnorr signature
     * @param pubkeyHex   the hex-encoded 32-byte x-only public key
     * @return true if the signature is valid, false otherwise
     */
    private boolean verifySchnorrSignature(String message, String signature, String pubkeyHex) {
        try {
            // Step 1: Parse hex-encoded signature and pubkey to bytes
            byte[] sigBytes = HexFormat.of().parseHex(signature);
            byte[] pubkeyBytes = HexFormat.of().parseHex(pubkeyHex);

            // Step 2: Check lengths (signature 64 bytes, x-only pubkey 32 bytes)
            if (sigBytes.length != 64) {
                LOGGER.warn("signature_verify_failed reason=invalid_sig_length expected=64 actual={}", sigBytes.length);
                return false;
            }
            if (pubkeyBytes.length != 32) {
                LOGGER.warn("signature_verify_failed reason=invalid_pubkey_length expected=32 actual={}", pubkeyBytes.length);
                return false;
            }

            // Step 3: Compute SHA-256 hash of the message bytes
            // BIP-340 Schnorr: sig = schnorr_sign(sha256(message))
            byte[] messageHash = sha256(message.getBytes(StandardCharsets.UTF_8));

            // Step 4: Verify Schnorr signature using nostr-java-crypto
            boolean valid = Schnorr.verify(messageHash, pubkeyBytes, sigBytes);

            if (!valid) {
                LOGGER.warn("signature_verify_failed reason=invalid_signature pubkey={} message={}",
                        truncate(pubkeyHex), message);
                return false;
            }

            LOGGER.info("signature_verify_success pubkey={}", truncate(pubkeyHex));
            return true;

        } catch (Exception e) {
            LOGGER.error("signature_verify_error message={} error={}", message, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Generates a cryptographically secure challenge ID.
     *
     * @return a 32-character hex string
     */
    private String generateChallengeId() {
        // 16 random bytes become 32 lowercase hex characters, giving 128 bits of randomness.
        byte[] bytes = new byte[16];
        secureRandom.nextBytes(bytes);
        return bytesToHex(bytes);
    }

    /**
     * Logs an audit entry.
     */
    private void auditLog(UUID challengeId, String nip05, String eventType,
                         String requestIp, String details) {
        // challengeId is null for events that happen before any challenge exists, such as an
        // unknown identifier or rate limiting. details is a JSON string or null.
        challengeRepository.recordAuditLog(RecoveryChallengeRepository.RecoveryAuditEntry.of(
                challengeId, nip05, eventType, requestIp, details));
    }

    // ---- Hash/crypto helper methods ----

    private static String sha256Hex(byte[] data) {
        return bytesToHex(sha256(data));
    }

    private static byte[] sha256(byte[] data) {
        return DigestPool.sha256(data);
    }

    private static byte[] hexToBytes(String hex) {
        return HEX.parseHex(hex);
    }

    private static String bytesToHex(byte[] bytes) {
        return HEX.formatHex(bytes);
    }

    private static String truncate(String value) {
        // Values of up to 16 characters are returned unchanged. A 64-character pubkey becomes its
        // first 8 characters, "...", and its last 8, which is 19 characters.
        if (value == null || value.length() <= 16) {
            return value;
        }
        return value.substring(0, 8) + "..." + value.substring(value.length() - 8);
    }
}
