/*
 * Derives a key from a claim code and salt with deriveKey, then encryptWithKey seals a UTF-8
 * string under that key; callers pass deriveKey's output into encryptWithKey. The returned record
 * carries the key alongside the ciphertext and IV.
 */
package xyz.lanlevio.gateway.portal.rest.cashback;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a cashback voucher token for the holding store: the key is PBKDF2-HMAC-SHA256
 * over the claim code and a per-cashback salt (256 bits), the cipher AES-256-GCM with a
 * random 96-bit IV and a 128-bit tag. All outputs are Base64URL without padding.
 */
final class TokenEncryption {

    /**
     * Each derivation runs this many HMAC rounds; changing it changes the key derived from the
     * same code and salt.
     */
    private static final int KDF_ITERATIONS = 100_000;
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();

    private TokenEncryption() {
    }

    static byte[] deriveKey(String claimCode, byte[] salt) {
        try {
            // KEY_BITS sets the derived length to 32 bytes, the size AES-256 needs in
            // encryptWithKey.
            PBEKeySpec spec = new PBEKeySpec(claimCode.toCharArray(), salt, KDF_ITERATIONS, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("claim key derivation failed", e);
        }
    }

    static Encrypted encryptWithKey(String plaintext, byte[] key) {
        byte[] iv = new byte[IV_BYTES];
        // A fresh IV per call means the same plaintext and key give different ciphertext every
        // time; GCM must never reuse an IV under one key.
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            // Java's GCM output is the ciphertext with the 16-byte tag appended.
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // Unpadded Base64URL turns the 12-byte IV into 16 characters and the 32-byte key into
            // 43.
            return new Encrypted(B64URL.encodeToString(ciphertext), B64URL.encodeToString(iv), B64URL.encodeToString(key));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("token encryption failed", e);
        }
    }

    record Encrypted(String ciphertextBase64Url, String ivBase64Url, String keyBase64Url) {}
}
