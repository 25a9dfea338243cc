// Stand-in for the nostr-java library (nostr.base): see the README's stubs section.
package nostr.base;

/** A 64-byte BIP-340 signature; toString() is its hex. */
public record Signature(String hex) {

    @Override
    public String toString() {
        return hex;
    }
}
