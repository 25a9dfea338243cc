// Stand-in for the Cashu library (xyz.lanlevio.cashu.common): see the README's stubs section.
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.bouncycastle.util.encoders.Hex;

import java.util.Locale;

/** A NUT-02 keyset id, kept as its lowercase hex. */
public final class KeysetId {

    private final String hex;

    private KeysetId(String hex) {
        this.hex = hex.toLowerCase(Locale.ROOT);
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static KeysetId fromString(String hex) {
        Hex.decode(hex);
        return new KeysetId(hex);
    }

    public byte[] getBytes() {
        return Hex.decode(hex);
    }

    @JsonValue
    @Override
    public String toString() {
        return hex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeysetId other && other.hex.equals(hex);
    }

    @Override
    public int hashCode() {
        return hex.hashCode();
    }
}
