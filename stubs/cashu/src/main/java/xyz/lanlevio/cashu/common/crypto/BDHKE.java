// Stand-in for the Cashu library (xyz.lanlevio.cashu.common.crypto): see the README's stubs section.
package xyz.lanlevio.cashu.common.crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * NUT-00 blind Diffie-Hellman key exchange on secp256k1. Points travel as 33-byte compressed
 * encodings, scalars as 32 bytes big-endian.
 * <ul>
 *   <li>wallet: B_ = Y + r·G with Y = hash_to_curve(secret); C = C_ − r·K</li>
 *   <li>mint: C_ = k·B_; a proof (secret, C) is valid when C = k·hash_to_curve(secret)</li>
 * </ul>
 */
public final class BDHKE {

    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    private static final byte[] DOMAIN = "Secp256k1_HashToCurve_Cashu_".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private BDHKE() {
    }

    /** NUT-00 hash_to_curve: the first valid point 0x02‖SHA256(SHA256(domain‖x)‖counter_le32). */
    public static ECPoint hashToCurve(byte[] message) {
        byte[] msgHash = sha256(DOMAIN, message);
        for (long counter = 0; counter < (1L << 16); counter++) {
            byte[] le = {(byte) counter, (byte) (counter >>> 8), (byte) (counter >>> 16), (byte) (counter >>> 24)};
            byte[] candidate = new byte[33];
            candidate[0] = 0x02;
            System.arraycopy(sha256(msgHash, le), 0, candidate, 1, 32);
            try {
                return decode(candidate);
            } catch (IllegalArgumentException notOnCurve) {
                // next counter
            }
        }
        throw new IllegalStateException("no point found for message");
    }

    /** {B_, r} for a secret, with a fresh random blinding factor r. */
    public static byte[][] blind(byte[] secret) {
        byte[] r = randomScalar();
        return new byte[][] {blind(secret, r), r};
    }

    /** B_ = Y + r·G. */
    public static byte[] blind(byte[] secret, byte[] r) {
        return hashToCurve(secret).add(CURVE.getG().multiply(scalar(r))).getEncoded(true);
    }

    /** C_ = k·B_ (the mint's blind signature). */
    public static byte[] sign(byte[] blindedMessage, byte[] privateKey) {
        return decode(blindedMessage).multiply(scalar(privateKey)).getEncoded(true);
    }

    /** C = C_ − r·K. */
    public static byte[] unblind(byte[] blindedSignature, byte[] r, byte[] mintPublicKey) {
        return decode(blindedSignature).subtract(decode(mintPublicKey).multiply(scalar(r))).getEncoded(true);
    }

    /** Whether C = k·hash_to_curve(secret). */
    public static boolean verify(byte[] secret, byte[] c, byte[] privateKey) {
        return hashToCurve(secret).multiply(scalar(privateKey)).normalize().equals(decode(c).normalize());
    }

    /** K = k·G, compressed. */
    public static byte[] publicKey(byte[] privateKey) {
        return CURVE.getG().multiply(scalar(privateKey)).getEncoded(true);
    }

    /** A fresh random scalar in [1, n). */
    public static byte[] randomScalar() {
        BigInteger k;
        do {
            k = new BigInteger(256, RANDOM);
        } while (k.signum() == 0 || k.compareTo(CURVE.getN()) >= 0);
        return BigIntegers.asUnsignedByteArray(32, k);
    }

    /** The point of a compressed or uncompressed encoding; IllegalArgumentException if none. */
    public static ECPoint decode(byte[] encoded) {
        ECPoint point = CURVE.getCurve().decodePoint(encoded);
        if (point.isInfinity() || !point.isValid()) {
            throw new IllegalArgumentException("not a point on secp256k1");
        }
        return point;
    }

    private static BigInteger scalar(byte[] bytes) {
        BigInteger k = new BigInteger(1, bytes);
        if (k.signum() == 0 || k.compareTo(CURVE.getN()) >= 0) {
            throw new IllegalArgumentException("scalar out of range");
        }
        return k;
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                sha.update(part);
            }
            return sha.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
