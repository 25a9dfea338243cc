package xyz.lanlevio.gateway.customer.util;

import java.util.Locale;

/**
 * Utilities for working with BOLT-11 Lightning invoices.
 *
 * <p>Provides methods to extract the payment hash from a BOLT-11 invoice. The payment hash (tag 'p')
 * is a 256-bit hash of the preimage revealed when the payment completes.
 *
 * <p>BOLT-11 format: lnbc&lt;hrp&gt;1&lt;data&gt;&lt;checksum&gt;
 * where data contains tagged fields in bech32 encoding.
 */
public final class Bolt11Utils {

    /**
     * The bech32 alphabet in value order: a character's index is its 5-bit value, so 'q' is 0 and
     * 'p' is 1. It contains no '1', which is why an invoice's data part never holds one.
     */
    private static final String BECH32_CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";

    private Bolt11Utils() {
        // Utility class
    }

    /**
     * Extracts the payment hash (tag 'p') from a BOLT-11 invoice string.
     *
     * <p>The payment hash is a 256-bit hash of the preimage that will be revealed when the payment
     * is completed. This method performs basic parsing of the tagged fields in the bech32-encoded
     * invoice data part.
     *
     * <p>Returns null if the payment hash cannot be parsed or doesn't follow valid BOLT-11 format.
     *
     * @param invoice the BOLT-11 invoice string (e.g., "lnbc1...")
     * @return the 256-bit payment hash as 32-byte hex string, or null if not found/parseable
     */
    public static String extractPaymentHash(String invoice) {
        // Null, empty and whitespace-only input all give null without any parsing.
        if (invoice == null || invoice.isBlank()) {
            return null;
        }

        // Any runtime failure inside, such as an out-of-range substring, becomes null through the
        // catch below.
        try {
            // BOLT-11: lnbc<amount><multiplier>1<tagged_fields><signature>
            // Lowercase and find the '1' separator
            String normalized = invoice.trim().toLowerCase(Locale.ROOT);
            // The human-readable part may itself contain '1', so the last occurrence is the
            // separator.
            int separator = normalized.lastIndexOf('1');
            // A trailing '1' leaves no data part at all.
            if (separator < 0 || separator == normalized.length() - 1) {
                return null;
            }

            // Extract data part (between '1' and checksum)
            // Checksum is last 6 characters in bech32
            String dataWithChecksum = normalized.substring(separator + 1);
            if (dataWithChecksum.length() < 7) {
                return null;
            }

            // Remove 6-char checksum
            String data = dataWithChecksum.substring(0, dataWithChecksum.length() - 6);
            // Fewer than 7 characters cannot hold the timestamp that is skipped next.
            if (data.length() < 7) {
                return null;
            }

            // Skip 7-char timestamp
            String taggedData = data.substring(7);

            // Parse tagged fields looking for tag 'p' (payment hash, value 1 in 5-bit encoding)
            return findPaymentHashTag(taggedData);

        } catch (Exception e) {
            // If parsing fails, return null (this is best-effort; some invoices may have different format)
            return null;
        }
    }

    /**
     * Finds and extracts the payment hash (tag 'p') from tagged fields.
     */
    private static String findPaymentHashTag(String taggedData) {
        int pos = 0;

        // Each field starts with one tag character and two length characters, so fewer than 3 left
        // ends the scan.
        while (pos + 3 <= taggedData.length()) {
            // Read tag and length (5 bits each)
            int tagType = BECH32_CHARSET.indexOf(taggedData.charAt(pos));
            if (tagType < 0) {
                break;
            }

            pos++;
            if (pos + 2 > taggedData.length()) {
                break;
            }

            int lenHigh = BECH32_CHARSET.indexOf(taggedData.charAt(pos));
            int lenLow = BECH32_CHARSET.indexOf(taggedData.charAt(pos + 1));
            if (lenHigh < 0 || lenLow < 0) {
                break;
            }

            // The length is two 5-bit digits, high first, counted in characters, so it ranges over
            // 0..1023. For example "p5" is 1*32 + 20 = 52, so a payment hash field starts "pp5".
            int dataLen = (lenHigh << 5) | lenLow;
            pos += 2;

            // A field claiming more characters than remain ends the scan with null rather than
            // reading past the end.
            if (pos + dataLen > taggedData.length()) {
                break;
            }

            // Tag 'p' is value 1 (payment hash); other lengths are skipped
            if (tagType == 1 && dataLen == 52) {
                // 52 5-bit groups carry the 256-bit payment hash
                String paymentHashData = taggedData.substring(pos, pos + dataLen);
                return decode5BitToHex(paymentHashData);
            }

            // Fields other than a 52-character 'p' are skipped whole by their declared length.
            pos += dataLen;
        }

        return null;
    }

    /**
     * Decodes 52 5-bit groups to a 32-byte hex string, or null if the input is not exactly 52
     * bech32 characters.
     */
    private static String decode5BitToHex(String data) {
        if (data == null || data.length() != 52) {
            return null;
        }

        // Convert to values
        int[] values = new int[52];
        for (int i = 0; i < 52; i++) {
            int idx = BECH32_CHARSET.indexOf(data.charAt(i));
            if (idx < 0) {
                return null;
            }
            values[i] = idx;
        }

        // 256 bits = 32 bytes = 52 5-bit groups (rounded)
        byte[] bytes = new byte[32];
        int bitAccumulator = 0;
        int bitCount = 0;
        int byteIdx = 0;

        // 52 groups carry 260 bits. Once 32 bytes (256 bits) are filled, the last 4 padding bits
        // are dropped.
        for (int i = 0; i < 52 && byteIdx < 32; i++) {
            // Old bits shift out of the top of the int, but only the low bitCount bits (never more
            // than 12) are read.
            bitAccumulator = (bitAccumulator << 5) | values[i];
            bitCount += 5;

            while (bitCount >= 8 && byteIdx < 32) {
                bitCount -= 8;
                bytes[byteIdx++] = (byte) ((bitAccumulator >> bitCount) & 0xFF);
            }
        }

        // Convert to hex string
        StringBuilder hex = new StringBuilder(64);
        for (byte b : bytes) {
            // The mask passes an int in 0..255, giving exactly two lowercase hex digits per byte.
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
