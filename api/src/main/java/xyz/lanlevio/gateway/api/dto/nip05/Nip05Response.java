package xyz.lanlevio.gateway.api.dto.nip05;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Response from NIP-05 mapping management endpoints.
 *
 * @param nip05 The full NIP-05 identifier (e.g., "alice@example.com")
 * @param username The username portion
 * @param domain The domain portion
 * @param npub Bech32-encoded npub with nostr: prefix
 * @param hexPubkey Hex-encoded public key (64 chars)
 * @param relays List of recommended relay URLs (may be empty)
 * @param createdAt When the mapping was created
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Nip05Response(
        @JsonProperty("nip05")
        String nip05,

        @JsonProperty("username")
        String username,

        @JsonProperty("domain")
        String domain,

        @JsonProperty("npub")
        String npub,

        @JsonProperty("hex_pubkey")
        String hexPubkey,

        @JsonProperty("relays")
        List<String> relays,

        @JsonProperty("created_at")
        Instant createdAt
) {

    public Nip05Response {
        // This runs on every path, including Jackson. Null stays null; otherwise an immutable copy
        // is made, which throws on a null relay URL.
        relays = relays == null ? null : List.copyOf(relays);
    }

    /**
     * Creates a response with all required fields.
     *
     * @param username The username portion
     * @param domain The domain portion
     * @param npub Bech32-encoded npub with nostr: prefix
     * @param hexPubkey Hex-encoded public key
     * @param relays List of relay URLs (may be empty)
     * @param createdAt Creation timestamp
     * @return Response instance with nip05 constructed from username and domain
     */
    public static Nip05Response of(String username, String domain, String npub,
                                   String hexPubkey, List<String> relays, Instant createdAt) {
        return new Nip05Response(
                username + "@" + domain,
                username,
                domain,
                npub,
                hexPubkey,
                relays != null ? relays : List.of(),
                createdAt
        );
    }
}
