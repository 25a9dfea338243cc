package xyz.lanlevio.gateway.api.dto.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Response containing account details including Nostr identity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AccountResponse(
    @JsonProperty("username") String username,

    @JsonProperty("nip05") String nip05,

    @JsonProperty("npub") String npub,

    @JsonProperty("hex_pubkey") String hexPubkey,

    @JsonProperty("relays") List<String> relays,

    @JsonProperty("created_at") Instant createdAt
) {
    /**
     * Takes an unmodifiable copy, so later changes to the caller's list do not show here. A null
     * list stays null, and a null element throws.
     */
    public AccountResponse {
        relays = relays == null ? null : List.copyOf(relays);
    }

    /**
     * Creates an AccountResponse with computed NIP-05 identifier.
     *
     * @param username  the username
     * @param domain    the domain (e.g., "gateway.example.com")
     * @param npub      bech32-encoded npub
     * @param hexPubkey hex-encoded public key
     * @param relays    list of relay URLs
     * @param createdAt account creation timestamp
     * @return the account response with NIP-05
     */
    public static AccountResponse of(String username, String domain,
                                      String npub, String hexPubkey,
                                      List<String> relays, Instant createdAt) {
        String nip05 = username + "@" + domain;
        return new AccountResponse(username, nip05, npub, hexPubkey,
            relays != null ? relays : List.of(), createdAt);
    }
}
