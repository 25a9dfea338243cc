// Stand-in for the Cashu library (xyz.lanlevio.cashu.common): see the README's stubs section.
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.bouncycastle.util.encoders.Hex;

import java.util.Arrays;

import xyz.lanlevio.cashu.common.crypto.BDHKE;

/** A secp256k1 point in its 33-byte compressed form (B_, C_, keyset keys); JSON is its hex. */
public final class PublicKey {

    private final byte[] bytes;

    private PublicKey(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** With {@code validate} the bytes must decode to a point on the curve. */
    public static PublicKey fromBytes(byte[] bytes, boolean validate) {
        if (validate) {
            BDHKE.decode(bytes);
        }
        return new PublicKey(bytes);
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static PublicKey fromString(String hex) {
        return new PublicKey(Hex.decode(hex));
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public byte[] toBytes() {
        return getBytes();
    }

    @JsonValue
    @Override
    public String toString() {
        return Hex.toHexString(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PublicKey other && Arrays.equals(other.bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
