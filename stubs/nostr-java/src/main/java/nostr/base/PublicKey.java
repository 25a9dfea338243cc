// Stand-in for the nostr-java library (nostr.base): see the README's stubs section.
package nostr.base;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;

import java.util.HexFormat;
import java.util.Locale;

/** A 32-byte x-only Nostr public key; toString() is its lowercase hex. */
public final class PublicKey {

    private final String hex;

    public PublicKey(String hex) {
        this.hex = hex.toLowerCase(Locale.ROOT);
    }

    /** The 32 raw key bytes. */
    public byte[] getRawData() {
        return HexFormat.of().parseHex(hex);
    }

    public String toBech32String() {
        return Bech32.toBech32(Bech32Prefix.NPUB, hex);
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
