// Stand-in for the nostr-java library (nostr.crypto.bech32): see the README's stubs section.
package nostr.crypto.bech32;

/** NIP-19 human-readable parts. */
public enum Bech32Prefix {
    NPUB("npub"),
    NSEC("nsec");

    private final String code;

    Bech32Prefix(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
