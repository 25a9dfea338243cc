package xyz.lanlevio.gateway.api.dto.nip05;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response from on-demand NIP-05 resolution endpoint.
 *
 * <p>Unlike {@link Nip05LookupResponse}, this response includes a source field indicating
 * whether the data was resolved locally or from an external server.
 *
 * @param nip05 The full NIP-05 identifier
 * @param npub Bech32-encoded npub with nostr: prefix
 * @param hexPubkey Hex-encoded public key
 * @param relays List of recommended relay URLs (may be empty)
 * @param source Resolution source: "local" or "external"
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Nip05ResolveResponse(
        @JsonProperty("nip05")
        String nip05,

        @JsonProperty("npub")
        String npub,

        @JsonProperty("hex_pubkey")
        String hexPubkey,

        @JsonProperty("relays")
        List<String> relays,

        @JsonProperty("source")
        String source
) {

    public Nip05ResolveResponse {
        // This runs on every path, Jackson included. Null stays null; otherwise an immutable copy
        // is taken, and a null element throws NullPointerException.
        relays = relays == null ? null : List.copyOf(relays);
    }

    /**
     * Creates a response with all required fields.
     *
     * @param nip05 The full NIP-05 identifier
     * @param npub Bech32-encoded npub with nostr: prefix
     * @param hexPubkey Hex-encoded public key
     * @param relays List of relay URLs (may be empty)
     * @param source Resolution source ("local" or "external")
     * @return Response instance
     */
    public static Nip05ResolveResponse of(String nip05, String npub, String hexPubkey,
                                          List<String> relays, String source) {
        // A null relays becomes an empty list. Source is stored as given and is not checked
        // against "local" or "external".
        return new Nip05ResolveResponse(nip05, npub, hexPubkey,
                relays != null ? relays : List.of(), source);
    }
}
