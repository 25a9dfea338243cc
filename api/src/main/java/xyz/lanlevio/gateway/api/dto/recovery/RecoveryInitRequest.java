package xyz.lanlevio.gateway.api.dto.recovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

/**
 * Request DTO for initiating recovery flow.
 *
 * <p>User must provide their NIP-05 identifier to start the recovery process.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RecoveryInitRequest(
        @NotBlank(message = "NIP-05 identifier is required")
        @Pattern(regexp = "^[a-z0-9_]+@[a-z0-9.-]+$", message = "Invalid NIP-05 format")
        @JsonProperty("nip05")
        String nip05
) {
    public static RecoveryInitRequest of(String nip05) {
        return new RecoveryInitRequest(nip05);
    }
}
