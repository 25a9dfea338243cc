package xyz.lanlevio.gateway.core.atomic.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.core.atomic.util.Bolt11Utils;
import xyz.lanlevio.gateway.core.config.DevProfiles;
import xyz.lanlevio.gateway.security.crypto.DigestPool;

/**
 * Service for verifying Lightning preimages from BOLT11 invoices.
 * <p>
 * Verifies that the claimed preimage produces the correct payment hash
 * embedded in the BOLT11 invoice.
 * <p>
 * <b>Security Note:</b> Without preimage verification, a caller could claim
 * payment without actually paying the invoice.
 *
 * @see Bolt11Utils
 */
@Service
public class PreimageVerificationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreimageVerificationService.class);
    /**
     * HexFormat is immutable and thread-safe, so one shared instance serves all calls.
     */
    private static final HexFormat HEX = HexFormat.of();

    /**
     * Development mode flag.
     * <p>
     * When enabled together with a dev profile, preimage verification is
     * skipped (not recommended for production).
     */
    @Value("${gateway.dev-mode:false}")
    private boolean devMode;

    /**
     * Active Spring profiles for dev mode safety check.
     * <p>
     * Used to ensure dev-mode is only effective when a dev profile is active.
     *
     * @see DevProfiles
     */
    @Value("${spring.profiles.active:}")
    private String activeProfiles;

    /**
     * Checks if dev mode is effective.
     * <p>
     * Requires both gateway.dev-mode=true AND a dev profile active.
     *
     * @return true if dev mode is effective
     */
    private boolean isDevModeEffective() {
        // The dev-mode flag alone never enables the bypass. A dev profile must also be active.
        if (!devMode) {
            return false;
        }
        // An unset or blank property gives an empty array. Entries are split on commas without
        // trimming and passed to DevProfiles as they are.
        String[] profiles = activeProfiles != null && !activeProfiles.isBlank()
                ? activeProfiles.split(",")
                : new String[0];
        return DevProfiles.isDevProfileActive(profiles);
    }

    /**
     * Verifies that a preimage matches the payment hash in a BOLT11 invoice.
     * <p>
     * <b>Verification Process:</b>
     * <ol>
     * <li>Extract payment hash from BOLT11 invoice (field 'p')</li>
     * <li>Compute hash of the claimed preimage (SHA-256)</li>
     * <li>Compare computed hash with expected hash from invoice</li>
     * <li>Return true if match, false otherwise</li>
     * </ol>
     *
     * <p>
     * <b>Development Mode:</b>
     * <p>
     * With {@code gateway.dev-mode=true} and a dev profile active, verification
     * is skipped.
     * <p>
     * <b>WARNING:</b> NEVER enable dev mode in production! This completely
     * bypasses payment verification.
     *
     * @param bolt11      the BOLT11-encoded Lightning invoice
     * @param preimageHex the Lightning preimage (64 hex chars)
     * @return true if preimage correctly proves payment of the invoice
     */
    public boolean verifyPreimage(String bolt11, String preimageHex) {
        if (bolt11 == null || bolt11.isBlank()) {
            LOGGER.warn("preimage_verification_failed reason=empty_bolt11");
            return false;
        }

        // The format check runs before the dev-mode bypass, so malformed preimages are rejected
        // even in dev mode. Exactly 64 hex chars (32 bytes) are required, in either case.
        if (preimageHex == null || !preimageHex.matches("^[a-fA-F0-9]{64}$")) {
            LOGGER.warn("preimage_verification_failed reason=invalid_preimage_format");
            return false;
        }

        // SECURITY: Dev mode bypass - only effective when a dev profile is active
        if (isDevModeEffective()) {
            LOGGER.warn("preimage_verification_dev_mode preimage={} (SKIPPING VERIFICATION)",
                    truncateHash(preimageHex));
            return true;
        }

        // Every exception from parsing, decoding or hashing becomes false, so callers only ever
        // see true or false.
        try {
            // Step 1: Extract payment hash from BOLT11 invoice (field 'p')
            String expectedPaymentHash = Bolt11Utils.extractPaymentHash(bolt11);

            // A null hash means the invoice yielded no usable 'p' field. That is treated as a
            // failed proof, not an error.
            if (expectedPaymentHash == null) {
                LOGGER.warn("preimage_verification_failed reason=could_not_extract_payment_hash");
                return false;
            }

            // Step 2: Compute hash of the claimed preimage (SHA-256)
            byte[] preimageBytes = hexDecode(preimageHex);
            byte[] computedHash = sha256(preimageBytes);
            // HexFormat.of() emits lowercase. The comparison lowercases both sides anyway, so an
            // uppercase hash in the invoice still matches.
            String computedHashHex = hexEncode(computedHash);

            // Step 3: Compare computed hash with expected hash
            boolean valid = constantTimeHexEquals(expectedPaymentHash, computedHashHex);

            if (valid) {
                LOGGER.info("preimage_verification_success payment_hash={}",
                        truncateHash(expectedPaymentHash));
            } else {
                // Only truncated hashes are logged, never the preimage itself.
                LOGGER.warn("preimage_verification_failed reason=hash_mismatch "
                        + "expected={} computed={}",
                        truncateHash(expectedPaymentHash),
                        truncateHash(computedHashHex));
            }

            return valid;

        } catch (Exception e) {
            // The stack trace is kept in the log while the caller just gets false.
            LOGGER.error("preimage_verification_error error={}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Extracts the payment hash from a BOLT11 invoice.
     * <p>
     * Delegates to {@link Bolt11Utils#extractPaymentHash(String)}.
     *
     * @param bolt11 the BOLT11 invoice
     * @return the payment hash as hex string, or null if not found
     * @see Bolt11Utils#extractPaymentHash(String)
     */
    public String extractPaymentHash(String bolt11) {
        return Bolt11Utils.extractPaymentHash(bolt11);
    }

    /**
     * Verifies a preimage against an explicitly provided payment hash.
     * <p>
     * This method does not require a bolt11 invoice.
     *
     * @param expectedPaymentHashHex the expected payment hash (64 hex chars)
     * @param preimageHex            the Lightning preimage (64 hex chars)
     * @return true if preimage correctly proves the given hash
     */
    public boolean verifyPreimageAgainstHash(String expectedPaymentHashHex, String preimageHex) {
        // Both inputs are validated before the dev-mode check, in the same order as
        // verifyPreimage. The expected hash must be 64 hex chars, so a shorter value fails here
        // rather than in the comparison.
        if (expectedPaymentHashHex == null || !expectedPaymentHashHex.matches("^[a-fA-F0-9]{64}$")) {
            LOGGER.warn("preimage_verification_failed reason=invalid_expected_hash_format");
            return false;
        }
        if (preimageHex == null || !preimageHex.matches("^[a-fA-F0-9]{64}$")) {
            LOGGER.warn("preimage_verification_failed reason=invalid_preimage_format");
            return false;
        }

        if (isDevModeEffective()) {
            LOGGER.warn("preimage_verification_dev_mode preimage={} (SKIPPING VERIFICATION)",
                    truncateHash(preimageHex));
            return true;
        }

        try {
            byte[] preimageBytes = hexDecode(preimageHex);
            byte[] computedHash = sha256(preimageBytes);
            String computedHashHex = hexEncode(computedHash);

            // The comparison is case-insensitive, so a caller-supplied uppercase hash matches the
            // lowercase computed one.
            boolean valid = constantTimeHexEquals(expectedPaymentHashHex, computedHashHex);

            if (valid) {
                LOGGER.info("preimage_verification_success payment_hash={}",
                        truncateHash(expectedPaymentHashHex));
            } else {
                LOGGER.warn("preimage_verification_failed reason=hash_mismatch "
                        + "expected={} computed={}",
                        truncateHash(expectedPaymentHashHex),
                        truncateHash(computedHashHex));
            }
            return valid;
        } catch (Exception e) {
            LOGGER.error("preimage_verification_error error={}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Computes SHA-256 hash of the input data.
     * <p>
     * Delegates to DigestPool.
     *
     * @param data the input data
     * @return the SHA-256 hash
     * @see DigestPool#sha256(byte[])
     */
    private byte[] sha256(byte[] data) {
        return DigestPool.sha256(data);
    }

    /**
     * Decodes a hex string to bytes.
     *
     * @param hex the hex string
     * @return the decoded bytes
     */
    private byte[] hexDecode(String hex) {
        return HEX.parseHex(hex);
    }

    /**
     * Encodes bytes to a hex string.
     *
     * @param bytes the bytes
     * @return the hex string
     */
    private String hexEncode(byte[] bytes) {
        return HEX.formatHex(bytes);
    }

    /**
     * Truncates a hash for logging (show first 8 and last 8 chars).
     *
     * @param hash the hash
     * @return the truncated hash
     */
    private String truncateHash(String hash) {
        // Values of 16 chars or fewer are returned whole. A 64-char hash becomes 8 + 3 + 8 = 19
        // chars, e.g. "abcdef01...89abcdef".
        if (hash == null || hash.length() <= 16) {
            return hash;
        }
        return hash.substring(0, 8) + "..." + hash.substring(hash.length() - 8);
    }

    /**
     * Timing-safe equality for two hex-encoded strings (case-insensitive).
     * <p>
     * Mismatched-length values always return false.
     * {@link MessageDigest#isEqual(byte[], byte[])} performs a constant-time
     * byte comparison so the comparison duration does not leak prefix overlap.
     *
     * @param a expected hex string (case-insensitive)
     * @param b candidate hex string (case-insensitive)
     * @return true iff lengths match and the lowercase forms have identical bytes
     */
    private static boolean constantTimeHexEquals(String a, String b) {
        // Two nulls compare equal, and one null compares unequal.
        if (a == null || b == null) {
            return a == b;
        }
        // This early return reveals only whether the lengths differ, never which characters match.
        if (a.length() != b.length()) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale. Hex digits are ASCII,
        // so each char becomes exactly one byte.
        return MessageDigest.isEqual(
                a.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII),
                b.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
    }
}
