package xyz.lanlevio.gateway.customer.wallet;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.HashToCurveSecret;
import xyz.lanlevio.cashu.common.util.SecretUtil;

/**
 * Derives a proof's Y = hash_to_curve(secret), the value the mint's checkstate endpoint
 * reports spent state against. A proof with no secret (or an empty one) is treated as the
 * empty secret string.
 */
public final class ProofY {

    private ProofY() {
    }

    /** A proof's Y wrapped as a {@link HashToCurveSecret}. */
    public static HashToCurveSecret of(byte[] secretBytes) {
        return HashToCurveSecret.fromString(hex(secretBytes));
    }

    /** Hex encoding of the proof's Y (hash_to_curve of the secret) — the mint's checkstate key. */
    public static String hex(byte[] secretBytes) {
        return SecretUtil.toYFromString(secretString(secretBytes));
    }

    /** Interpret the proof secret as hex when it is 32 bytes long, otherwise as a UTF-8 string. */
    static String secretString(byte[] secretBytes) {
        // Null and zero-length secrets both become the empty string, so they share one Y.
        if (secretBytes == null || secretBytes.length == 0) {
            return "";
        }
        // Exactly 32 bytes become 64 hex characters. Every other length is decoded as UTF-8.
        if (secretBytes.length == 32) {
            return Hex.toHexString(secretBytes);
        }
        return new String(secretBytes, StandardCharsets.UTF_8);
    }
}
