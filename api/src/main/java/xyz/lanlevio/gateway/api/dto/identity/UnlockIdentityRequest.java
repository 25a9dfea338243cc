/*
 * Binds the unlock passphrase; @NotBlank rejects null, empty and whitespace-only values, and @Size
 * caps it at 256 characters.
 */
package xyz.lanlevio.gateway.api.dto.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import xyz.lanlevio.gateway.api.dto.Redacted;

/**
 * Request DTO for unlocking an identity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record UnlockIdentityRequest(
        @Size(max = 256, message = "passphrase cannot exceed 256 characters")
        @NotBlank(message = "Passphrase is required")
        @JsonProperty("passphrase") String passphrase
) {
    /**
     * Overrides the generated toString so the passphrase goes through Redacted.mask instead of
     * appearing as given.
     */
    @Override
    public String toString() {
        return "UnlockIdentityRequest[passphrase=" + Redacted.mask(passphrase) + "]";
    }
}
