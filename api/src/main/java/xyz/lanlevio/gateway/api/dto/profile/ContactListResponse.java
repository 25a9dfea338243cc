package xyz.lanlevio.gateway.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO for the contact list endpoint (kind 3).
 *
 * <p>Contact lists in Nostr (NIP-02) contain p-tags for each followed profile.
 * This DTO returns the list of followed pubkeys.
 *
 * @param pubkey   the subject's 64-character lowercase hex-encoded public key
 * @param contacts the list of followed public keys (hex format)
 * @param count    the number of contacts in the list
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ContactListResponse(
        @JsonProperty("pubkey") String pubkey,
        @JsonProperty("contacts") List<String> contacts,
        @JsonProperty("count") int count
) {

    /**
     * Compact constructor that makes the contacts list immutable.
     */
    public ContactListResponse {
        // A null list stays null rather than becoming empty. Any null entry makes List.copyOf
        // throw NullPointerException, so such a list cannot be built.
        contacts = contacts == null ? null : List.copyOf(contacts);
    }

    /**
     * Creates an empty contact list response when no contact event exists.
     *
     * @param pubkey the subject's public key
     * @return a response with an empty contacts list
     */
    public static ContactListResponse empty(String pubkey) {
        // This uses an empty list instead of null because this record has no NON_NULL rule. A null
        // list would be written as "contacts": null, while this gives [] with a count of 0.
        return new ContactListResponse(pubkey, List.of(), 0);
    }

    /**
     * Creates a contact list response from a list of pubkeys.
     *
     * @param pubkey   the subject's public key
     * @param contacts the list of followed public keys
     * @return a response with the contacts and computed count
     */
    public static ContactListResponse of(String pubkey, List<String> contacts) {
        // The count comes from the list passed in, so here it always matches the contacts. A null
        // list throws NullPointerException from size(). The canonical constructor does not check
        // count against the list.
        return new ContactListResponse(pubkey, contacts, contacts.size());
    }
}
