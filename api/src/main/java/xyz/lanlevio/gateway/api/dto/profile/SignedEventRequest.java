/*
 * Holds a signed Nostr event that Bean Validation checks field by field: id and pubkey must be
 * exactly 64 lowercase hex characters, sig 128, createdAt positive and at most 500 tags. The
 * constructor only normalizes tags.
 */
package xyz.lanlevio.gateway.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * Signed Nostr event payload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SignedEventRequest(
        @NotBlank(message = "Event ID is required")
        @Pattern(regexp = "^[0-9a-f]{64}$", message = "Event ID must be 64 hex characters")
        String id,

        @NotBlank(message = "Public key is required")
        @Pattern(regexp = "^[0-9a-f]{64}$", message = "Public key must be 64 hex characters")
        String pubkey,

        @NotNull(message = "Created at timestamp is required")
        @Positive(message = "Created at must be a positive timestamp")
        Long createdAt,

        @NotNull(message = "Event kind is required")
        Integer kind,

        @Size(max = 500, message = "tags cannot exceed 500 entries")
        List<List<String>> tags,

        @NotNull(message = "Content is required")
        String content,

        @NotBlank(message = "Signature is required")
        @Pattern(regexp = "^[0-9a-f]{128}$", message = "Signature must be 128 hex characters")
        String sig
) {
    public SignedEventRequest {
        // Null becomes an empty list, so readers need no null check. Otherwise each inner tag and
        // the outer list are copied into unmodifiable lists, so later edits to the caller's lists
        // do not show here. List.copyOf throws NullPointerException on a null inner list or a null
        // tag value.
        tags = tags == null
                ? List.of()
                : tags.stream()
                .map(List::copyOf)
                .toList();
    }
}
