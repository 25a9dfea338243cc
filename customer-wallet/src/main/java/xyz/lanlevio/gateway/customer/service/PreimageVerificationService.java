package xyz.lanlevio.gateway.customer.service;

import java.util.HexFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.customer.util.Bolt11Utils;
import xyz.lanlevio.gateway.security.crypto.DigestPool;

/**
 * Service for verifying Lightning payment preimages.
 *
 * <p>Verifies that a preimage hashes to the expected payment hash
 * extracted from a BOLT11 invoice.</p>
 */
@Service
public class PreimageVerificationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreimageVerificationService.class);
    /**
     * HexFormat.of() formats in lowercase and parses either case.
     */
    private static final HexFormat HEX = HexFormat.of();

    /**
     * Enable development mode to skip Lightning preimage verification.
     */
    @Value("${gateway.dev-mode:false}")
    private boolean devMode;

    /**
     * Verifies a Lightning payment preimage against a BOLT11 invoice.
     * A valid preimage MUST hash to the payment_hash in the BOLT11 invoice.
     *
     * <p>In development mode (gateway.dev-mode=true), verification is skipped.</p>
     *
     * @param bolt11 the BOLT11 invoice containing the expected payment hash
     * @param preimageHex the hex-encoded preimage to verify
     * @return true if the preimage is valid for the invoice, false otherwise
     */
    public boolean verifyPreimage(String bolt11, String preimageHex) {
        if (bolt11 == null || bolt11.isBlank()) {
            LOGGER.warn("preimage_verification_failed reason=empty_bolt11");
            return false;
        }

        // Exactly 64 hex characters, meaning a 32-byte preimage. This also guarantees an even
        // length, so hexDecode cannot fail on it.
        if (preimageHex == null || !preimageHex.matches("^[a-fA-F0-9]{64}$")) {
            LOGGER.warn("preimage_verification_failed reason=invalid_preimage_format");
            return false;
        }

        // Development mode: skip actual verification
        if (devMode) {
            // Format checks run before this branch, so dev mode still rejects a blank invoice or a
            // malformed preimage. Only the hash comparison is skipped.
            LOGGER.warn("preimage_verification_dev_mode preimage={} (SKIPPING VERIFICATION)",
                    truncateHash(preimageHex));
            return true;
        }

        try {
            // Extract payment_hash from BOLT11 invoice
            String expectedPaymentHash = Bolt11Utils.extractPaymentHash(bolt11);
            // A null from the invoice parser is a plain rejection. Any exception it throws is also
            // turned into false by the catch below.
            if (expectedPaymentHash == null) {
                LOGGER.warn("preimage_verification_failed reason=could_not_extract_payment_hash");
                return false;
            }

            // Compute SHA256(preimage)
            byte[] preimageBytes = hexDecode(preimageHex);
            byte[] computedHash = sha256(preimageBytes);
            // The computed hex is lowercase. The comparison ignores case so an uppercase expected
            // hash still matches.
            String computedHashHex = hexEncode(computedHash);

            // Compare computed hash with payment_hash
            boolean valid = expectedPaymentHash.equalsIgnoreCase(computedHashHex);

            if (valid) {
                LOGGER.info("preimage_verification_success payment_hash={}",
                        truncateHash(expectedPaymentHash));
            } else {
                LOGGER.warn("preimage_verification_failed reason=hash_mismatch expected={} computed={}",
                        truncateHash(expectedPaymentHash), truncateHash(computedHashHex));
            }

            return valid;

        } catch (Exception e) {
            // Any failure in parsing or hashing returns false, so callers never see an exception
            // from this method.
            LOGGER.error("preimage_verification_error error={}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Extracts the payment hash from a BOLT11 invoice.
     *
     * @param bolt11 the BOLT11 invoice string
     * @return the payment hash as hex string, or null if extraction fails
     */
    public String extractPaymentHash(String bolt11) {
        return Bolt11Utils.extractPaymentHash(bolt11);
    }

    /**
     * Verifies a preimage against a known payment hash.
     * Useful when the payment hash is already extracted.
     *
     * @param expectedPaymentHashHex the expected payment hash as hex string
     * @param preimageHex the hex-encoded preimage to verify
     * @return true if the preimage hashes to the payment hash
     */
    public boolean verifyPreimageAgainstHash(String expectedPaymentHashHex, String preimageHex) {
        // No invoice is parsed on this path, so the expected hash gets the same 64-hex-character
        // check as the preimage. Without it, a malformed hash could only ever fail as a mismatch.
        if (expectedPaymentHashHex == null || !expectedPaymentHashHex.matches("^[a-fA-F0-9]{64}$")) {
            LOGGER.warn("preimage_verification_failed reason=invalid_expected_hash_format");
            return false;
        }

        if (preimageHex == null || !preimageHex.matches("^[a-fA-F0-9]{64}$")) {
            LOGGER.warn("preimage_verification_failed reason=invalid_preimage_format");
            return false;
        }

        // Development mode: skip actual verification
        if (devMode) {
            LOGGER.warn("preimage_verification_dev_mode preimage={} (SKIPPING VERIFICATION)",
                    truncateHash(preimageHex));
            return true;
        }

        try {
            // Compute SHA256(preimage)
            byte[] preimageBytes = hexDecode(preimageHex);
            byte[] computedHash = sha256(preimageBytes);
            String computedHashHex = hexEncode(computedHash);

            // Compare computed hash with payment_hash
            boolean valid = expectedPaymentHashHex.equalsIgnoreCase(computedHashHex);

            if (valid) {
                LOGGER.info("preimage_verification_success payment_hash={}",
                        truncateHash(expectedPaymentHashHex));
            } else {
                LOGGER.warn("preimage_verification_failed reason=hash_mismatch expected={} computed={}",
                        truncateHash(expectedPaymentHashHex), truncateHash(computedHashHex));
            }

            return valid;

        } catch (Exception e) {
            LOGGER.error("preimage_verification_error error={}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Computes SHA-256 hash of the input data.
     */
    private byte[] sha256(byte[] data) {
        return DigestPool.sha256(data);
    }

    /**
     * Decodes a hex string to bytes.
     */
    private byte[] hexDecode(String hex) {
        return HEX.parseHex(hex);
    }

    /**
     * Encodes bytes to a hex string.
     */
    private String hexEncode(byte[] bytes) {
        return HEX.formatHex(bytes);
    }

    /**
     * Truncates a hash for logging purposes.
     */
    private String truncateHash(String hash) {
        // A 64-character hash logs as 8 chars + "..." + 8 chars, 19 characters in all. Strings of
        // 16 or fewer characters, and null, are returned unchanged.
        if (hash != null && hash.length() > 16) {
            return hash.substring(0, 8) + "..." + hash.substring(hash.length() - 8);
        }
        return hash;
    }
}
