package xyz.lanlevio.gateway.core.atomic.util;

import java.util.Locale;

/**
 * Utility helpers for inspecting BOLT-11 invoices.
 *
 * <p>Minimal implementation to extract the payment hash (32-byte SHA-256) encoded in
 * the invoice's "p" tagged field (data type 1, 52 5-bit symbols).</p>
 */
public final class Bolt11Utils {

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private Bolt11Utils() { }

    /**
     * Bech32 character set (BIP-173): same characters as BTC bech32.
     * Shared by extractPaymentHash and helper methods.
     */
    private static final String BECH32_CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";

    /**
     * Extracts the 32-byte payment hash from a BOLT-11 invoice by decoding the "p"
     * tagged field. Returns Hex (lowercase) or null if not found/parseable.
     */
    public static String extractPaymentHash(String invoice) {
        if (invoice == null || invoice.isBlank()) {
            return null;
        }
        try {
            // Normalize case; bech32 is case-insensitive
            String s = invoice.trim().toLowerCase(Locale.ROOT);

            // Find the bech32 separator '1' (the last one, as the data part cannot contain it)
            int sepIdx = s.lastIndexOf('1');
            // Null when there is no separator or nothing follows it.
            if (sepIdx < 0 || sepIdx == s.length() - 1) {
                return null;
            }
            // Data part after separator: base32 5-bit symbols + 6-symbol checksum (ignored)
            String withChecksum = s.substring(sepIdx + 1);
            // Fewer than 7 symbols leaves no data once the 6 checksum symbols are dropped.
            if (withChecksum.length() < 7) return null;
            // Drop the 6-symbol bech32 checksum
            String base32 = withChecksum.substring(0, withChecksum.length() - 6);

            if (base32.length() < 7) return null; // at least timestamp (7 symbols)

            // Skip the 7-symbol timestamp (35 bits) at the start of BOLT-11 data
            String taggedFields = base32.substring(7);

            // Malformed input never escapes as an exception; the catch below turns any failure
            // into null.
            return findPaymentHashTag(taggedFields);
        } catch (Exception e) {
            // Parsing must be best-effort; do not fail caller flow
            return null;
        }
    }

    /**
     * Internal helper: parse tagged fields and return 64-char hex of p-tag if present.
     */
    private static String findPaymentHashTag(String taggedFields) {
        int pos = 0;
        // Each tagged field is one type symbol, two length symbols, then len data symbols. The
        // loop continues only while a full three-symbol header remains.
        while (pos + 3 <= taggedFields.length()) {
            int typeIdx = BECH32_CHARSET.indexOf(taggedFields.charAt(pos++));
            if (typeIdx < 0) return null;

            if (pos + 2 > taggedFields.length()) return null;
            int lenHigh = BECH32_CHARSET.indexOf(taggedFields.charAt(pos));
            int lenLow = BECH32_CHARSET.indexOf(taggedFields.charAt(pos + 1));
            if (lenHigh < 0 || lenLow < 0) return null;
            // Length is a 10-bit count of symbols, 0 to 1023; high 1 and low 20 give (1 << 5) | 20
            // = 52.
            int len = (lenHigh << 5) | lenLow;
            pos += 2;

            // A field running past the end makes the whole result null, never a partial hash.
            if (pos + len > taggedFields.length()) return null;

            // A p field of any other length is skipped and scanning continues; the first 52-symbol
            // p field wins.
            if (typeIdx == 1 /* p tag: payment hash */ && len == 52) {
                String data = taggedFields.substring(pos, pos + len);
                return decode5BitToHex(data);
            }
            pos += len;
        }
        return null;
    }

    /**
     * Decode 5-bit base32 symbols (no padding) into 32 bytes and return as lowercase hex.
     */
    private static String decode5BitToHex(String data5) {
        if (data5 == null || data5.length() != 52) return null; // 52 symbols -> 260 bits
        // Collect 5-bit values
        int[] vals = new int[52];
        for (int i = 0; i < 52; i++) {
            int v = BECH32_CHARSET.indexOf(data5.charAt(i));
            if (v < 0) return null;
            vals[i] = v;
        }
        // Convert to 32 bytes (256 bits) by dropping the last 4 bits (padding)
        byte[] out = new byte[32];
        int value = 0;
        int bits = 0;
        int outIdx = 0;
        // 52 symbols carry 260 bits; 32 bytes use 256, so the last 4 bits are never read.
        for (int i = 0; i < 52 && outIdx < 32; i++) {
            // High bits shifted out of the int do no harm, because an extraction never reaches
            // above bit 11.
            value = (value << 5) | vals[i];
            bits += 5;
            while (bits >= 8 && outIdx < 32) {
                bits -= 8;
                out[outIdx++] = (byte) ((value >> bits) & 0xFF);
            }
        }
        StringBuilder sb = new StringBuilder(64);
        for (byte b : out) {
            // Masking to 0-255 keeps each byte at exactly two hex digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
