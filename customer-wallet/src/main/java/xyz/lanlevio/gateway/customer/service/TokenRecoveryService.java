/*
 * Runs account recovery for a NIP-05 identifier in two steps: the caller learns which methods are
 * offered and requests a challenge, then submits proof against that challenge's id. Each public
 * method does its work inside CompletableFuture.supplyAsync, resolves the identifier to a public
 * key through Nip05Port, and stores challenges and audit entries through the shared
 * RecoveryChallengeRepository. Verification loads the stored challenge, checks its status, expiry
 * and failed-attempt count, then checks the proof: a BIP-340 Schnorr signature over the SHA-256 of
 * the issued message, or a preimage that hashes to the stored payment hash. A passing proof claims
 * the challenge under a lock before the response is built, a failing one raises the attempt count,
 * and refusals are raised as TokenRecoveryException.
 */
package xyz.lanlevio.gateway.customer.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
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
import xyz.lanlevio.gateway.customer.persistence.RecoveryChallenge;
import xyz.lanlevio.gateway.customer.persistence.RecoveryChallengeRepository;
import xyz.lanlevio.gateway.security.crypto.DigestPool;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.domain.Nip05Record;

/**
 * Service implementation for token recovery.
 * Handles NIP-05 lookup, challenge creation, and recovery verification.
 */
public class TokenRecoveryService implements TokenRecoveryPort {

