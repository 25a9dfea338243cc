// Stand-in for the nostr-java library (nostr.crypto.nip44): see the README's stubs section.
package nostr.crypto.nip44;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * NIP-44 version 2: ECDH on secp256k1 (x-only keys), HKDF-SHA256 keys, ChaCha20, HMAC-SHA256, padded
 * plaintext, base64 payload {@code 0x02 || nonce(32) || ciphertext || mac(32)}.
 */
public final class Nip44 {

    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    private static final byte[] SALT = "nip44-v2".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private Nip44() {
    }

    /** HKDF-extract(salt "nip44-v2", shared x coordinate of privateKey · publicKey). */
    public static byte[] conversationKey(byte[] privateKey, byte[] publicKeyX) {
        BigInteger d = new BigInteger(1, privateKey);
        if (privateKey.length != 32 || d.signum() == 0 || d.compareTo(CURVE.getN()) >= 0) {
            throw new IllegalArgumentException("invalid private key");
        }
        if (publicKeyX.length != 32) {
            throw new IllegalArgumentException("invalid public key");
        }
        byte[] compressed = new byte[33];
        compressed[0] = 0x02;
        System.arraycopy(publicKeyX, 0, compressed, 1, 32);
        ECPoint shared;
        try {
            shared = CURVE.getCurve().decodePoint(compressed).multiply(d).normalize();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("invalid public key", e);
        }
        return hmac(SALT, BigIntegers.asUnsignedByteArray(32, shared.getAffineXCoord().toBigInteger()));
    }

    public static String encrypt(String plaintext, byte[] conversationKey) {
        byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        byte[][] keys = messageKeys(conversationKey, nonce);
        byte[] ciphertext = chacha20(keys[0], keys[1], pad(plaintext));
        byte[] mac = hmac(keys[2], concat(nonce, ciphertext));
        return Base64.getEncoder().encodeToString(concat(new byte[]{2}, nonce, ciphertext, mac));
    }

    public static String decrypt(String payload, byte[] conversationKey) {
        if (payload == null || payload.isEmpty() || payload.charAt(0) == '#') {
            throw new IllegalArgumentException("unknown encryption version");
        }
        if (payload.length() < 132 || payload.length() > 87472) {
            throw new IllegalArgumentException("invalid payload size");
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(payload);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("invalid base64", e);
        }
        if (data.length < 99 || data.length > 65603) {
            throw new IllegalArgumentException("invalid data size");
        }
        if (data[0] != 2) {
            throw new IllegalArgumentException("unknown encryption version " + data[0]);
        }
        byte[] nonce = Arrays.copyOfRange(data, 1, 33);
        byte[] ciphertext = Arrays.copyOfRange(data, 33, data.length - 32);
        byte[] mac = Arrays.copyOfRange(data, data.length - 32, data.length);
        byte[][] keys = messageKeys(conversationKey, nonce);
        if (!MessageDigest.isEqual(mac, hmac(keys[2], concat(nonce, ciphertext)))) {
            throw new IllegalArgumentException("invalid MAC");
        }
        return unpad(chacha20(keys[0], keys[1], ciphertext));
    }

    static int paddedLength(int length) {
        if (length <= 32) {
            return 32;
        }
        int nextPower = Integer.highestOneBit(length - 1) << 1;
        int chunk = nextPower <= 256 ? 32 : nextPower / 8;
        return chunk * ((length - 1) / chunk + 1);
    }

    private static byte[] pad(String plaintext) {
        byte[] unpadded = plaintext.getBytes(StandardCharsets.UTF_8);
        if (unpadded.length < 1 || unpadded.length > 65535) {
            throw new IllegalArgumentException("invalid plaintext length " + unpadded.length);
        }
        byte[] padded = new byte[2 + paddedLength(unpadded.length)];
        padded[0] = (byte) (unpadded.length >> 8);
        padded[1] = (byte) unpadded.length;
        System.arraycopy(unpadded, 0, padded, 2, unpadded.length);
        return padded;
    }

    private static String unpad(byte[] padded) {
        int length = ((padded[0] & 0xff) << 8) | (padded[1] & 0xff);
        if (length == 0 || padded.length != 2 + paddedLength(length)) {
            throw new IllegalArgumentException("invalid padding");
        }
        return new String(padded, 2, length, StandardCharsets.UTF_8);
    }

    /** HKDF-expand(conversation key, nonce, 76) split into ChaCha key, ChaCha nonce and HMAC key. */
    private static byte[][] messageKeys(byte[] conversationKey, byte[] nonce) {
        if (conversationKey.length != 32 || nonce.length != 32) {
            throw new IllegalArgumentException("invalid conversation key or nonce");
        }
        byte[] okm = new byte[0];
        byte[] t = new byte[0];
        for (byte i = 1; okm.length < 76; i++) {
            t = hmac(conversationKey, concat(t, nonce, new byte[]{i}));
            okm = concat(okm, t);
        }
        return new byte[][]{Arrays.copyOfRange(okm, 0, 32), Arrays.copyOfRange(okm, 32, 44),
                Arrays.copyOfRange(okm, 44, 76)};
    }

    private static byte[] chacha20(byte[] key, byte[] nonce, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("ChaCha20");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(nonce, 0));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, offset, part.length);
            offset += part.length;
        }
        return out;
    }
}
