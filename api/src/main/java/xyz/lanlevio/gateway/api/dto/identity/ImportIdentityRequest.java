/*
 * Binds and validates the JSON body for importing an identity from an nsec, and keeps the nsec and
 * passphrase from being printed as given. The constraints take effect only where the record is
 * validated; passphrase and description are optional, since @Size accepts null.
 */
package xyz.lanlevio.gateway.api.dto.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import xyz.lanlevio.gateway.api.dto.Redacted;

/**
 * Request DTO for importing a Nostr identity from an nsec.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ImportIdentityRequest(
        @NotBlank(message = "Name is required")
        @Size(min = 1, max = 64, message = "Name must be between 1 and 64 characters")
        @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_-]*$", message = "Name must start with alphanumeric and contain only alphanumeric, hyphens, and underscores")
        @JsonProperty("name") String name,

        // nsec1 prefix followed by exactly 58 lowercase alphanumeric characters
        @NotBlank(message = "Nsec is required")
        @Pattern(regexp = "^nsec1[a-z0-9]{58}$", message = "Invalid nsec format")
        @JsonProperty("nsec") String nsec,

        @Size(min = 8, max = 128, message = "Passphrase must be between 8 and 128 characters")
        @JsonProperty("passphrase") String passphrase,

        @Size(max = 256, message = "Description must not exceed 256 characters")
        @JsonProperty("description") String description
) {
    /**
     * Replaces the generated record toString, which would print every component as given, so that
     * logging this request passes the nsec and passphrase through Redacted.mask while name and
     * description appear unchanged.
     */
    @Override
    public String toString() {
        return "ImportIdentityRequest[name=" + name +
               ", nsec=" + Redacted.mask(nsec) +
               ", passphrase=" + Redacted.mask(passphrase) +
               ", description=" + description + "]";
    }
}
