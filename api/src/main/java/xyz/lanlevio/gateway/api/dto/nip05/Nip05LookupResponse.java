package xyz.lanlevio.gateway.api.dto.nip05;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response from NIP-05 name lookup/resolution.
 *
 * @param nip05 The full NIP-05 identifier (e.g., "alice@example.com")
 * @param npub Bech32-encoded recipient npub (nostr: URI)
 * @param hexPubkey Hex-encoded public key (64 chars)
 * @param relays List of recommended relay URLs
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Nip05LookupResponse(
        @JsonProperty("nip05")
        String nip05,

        @JsonProperty("npub")
        String npub,

        @JsonProperty("hex_pubkey")
        String hexPubkey,

        @JsonProperty("relays")
        List<String> relays
) {

    public Nip05LookupResponse {
        // Covers every construction path, including Jackson. A missing "relays" stays null, while
        // a given list becomes an immutable copy. A null URL in it throws NullPointerException.
        relays = relays == null ? null : List.copyOf(relays);
    }

    /**
     * Creates a response with all required fields.
     *
     * @param nip05 The full NIP-05 identifier
     * @param npub Bech32-encoded npub with nostr: prefix
     * @param hexPubkey Hex-encoded public key
     * @param relays List of relay URLs
     * @return Response instance
     */
    public static Nip05LookupResponse of(String nip05, String npub, String hexPubkey,
                                         List<String> relays) {
        // The factory turns a null list into an empty one, so instances made here always serialize
        // "relays": [] rather than null.
        return new Nip05LookupResponse(nip05, npub, hexPubkey,
                relays != null ? relays : List.of());
    }
}
