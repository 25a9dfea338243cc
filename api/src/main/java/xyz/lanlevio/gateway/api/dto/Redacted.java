package xyz.lanlevio.gateway.api.dto;

/**
 * Redacted string formatting for sensitive values (secrets, keys, tokens, seeds).
 *
 * Rules:
 * - null -> "null"
 * - length < LENGTH_DISCLOSURE_FLOOR -> "***" (no length disclosure for short values)
 * - length >= LENGTH_DISCLOSURE_FLOOR -> "***(len=N)"
 */
public final class Redacted {

    /** Minimum length at which length disclosure is allowed. Values shorter than this are completely masked. */
    private static final int LENGTH_DISCLOSURE_FLOOR = 12;

    private Redacted() {
        // utility
    }

    public static String mask(String secret) {
        if (secret == null) return "null";
        // With a floor of 12, an 11-char value gives "***" and a 12-char value gives
        // "***(len=12)".
        if (secret.length() < LENGTH_DISCLOSURE_FLOOR) {
            return "***";
        }
        return "***(len=" + secret.length() + ")";
    }

    public static String mask(byte[] secret) {
        if (secret == null) return "null";
        // Byte arrays are measured in bytes, not in the chars of any encoded form.
        return secret.length < LENGTH_DISCLOSURE_FLOOR ? "***" : "***(len=" + secret.length + ")";
    }
}
