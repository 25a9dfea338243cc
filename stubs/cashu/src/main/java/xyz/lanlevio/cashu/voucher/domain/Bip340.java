// Stand-in for the Cashu library (xyz.lanlevio.cashu.voucher.domain): see the README's stubs section.
package xyz.lanlevio.cashu.voucher.domain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import nostr.crypto.schnorr.Schnorr;

import org.bouncycastle.util.encoders.Hex;

/** BIP-340 signing of voucher messages; keys as hex (public: 32-byte x-only or 33-byte compressed). */
final class Bip340 {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Bip340() {
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sign(byte[] message, String privateKeyHex) {
        byte[] aux = new byte[32];
        RANDOM.nextBytes(aux);
        try {
            return Schnorr.sign(message, Hex.decode(privateKeyHex), aux);
        } catch (Exception e) {
            throw new IllegalArgumentException("signing failed: " + e.getMessage(), e);
        }
    }

    /** False for a wrong signature and for malformed keys or signatures. */
    static boolean verify(byte[] message, String publicKeyHex, String signatureHex) {
        try {
            byte[] key = Hex.decode(publicKeyHex);
            byte[] xOnly = key.length == 33 ? java.util.Arrays.copyOfRange(key, 1, 33) : key;
            return Schnorr.verify(message, xOnly, Hex.decode(signatureHex));
        } catch (Exception e) {
            return false;
        }
    }
}
