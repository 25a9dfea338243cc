// Stand-in for the Cashu library (xyz.lanlevio.cashu.common): see the README's stubs section.
package xyz.lanlevio.cashu.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** A secret kept verbatim. */
public final class LiteralSecret implements Secret {

    private final String value;

    private LiteralSecret(String value) {
        this.value = value;
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static LiteralSecret of(String value) {
        return new LiteralSecret(value);
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }
}