    /**
     * Shared formatter that writes lowercase hex with no delimiters; it is immutable, so static
     * use from every thread needs no guarding.
     */
    private static final HexFormat HEX = HexFormat.of();

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenRecoveryService.class);

    /**
     * Maximum time challenge is valid (15 minutes).
     */
    private static final int CHALLENGE_EXPIRY_MINUTES = 15;

    /**
     * Lightning payment amount for recovery (100 sats).
     */
    private static final int LIGHTNING_AMOUNT_SATS = 100;

    /**
     * Rate limit: 5 recovery attempts per hour per NIP-05.
     */
    private static final int MAX_ATTEMPTS_PER_HOUR = 5;

    /**
     * Maximum failed verification attempts before challenge invalidation.
     */
    private static final int MAX_VERIFICATION_ATTEMPTS = 5;

    private final Nip05Port nip05Port;
    private final RecoveryChallengeRepository challengeRepository;
    /**
     * Used only to draw the random bytes behind challenge ids.
     */
    private final SecureRandom secureRandom;
    /**
     * Monitor held by claimChallenge so that one claim's re-check and status write cannot
     * interleave with another claim made through this instance.
     */
    private final Object verificationLock = new Object();

    /**
     * Constructs the token recovery service.
     *
     * @param nip05Port NIP-05 lookup port
     * @param challengeRepository repository for recovery challenges
     */
    public TokenRecoveryService(Nip05Port nip05Port, RecoveryChallengeRepository challengeRepository) {
        // Both collaborators are checked at construction, so a missing dependency fails here
        // instead of inside a later async task.
        this.nip05Port = Objects.requireNonNull(nip05Port, "Nip05Port cannot be null");
        this.challengeRepository = Objects.requireNonNull(challengeRepository, "ChallengeRepository cannot be null");
        this.secureRandom = new SecureRandom();

        LOGGER.info("token_recovery_service initialized");
    }

    @Override
    public CompletableFuture<RecoveryInitResponse> initiateRecovery(String nip05, String requestIp) {
        // supplyAsync without an executor runs the lambda on the common ForkJoinPool; any
        // exception thrown inside completes the returned future exceptionally instead of reaching
        // the caller directly.
        return CompletableFuture.supplyAsync(() -> {
            LOGGER.info("token_recovery_initiated nip05={}", nip05);

            // Parse and validate NIP-05 format
            String[] parts = parseNip05(nip05);
            String username = parts[0];
            String domain = parts[1];

            // Look up NIP-05 via the library
            Optional<Nip05Record> recordOpt = nip05Port.findByNip05(nip05).join();

            // join blocks the pool thread until the lookup finishes. An unknown identifier is
            // audited with a null challenge id, since no challenge exists yet.
            if (recordOpt.isEmpty()) {
                auditLog(null, nip05, "nip05_not_found", requestIp, null);
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.NIP05_NOT_FOUND,
                        "NIP-05 identifier not found: " + nip05);
            }

            Nip05Record record = recordOpt.get();
            // This hex key is what a later signature challenge stores and verifies against.
            String pubkeyHex = record.getPublicKey().toHex();

            // Check rate limiting
            long recentAttempts = challengeRepository.countRecentAttempts(
                    nip05, Instant.now().minus(1, ChronoUnit.HOURS));
            // Counts what the repository records for this identifier over the last hour; with a
            // limit of 5, a sixth request inside that hour is refused and audited as rate_limited.
            if (recentAttempts >= MAX_ATTEMPTS_PER_HOUR) {
                auditLog(null, nip05, "rate_limited", requestIp, null);
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.RATE_LIMITED,
                        "Too many recovery attempts. Please try again in an hour.");
            }

            // Lightning recovery not yet supported — only signature is available
            List<RecoveryMethod> availableMethods = new ArrayList<>();
            // Only the signature method is offered, so clients are steered to
            // createSignatureChallenge.
            availableMethods.add(RecoveryMethod.signature());

            // The details field is a small JSON string; with one method it reads {"methods":1}.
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

            // Parse and validate NIP-05 format
            String[] parts = parseNip05(nip05);

            // Look up NIP-05
            Optional<Nip05Record> recordOpt = nip05Port.findByNip05(nip05).join();

            // The identifier is resolved first, so an unknown one is reported as NIP05_NOT_FOUND
            // before the NO_LIGHTNING_ADDRESS refusal below; this path writes no audit entry.
            if (recordOpt.isEmpty()) {
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.NIP05_NOT_FOUND,
                        "NIP-05 identifier not found: " + nip05);
            }

            Nip05Record record = recordOpt.get();
            String pubkeyHex = record.getPublicKey().toHex();

            // Lightning recovery is not yet implemented
            throw new TokenRecoveryException(
                    TokenRecoveryException.ErrorCode.NO_LIGHTNING_ADDRESS,
                    "Lightning recovery is not yet implemented");
        });
    }

    @Override
    public CompletableFuture<SignatureChallengeResponse> createSignatureChallenge(String nip05, String requestIp) {
        return CompletableFuture.supplyAsync(() -> {
            LOGGER.info("signature_challenge_create nip05={}", nip05);

            // Parse and validate NIP-05 format
            String[] parts = parseNip05(nip05);

            // Look up NIP-05
            Optional<Nip05Record> recordOpt = nip05Port.findByNip05(nip05).join();

            if (recordOpt.isEmpty()) {
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.NIP05_NOT_FOUND,
                        "NIP-05 identifier not found: " + nip05);
            }

            Nip05Record record = recordOpt.get();
            // The key is copied into the challenge so verification later needs no second NIP-05
            // lookup.
            String pubkeyHex = record.getPublicKey().toHex();

            // Create signature challenge
            String challengeId = generateChallengeId();
            long timestamp = Instant.now().getEpochSecond();
            // The message to be signed is the fixed prefix, the 32-hex-character challenge id and
            // the epoch seconds, joined by colons; the client must sign exactly this string.
            String message = String.format("imani-recovery:%s:%d", challengeId, timestamp);

            // Expiry is 15 minutes from a fresh Instant.now(), so it can sit a moment after the
            // timestamp embedded in the message.
            Instant expiresAt = Instant.now().plus(CHALLENGE_EXPIRY_MINUTES, ChronoUnit.MINUTES);

            RecoveryChallenge challenge = RecoveryChallenge.signature(
                    nip05,
                    pubkeyHex,
                    challengeId,
                    message,
                    expiresAt,
                    requestIp
            );

            // The challenge is saved before the audit entry, which references challenge.getId().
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

            // A challenge id issued for one method cannot be spent on the other verify endpoint.
            if (!"lightning".equals(challenge.getMethod())) {
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.INTERNAL_ERROR,
                        "Expected lightning challenge");
            }

            // Verify preimage matches payment hash
            String computedHash = sha256Hex(hexToBytes(preimage));
            // The preimage hex is decoded, hashed with SHA-256 and re-encoded as hex before
            // comparison. Text that is not valid hex makes HexFormat throw before this check, so
            // the future fails with that exception and no attempt is counted.
            if (!constantTimeHexEquals(computedHash, challenge.getPaymentHash())) {
                incrementAttemptCount(challenge, requestIp, "invalid_preimage");
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.INVALID_PREIMAGE,
                        "Preimage does not match payment hash");
            }

            // Re-validates under the lock; of two concurrent requests with a correct proof, the
            // second finds the stored status already verified and gets CHALLENGE_ALREADY_USED.
            claimChallenge(challenge, challengeId);

            // Payment verified - proceed with recovery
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

            // Same guard as the lightning path: a lightning challenge id is refused here.
            if (!"signature".equals(challenge.getMethod())) {
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.INTERNAL_ERROR,
                        "Expected signature challenge");
            }

            // Verify signature
            boolean valid = verifySchnorrSignature(
                    challenge.getChallengeMessage(),
                    signature,
                    challenge.getPubkeyHex()
            );

            // verifySchnorrSignature returns false for malformed hex or wrong lengths too, so a
            // garbled signature also counts toward the five-attempt limit.
            if (!valid) {
                incrementAttemptCount(challenge, requestIp, "invalid_signature");
                throw new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.INVALID_SIGNATURE,
                        "Signature verification failed");
            }

            claimChallenge(challenge, challengeId);

            // Signature verified - proceed with recovery
            return completeRecovery(challenge, requestIp);
        });
    }

    private String[] parseNip05(String nip05) {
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
     * Checks run in a fixed order: existence, then status, then expiry, then attempt count, so an
     * already used challenge is reported as used even once it is past its expiry.
     */
    private RecoveryChallenge findAndValidateChallenge(String challengeId) {
        RecoveryChallenge challenge = challengeRepository.findByChallengeId(challengeId)
                .orElseThrow(() -> new TokenRecoveryException(
                        TokenRecoveryException.ErrorCode.CHALLENGE_NOT_FOUND,
                        "Challenge not found: " + challengeId));

        // Check status
        if (!"pending".equals(challenge.getStatus())
                && !"paid".equals(challenge.getStatus())) {
            // Only pending and paid challenges may be verified; verified or expired ones stop
            // here.
            throw new TokenRecoveryException(
                    TokenRecoveryException.ErrorCode.CHALLENGE_ALREADY_USED,
                    "This challenge has already been used");
        }

        // Check expiry
        if (Instant.now().isAfter(challenge.getExpiresAt())) {
            // Persisting the expired status means later calls with this id fail at the status
            // check with CHALLENGE_ALREADY_USED instead of CHALLENGE_EXPIRED.
            challenge.setStatus("expired");
            challengeRepository.update(challenge);
            throw new TokenRecoveryException(
                    TokenRecoveryException.ErrorCode.CHALLENGE_EXPIRED,
                    "This challenge has expired");
        }

        // Check attempt count
        if (challenge.getAttemptCount() >= MAX_VERIFICATION_ATTEMPTS) {
            // Counted failures block further tries: a challenge at 4 failures that receives a
            // wrong proof moves to 5, and the next request is refused here before any proof is
            // checked.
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
            // The result is discarded; the call only re-reads the stored challenge and throws if
            // another request has meanwhile moved it out of pending or paid.
            findAndValidateChallenge(challengeId);
            challenge.setStatus("verified");
            challenge.setVerifiedAt(Instant.now());
            challengeRepository.update(challenge);
        }
    }

    private void incrementAttemptCount(RecoveryChallenge challenge, String requestIp, String reason) {
        // Read-modify-write on the object loaded by this request, followed by an audit entry whose
        // details look like {"reason":"invalid_signature"}.
        challenge.setAttemptCount(challenge.getAttemptCount() + 1);
        challenge.setLastAttemptAt(Instant.now());
        challengeRepository.update(challenge);
        auditLog(challenge.getId(), challenge.getNip05(), "verification_failed", requestIp,
                "{\"reason\":\"" + reason + "\"}");
    }

    /**
     * Stamps the challenge verified again with a new verifiedAt, persists it, then writes the
     * verified and token_issued audit entries before building the response.
     */
    private TokenRecoveryResponse completeRecovery(RecoveryChallenge challenge, String requestIp) {
        // Mark as verified
        challenge.setStatus("verified");
        challenge.setVerifiedAt(Instant.now());
        challengeRepository.update(challenge);
        auditLog(challenge.getId(), challenge.getNip05(), "verified", requestIp, null);

        LOGGER.info("token_recovery_complete nip05={} method={}",
                challenge.getNip05(), challenge.getMethod());

        // Token creation is not wired in yet; a placeholder response is returned
        auditLog(challenge.getId(), challenge.getNip05(), "token_issued", requestIp,
                "{\"method\":\"" + challenge.getMethod() + "\"}");

        return TokenRecoveryResponse.of(
                challenge.getNip05(),
                "pending_bunker_integration",
                "bunker://pending",
                challenge.getPubkeyHex(),
                "wss://bunker.gateway.example",
                Instant.now().plus(90, ChronoUnit.DAYS),
                0  // Placeholder
        );
    }

    /**
     * Any thrown exception, such as non-hex input, is caught and turned into false, so callers
     * only ever see a boolean.
     */
    private boolean verifySchnorrSignature(String message, String signatureHex, String pubkeyHex) {
        try {
            byte[] sigBytes = HexFormat.of().parseHex(signatureHex);
            byte[] pubkeyBytes = HexFormat.of().parseHex(pubkeyHex);

            // A BIP-340 signature is 64 bytes, 128 hex characters.
            if (sigBytes.length != 64) {
                LOGGER.warn("signature_verify_failed reason=invalid_sig_length expected=64 actual={}",
                        sigBytes.length);
                return false;
            }

            // BIP-340 keys are 32-byte x-only keys, 64 hex characters.
            if (pubkeyBytes.length != 32) {
                LOGGER.warn("signature_verify_failed reason=invalid_pubkey_length expected=32 actual={}",
                        pubkeyBytes.length);
                return false;
            }

            // Hash the message with SHA-256
            byte[] messageHash = sha256(message.getBytes(StandardCharsets.UTF_8));

            // Verify BIP-340 Schnorr signature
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

    private String generateChallengeId() {
        // 16 random bytes encode to a 32-character lowercase hex id.
        byte[] bytes = new byte[16];
        secureRandom.nextBytes(bytes);
        return bytesToHex(bytes);
    }

    /**
     * Audit entries are stored through the same repository as challenges; challengeId is null for
     * events that happen before any challenge exists.
     */
    private void auditLog(UUID challengeId, String nip05, String eventType, String requestIp, String details) {
        challengeRepository.recordAuditLog(
                RecoveryChallengeRepository.RecoveryAuditEntry.of(challengeId, nip05, eventType, requestIp, details));
    }

    private static String sha256Hex(byte[] data) {
        return bytesToHex(sha256(data));
    }

    private static byte[] sha256(byte[] data) {
        // Delegates hashing to DigestPool; both the preimage check and the signature message hash
        // go through here.
        return DigestPool.sha256(data);
    }

    private static byte[] hexToBytes(String hex) {
        return HEX.parseHex(hex);
    }

    private static String bytesToHex(byte[] bytes) {
        return HEX.formatHex(bytes);
    }

    /**
     * Values of 16 characters or fewer are returned unchanged; a 64-character key is logged as its
     * first 8 characters, "..." and its last 8, 19 characters in all.
     */
    private static String truncate(String value) {
        if (value == null || value.length() <= 16) {
            return value;
        }
        return value.substring(0, 8) + "..." + value.substring(value.length() - 8);
    }

    /**
     * Two nulls compare equal and one null never matches. Both sides are lowercased so "AB"
     * matches "ab", and MessageDigest.isEqual compares every byte without stopping at the first
     * mismatch.
     */
    private static boolean constantTimeHexEquals(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length() != b.length()) {
            return false;
        }
        return MessageDigest.isEqual(
                a.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII),
                b.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII)
        );
    }
}
