/*
 * Encrypts and authenticates pending-voucher recipes with AES-GCM under a key derived once from
 * the passphrase. fromPassphrase checks the passphrase and builds the key. seal and open then
 * share that key and one SecureRandom, and each call builds its own Cipher instance. A recipe
 * sealed for one voucher id opens only for that id, because the id is fed to the cipher as
 * authenticated data.
 */
package xyz.lanlevio.gateway.customer.persistence;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM seal for the pending-voucher recipe.
 *
 * A sealed recipe is a version byte, the nonce and the ciphertext. The voucher
 * id is bound as authenticated data so a recipe cannot be copied onto another
 * row. The key is a labelled SHA-256 digest of {@code WALLET_PASSPHRASE}.
 */
public final class RecipeSeal {

    /**
     * The length is counted in Java chars, not in bytes.
     */
    static final int MINIMUM_PASSPHRASE_LENGTH = 32;

    private static final String KEY_LABEL = "imani-gateway-customer/pending-voucher-recipe/v1";
    private static final byte VERSION = 1;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    private RecipeSeal(byte[] keyBytes) {
        this.key = new SecretKeySpec(keyBytes, "AES");
    }

    public static RecipeSeal fromPassphrase(String passphrase) {
        if (passphrase == null || passphrase.isEmpty()) {
            throw new IllegalStateException(
                    "WALLET_PASSPHRASE is not set, so pending voucher recipes cannot be sealed");
        }
        if (passphrase.length() < MINIMUM_PASSPHRASE_LENGTH) {
            throw new IllegalStateException("WALLET_PASSPHRASE is shorter than " + MINIMUM_PASSPHRASE_LENGTH
                    + " characters, too weak to seal pending voucher recipes; use a generated secret");
        }
        return new RecipeSeal(labelledDigest(passphrase));
    }

    public byte[] seal(String voucherId, byte[] recipe) {
        byte[] nonce = new byte[NONCE_BYTES];
        // Because each call draws a fresh random nonce, sealing the same recipe twice gives
        // different bytes. GCM relies on a nonce never repeating under one key.
        random.nextBytes(nonce);
        try {
            byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, voucherId, nonce).doFinal(recipe);
            // GCM appends the 16-byte tag to the ciphertext, so a 100-byte recipe seals to 1 + 12
            // + 100 + 16 = 129 bytes.
            return ByteBuffer.allocate(1 + NONCE_BYTES + ciphertext.length)
                    .put(VERSION)
                    .put(nonce)
                    .put(ciphertext)
                    .array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("could not seal pending voucher " + voucherId, e);
        }
    }

    public byte[] open(String voucherId, byte[] sealed) {
        // Null, too-short or wrong-version input is rejected before any decryption. A 13-byte
        // input passes this check with an empty ciphertext and then fails the tag check.
        if (sealed == null || sealed.length < 1 + NONCE_BYTES || sealed[0] != VERSION) {
            throw new IllegalStateException("unreadable sealed recipe for pending voucher " + voucherId);
        }
        ByteBuffer buffer = ByteBuffer.wrap(sealed, 1, sealed.length - 1);
        byte[] nonce = new byte[NONCE_BYTES];
        buffer.get(nonce);
        byte[] ciphertext = new byte[buffer.remaining()];
        buffer.get(ciphertext);
        try {
            // A changed byte, a different voucher id or a different key each fail the tag check
            // and surface as IllegalStateException.
            return cipher(Cipher.DECRYPT_MODE, voucherId, nonce).doFinal(ciphertext);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("could not open sealed recipe for pending voucher " + voucherId, e);
        }
    }

    private Cipher cipher(int mode, String voucherId, byte[] nonce) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(voucherId.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }

    private static byte[] labelledDigest(String passphrase) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(passphrase.getBytes(StandardCharsets.UTF_8));
            // The digest covers the passphrase bytes followed by the label bytes and gives 32
            // bytes, so the key is AES-256. Changing the label changes the key, and recipes sealed
            // before the change no longer open.
            return digest.digest(KEY_LABEL.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 unavailable; cannot key the recipe seal", e);
        }
    }
}
