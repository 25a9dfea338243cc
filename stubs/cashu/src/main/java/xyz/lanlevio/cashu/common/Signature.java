// Stand-in for the Cashu library (xyz.lanlevio.cashu.common): see the README's stubs section.
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.bouncycastle.util.encoders.Hex;

/** The unblinded signature C of a proof (33-byte compressed point); JSON is its hex. */
public final class Signature {

    private final byte[] bytes;

    private Signature(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static Signature fromBytes(byte[] bytes) {
        return new Signature(bytes);
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static Signature fromString(String hex) {
        return new Signature(Hex.decode(hex));
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @JsonValue
    @Override
    public String toString() {
        return Hex.toHexString(bytes);
    }
}
