package xyz.lanlevio.gateway.api.dto.recovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

/**
 * Request DTO for initiating a recovery challenge for a NIP-05 identity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ChallengeRequest(
        @NotBlank(message = "NIP-05 identifier is required")
        @Pattern(regexp = "^[a-z0-9_]+@[a-z0-9.-]+$", message = "Invalid NIP-05 format")
        @JsonProperty("nip05")
        String nip05
) {
    /**
     * Builds the record without checking these constraints; only a validator does.
     */
    public static ChallengeRequest of(String nip05) {
        return new ChallengeRequest(nip05);
    }
}
