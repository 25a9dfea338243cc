package xyz.lanlevio.gateway.api.dto.signing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response containing a signed Nostr event.
 *
 * @param event the signed event with signature
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SignEventResponse(
        @JsonProperty("event")
        SignedEvent event
) {

    /**
     * Signed Nostr event structure.
     *
     * @param id the event ID
     * @param pubkey the public key that signed the event
     * @param kind the event kind
     * @param content the event content
     * @param tags the event tags
     * @param createdAt the creation timestamp
     * @param sig the signature
     */
    public record SignedEvent(
            @JsonProperty("id")
            String id,

            @JsonProperty("pubkey")
            String pubkey,

            @JsonProperty("kind")
            int kind,

            @JsonProperty("content")
            String content,

            @JsonProperty("tags")
            java.util.List<java.util.List<String>> tags,

            @JsonProperty("created_at")
            long createdAt,

            @JsonProperty("sig")
            String sig
    ) {

        /** Creates a defensive copy of the mutable tags list. */
        public SignedEvent {
            // Same copying as UnsignedEvent: null tags stay null, both levels become unmodifiable,
            // and a null inner tag or tag value throws NullPointerException. Unlike UnsignedEvent,
            // kind and createdAt are primitives here, so a missing JSON field reads as 0, not
            // null.
            tags = tags == null ? null : tags.stream()
                    .map(java.util.List::copyOf)
                    .toList();
        }
    }
}
