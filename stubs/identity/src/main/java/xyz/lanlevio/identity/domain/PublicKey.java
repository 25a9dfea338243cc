// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

import java.util.Locale;
import java.util.regex.Pattern;

/** A 32-byte x-only Nostr public key, held as lowercase hex. */
public final class PublicKey {

    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

    private final String hex;

    private PublicKey(String hex) {
        this.hex = hex;
    }

    public static PublicKey fromHex(String hex) {
        String lower = hex == null ? "" : hex.trim().toLowerCase(Locale.ROOT);
        if (!HEX64.matcher(lower).matches()) {
            throw new IllegalArgumentException("Public key must be 64 hex characters");
        }
        return new PublicKey(lower);
    }

    public String toHex() {
        return hex;
    }

    /** The same key as nostr-java's type; its toBech32String() gives the npub. */
    public nostr.base.PublicKey toNostrJava() {
        return new nostr.base.PublicKey(hex);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PublicKey other && other.hex.equals(hex);
    }

    @Override
    public int hashCode() {
        return hex.hashCode();
    }

    @Override
    public String toString() {
        return hex;
    }
}
