// Stand-in for the Cashu library (xyz.lanlevio.cashu.common.crypto): see the README's stubs section.
package xyz.lanlevio.cashu.common.crypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.ActiveKeySet;
import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.Proof;
import xyz.lanlevio.cashu.common.PublicKey;

/**
 * A mint's keyset with its private keys: one key per amount 2^0 .. 2^(maxOrder-1), derived from
 * a seed as SHA256(seed/unit/i) mod n, so a mint keeps its keys across restarts.
 */
public final class MintKeySet {

    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");

    private final String unit;
    private final Map<BigInteger, byte[]> privateKeys = new TreeMap<>();
    private final Map<BigInteger, PublicKey> publicKeys = new TreeMap<>();
    private final String id;

    public MintKeySet(String seed, String unit, int maxOrder) {
        this.unit = unit;
        for (int i = 0; i < maxOrder; i++) {
            BigInteger k = new BigInteger(1, BDHKE.sha256((seed + "/" + unit + "/" + i).getBytes(StandardCharsets.UTF_8)))
                    .mod(CURVE.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
            byte[] priv = BigIntegers.asUnsignedByteArray(32, k);
            BigInteger amount = BigInteger.ONE.shiftLeft(i);
            privateKeys.put(amount, priv);
            publicKeys.put(amount, PublicKey.fromBytes(BDHKE.publicKey(priv), false));
        }
        this.id = keysetId(publicKeys);
    }

    /** NUT-02 id (version 00): "00" + the first 14 hex digits of SHA256 of the keys sorted by amount. */
    public static String keysetId(Map<BigInteger, PublicKey> keys) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        new TreeMap<>(keys).values().forEach(key -> all.writeBytes(key.getBytes()));
        return "00" + Hex.toHexString(BDHKE.sha256(all.toByteArray())).substring(0, 14);
    }

    public String getId() {
        return id;
    }

    public KeySet toKeySet() {
        return new KeySet(id, unit, new KeySet.Keys(publicKeys));
    }

    public ActiveKeySet toActiveKeySet() {
        return new ActiveKeySet(id, unit, true, 0);
    }

    /** C_ = k_amount·B_; IllegalArgumentException for an amount this keyset has no key for. */
    public BlindSignature sign(BlindedMessage message) {
        byte[] c = BDHKE.sign(message.getBlindedMessage().getBytes(), key(message.getAmount()));
        return new BlindSignature(message.getAmount(), KeysetId.fromString(id), PublicKey.fromBytes(c, false));
    }

    /** Whether the proof's C is this keyset's signature on its secret (false for a foreign keyset). */
    public boolean verify(Proof<?> proof) {
        if (!id.equals(proof.getKeySetId()) || proof.getAmount() == null || proof.getUnblindedSignature() == null) {
            return false;
        }
        try {
            return BDHKE.verify(proof.getSecret().toString().getBytes(StandardCharsets.UTF_8),
                    proof.getUnblindedSignature().getBytes(), key(proof.getAmount()));
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private byte[] key(long amount) {
        byte[] key = privateKeys.get(BigInteger.valueOf(amount));
        if (key == null) {
            throw new IllegalArgumentException("no key for amount " + amount + " in keyset " + id);
        }
        return key;
    }
}
