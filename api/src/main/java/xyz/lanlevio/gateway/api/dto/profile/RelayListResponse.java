package xyz.lanlevio.gateway.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO for relay list retrieval.
 *
 * <p>This DTO provides the user's current relay list (NIP-65 kind 10002),
 * along with default relays and optional metadata about the stored event.
 *
 * <p>Fields:
 * <ul>
 *   <li>{@code relay_list} - The stored relay list (null if not set)</li>
 *   <li>{@code default_relays} - Read-only default relays to merge client-side</li>
 *   <li>{@code event_id} - The event id of the stored kind 10002 list (null if not set)</li>
 *   <li>{@code updated_at} - The creation timestamp (seconds) of the stored list (null if not set)</li>
 * </ul>
 *
 * @param pubkey         the subject's 64-character lowercase hex-encoded public key
 * @param relayList      the user's current relay list, or null if not set
 * @param defaultRelays  read-only list of default relays; defaults to empty if null
 * @param eventId        event id of the stored kind 10002 relay list; null if not set
 * @param updatedAt      creation timestamp (seconds) of the stored list; null if not set
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record RelayListResponse(
        @JsonProperty("pubkey") String pubkey,
        @JsonProperty("relay_list") RelayListDto relayList,
        @JsonProperty("default_relays") List<String> defaultRelays,
        @JsonProperty("event_id") String eventId,
        @JsonProperty("updated_at") Long updatedAt
) {
    /**
     * Compact constructor ensuring default_relays is never null.
     */
    public RelayListResponse {
        // Because default_relays is never null, NON_NULL always writes it, as [] when there are no
        // defaults. Only relay_list, event_id and updated_at can be left out of the JSON. A null
        // entry throws NullPointerException.
        defaultRelays = defaultRelays == null ? List.of() : List.copyOf(defaultRelays);
    }
}
