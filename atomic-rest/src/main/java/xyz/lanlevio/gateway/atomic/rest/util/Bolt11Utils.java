package xyz.lanlevio.gateway.atomic.rest.util;

import java.util.Locale;

public final class Bolt11Utils {

    private static final String BECH32_CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";

    private Bolt11Utils() {
    }

    /**
     * Extracts the payment_hash from a BOLT11 invoice.
     *
     * This is a simplified extraction that parses the invoice structure to find
     * the payment_hash field tagged with 'p' (0x01).
     *
     * @param invoice The BOLT11 invoice string
     * @return The payment_hash as a hex string (64 characters), or null if not found/parseable
     */
    public static String extractPaymentHash(String invoice) {
        if (invoice == null || invoice.isBlank()) {
            return null;
        }

        try {
            // Normalize: trim and lowercase
            String normalized = invoice.trim().toLowerCase(Locale.ROOT);

            // BOLT11 format: prefix (lnbc, lntb, etc.) + '1' + data + checksum
            // The '1' is the bech32 separator
            int separator = normalized.lastIndexOf('1');
            if (separator < 0 || separator == normalized.length() - 1) {
                return null;
            }

            // Extract the data part (after '1', before last 6 chars which are checksum)
            String dataWithChecksum = normalized.substring(separator + 1);
            if (dataWithChecksum.length() < 7) {
                return null;
            }

            // Remove 6-char checksum at the end
            String data = dataWithChecksum.substring(0, dataWithChecksum.length() - 6);

            // The first 7 chars are the timestamp (35 bits)
            // After timestamp comes tagged fields
            if (data.length() < 7) {
                return null;
            }

            // Skip the 7-char timestamp
            String taggedData = data.substring(7);

            // Now parse tagged fields looking for payment_hash (tag = 1, 'p')
            // Each tagged field: type (5 bits) + length (10 bits) + data (variable)
            return findPaymentHashTag(taggedData);

        } catch (Exception e) {
            // If parsing fails, return null
            return null;
        }
    }

    private static String findPaymentHashTag(String taggedData) {
        int pos = 0;

        while (pos + 3 <= taggedData.length()) {
            // Read tag type (5 bits)
            int tagType = BECH32_CHARSET.indexOf(taggedData.charAt(pos));
            if (tagType < 0) {
                return null; // Invalid bech32 char
            }
            pos++;

            // Read length (10 bits, 2 chars)
            if (pos + 2 > taggedData.length()) {
                return null;
            }
            int lenHigh = BECH32_CHARSET.indexOf(taggedData.charAt(pos));
            int lenLow = BECH32_CHARSET.indexOf(taggedData.charAt(pos + 1));
            if (lenHigh < 0 || lenLow < 0) {
                return null;
            }
            int dataLen = (lenHigh << 5) | lenLow;
            pos += 2;

            // Check if we have enough data
            if (pos + dataLen > taggedData.length()) {
                return null;
            }

            // Tag 1 = payment_hash ('p' in bech32)
            if (tagType == 1 && dataLen == 52) {
                // payment_hash is 32 bytes = 256 bits = 52 5-bit groups
                String paymentHashData = taggedData.substring(pos, pos + dataLen);
                return decode5BitToHex(paymentHashData);
            }

            pos += dataLen;
        }

        return null;
    }

    /**
     * Decodes a bech32 5-bit string to hex.
     * For a 32-byte payment hash, we have 52 5-bit groups (260 bits, but last 4 are padding).
     */
    private static String decode5BitToHex(String data) {
        if (data == null || data.length() != 52) {
            return null;
        }

        // Convert each 5-bit value to its index in the charset
        int[] values = new int[52];
        for (int i = 0; i < 52; i++) {
            int idx = BECH32_CHARSET.indexOf(data.charAt(i));
            if (idx < 0) {
                return null;
            }
            values[i] = idx;
        }

        // Convert 5-bit groups to bytes (8-bit)
        // 52 * 5 = 260 bits, we only need 256 bits (32 bytes)
        // The first 51 groups give us 255 bits, the last group contributes 1 bit
        byte[] bytes = new byte[32];
        int bitAccumulator = 0;
        int bitCount = 0;
        int byteIdx = 0;

        for (int i = 0; i < 52 && byteIdx < 32; i++) {
            bitAccumulator = (bitAccumulator << 5) | values[i];
            bitCount += 5;

            while (bitCount >= 8 && byteIdx < 32) {
                bitCount -= 8;
                bytes[byteIdx++] = (byte) ((bitAccumulator >> bitCount) & 0xFF);
            }
        }

        // Convert bytes to hex
        StringBuilder hex = new StringBuilder(64);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }

        return hex.toString();
    }
}
