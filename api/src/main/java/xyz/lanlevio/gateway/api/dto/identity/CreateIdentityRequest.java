/*
 * Carries a request to create a named Nostr identity in the bunker, bound from JSON with unknown
 * fields ignored and checked by Bean Validation annotations. Only the name is required. A null
 * passphrase or description skips its size check, since @Size accepts null. The name pattern needs
 * a letter or digit first, so "alice_1" and "a-b" pass while "_alice" fails.
 */
package xyz.lanlevio.gateway.api.dto.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import xyz.lanlevio.gateway.api.dto.Redacted;

/**
 * Request DTO for creating a new Nostr identity in the bunker.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreateIdentityRequest(
        @NotBlank(message = "Name is required")
        @Size(min = 1, max = 64, message = "Name must be between 1 and 64 characters")
        @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_-]*$", message = "Name must start with alphanumeric and contain only alphanumeric, hyphens, and underscores")
        @JsonProperty("name") String name,

        @Size(min = 8, max = 128, message = "Passphrase must be between 8 and 128 characters")
        @JsonProperty("passphrase") String passphrase,

        @Size(max = 256, message = "Description must not exceed 256 characters")
        @JsonProperty("description") String description,

        @JsonProperty("lightning_address") String lightningAddress
) {
    /**
     * Masks the passphrase so logging the request never prints it.
     */
    @Override
    public String toString() {
        // Only the passphrase goes through Redacted.mask. Description and lightningAddress are
        // printed as given.
        return "CreateIdentityRequest[name=" + name +
               ", passphrase=" + Redacted.mask(passphrase) +
               ", description=" + description +
               ", lightningAddress=" + lightningAddress + "]";
    }
}
