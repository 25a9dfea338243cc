package xyz.lanlevio.gateway.api.dto.signing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Request to sign a Nostr event using an identity's private key.
 *
 * @param identityName the name of the identity to use for signing
 * @param event the unsigned event to sign
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SignEventRequest(
        @JsonProperty("identity_name")
        @NotBlank(message = "Identity name is required")
        String identityName,

        @JsonProperty("event")
        @Valid
        @NotNull(message = "Event is required")
        UnsignedEvent event
) {

    /**
     * Unsigned Nostr event structure.
     *
     * @param kind the event kind
     * @param content the event content
     * @param tags the event tags
     * @param createdAt the creation timestamp (optional)
     */
    public record UnsignedEvent(
            @JsonProperty("kind")
            @NotNull(message = "Event kind is required")
            Integer kind,

            @JsonProperty("content")
            String content,

            @JsonProperty("tags")
            @jakarta.validation.constraints.Size(max = 500, message = "tags cannot exceed 500 entries")
            java.util.List<java.util.List<String>> tags,

            @JsonProperty("created_at")
            Long createdAt
    ) {

        /** Creates a defensive copy of the mutable tags list. */
        public UnsignedEvent {
            // A null tags list stays null rather than becoming empty. Each inner tag is copied
            // with List.copyOf and the outer list is built with toList, so both levels are
            // unmodifiable. A null inner tag or a null string inside one throws
            // NullPointerException here, while the JSON is read, before the @Size check runs.
            tags = tags == null ? null : tags.stream()
                    .map(java.util.List::copyOf)
                    .toList();
        }
    }
}
