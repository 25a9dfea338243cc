package xyz.lanlevio.gateway.api.dto.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import xyz.lanlevio.gateway.api.dto.Redacted;

/**
 * Request to register a customer account (a bunker key plus a NIP-05 name).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RegisterAccountRequest(
        @NotBlank(message = "Username is required")
        @Size(max = 64, message = "Username must not exceed 64 characters")
        @JsonProperty("username") String username,

        @NotBlank(message = "Passphrase is required")
        @Size(min = 8, max = 128, message = "Passphrase must be between 8 and 128 characters")
        @JsonProperty("passphrase") String passphrase
) {
    /**
     * Masks the passphrase so logging the request never prints it.
     */
    @Override
    public String toString() {
        return "RegisterAccountRequest[username=" + username +
               ", passphrase=" + Redacted.mask(passphrase) + "]";
    }
}
