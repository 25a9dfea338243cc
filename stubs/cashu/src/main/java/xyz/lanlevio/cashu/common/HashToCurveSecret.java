// Stand-in for the Cashu library (xyz.lanlevio.cashu.common): see the README's stubs section.
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/** Y = hash_to_curve(secret), as the lowercase hex of the compressed point (NUT-07 "Y"). */
public final class HashToCurveSecret {

    private final String hex;

    private HashToCurveSecret(String hex) {
        this.hex = hex.toLowerCase(Locale.ROOT);
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static HashToCurveSecret fromString(String hexY) {
        return new HashToCurveSecret(hexY);
    }

    @JsonValue
    @Override
    public String toString() {
        return hex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HashToCurveSecret other && other.hex.equals(hex);
    }

    @Override
    public int hashCode() {
        return hex.hashCode();
    }
}
