// Stand-in for the nostr-java library (nostr.crypto.schnorr): see the README's stubs section.
// BIP-340 Schnorr signatures over secp256k1, with the curve arithmetic of BouncyCastle.
package nostr.crypto.schnorr;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class Schnorr {

    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");
    private static final BigInteger N = CURVE.getN();
    private static final BigInteger P = CURVE.getCurve().getField().getCharacteristic();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Schnorr() {
    }

    /** BIP-340 signature (64 bytes) of msg by the 32-byte secret key, with 32 bytes of auxiliary randomness. */
    public static byte[] sign(byte[] msg, byte[] secKey, byte[] auxRand) throws SchnorrException {
        BigInteger d0 = toScalar(secKey);
        ECPoint p = CURVE.getG().multiply(d0).normalize();
        BigInteger d = p.getAffineYCoord().toBigInteger().testBit(0) ? N.subtract(d0) : d0;
        byte[] pBytes = x(p);
        byte[] t = BigIntegers.asUnsignedByteArray(32, d);
        byte[] aux = taggedHash("BIP0340/aux", auxRand == null ? new byte[32] : auxRand);
        for (int i = 0; i < 32; i++) {
            t[i] ^= aux[i];
        }
        BigInteger k0 = new BigInteger(1, taggedHash("BIP0340/nonce", t, pBytes, msg)).mod(N);
        if (k0.signum() == 0) {
            throw new SchnorrException("nonce is zero");
        }
        ECPoint r = CURVE.getG().multiply(k0).normalize();
        BigInteger k = r.getAffineYCoord().toBigInteger().testBit(0) ? N.subtract(k0) : k0;
        byte[] rBytes = x(r);
        BigInteger e = new BigInteger(1, taggedHash("BIP0340/challenge", rBytes, pBytes, msg)).mod(N);
        byte[] sig = new byte[64];
        System.arraycopy(rBytes, 0, sig, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, k.add(e.multiply(d)).mod(N)), 0, sig, 32, 32);
        return sig;
    }

    /** BIP-340 verification; false for a wrong signature or a key that is not on the curve. */
    public static boolean verify(byte[] msg, byte[] pubKey, byte[] sig) throws SchnorrException {
        if (pubKey == null || pubKey.length != 32) {
            throw new SchnorrException("public key must be 32 bytes");
        }
        if (sig == null || sig.length != 64) {
            throw new SchnorrException("signature must be 64 bytes");
        }
        ECPoint p = liftX(pubKey);
        if (p == null) {
            return false;
        }
        BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(sig, 0, 32));
        BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(sig, 32, 64));
        if (r.compareTo(P) >= 0 || s.compareTo(N) >= 0) {
            return false;
        }
        BigInteger e = new BigInteger(1,
                taggedHash("BIP0340/challenge", java.util.Arrays.copyOfRange(sig, 0, 32), pubKey, msg)).mod(N);
        ECPoint rPoint = CURVE.getG().multiply(s).subtract(p.multiply(e)).normalize();
        return !rPoint.isInfinity()
                && !rPoint.getAffineYCoord().toBigInteger().testBit(0)
                && rPoint.getAffineXCoord().toBigInteger().equals(r);
    }

    /** x-only public key (32 bytes) of a 32-byte secret key. */
    public static byte[] genPubKey(byte[] secKey) throws SchnorrException {
        return x(CURVE.getG().multiply(toScalar(secKey)).normalize());
    }

    /** A fresh random 32-byte secret key. */
    public static byte[] generatePrivateKey() {
        BigInteger d;
        do {
            d = new BigInteger(256, RANDOM);
        } while (d.signum() == 0 || d.compareTo(N) >= 0);
        return BigIntegers.asUnsignedByteArray(32, d);
    }

    private static BigInteger toScalar(byte[] secKey) throws SchnorrException {
        if (secKey == null || secKey.length != 32) {
            throw new SchnorrException("secret key must be 32 bytes");
        }
        BigInteger d = new BigInteger(1, secKey);
        if (d.signum() == 0 || d.compareTo(N) >= 0) {
            throw new SchnorrException("secret key out of range");
        }
        return d;
    }

    private static ECPoint liftX(byte[] x) {
        byte[] compressed = new byte[33];
        compressed[0] = 0x02;
        System.arraycopy(x, 0, compressed, 1, 32);
        try {
            return CURVE.getCurve().decodePoint(compressed).normalize();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] x(ECPoint point) {
        return BigIntegers.asUnsignedByteArray(32, point.getAffineXCoord().toBigInteger());
    }

    private static byte[] taggedHash(String tag, byte[]... parts) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] tagHash = sha.digest(tag.getBytes(StandardCharsets.UTF_8));
            sha.update(tagHash);
            sha.update(tagHash);
            for (byte[] part : parts) {
                sha.update(part);
            }
            return sha.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
