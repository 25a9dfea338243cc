/*
 * Binds a recovery step's challenge_id and preimage from JSON and masks the preimage in toString,
 * while of() builds the same record directly in code.
 */
package xyz.lanlevio.gateway.api.dto.recovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import xyz.lanlevio.gateway.api.dto.Redacted;

/**
 * These constraints act only when a Bean Validation validator runs on the record, and of() checks
 * nothing. The preimage size rule demands exactly 64 characters, so 63 or 65 are rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LightningVerifyRequest(
        @NotBlank(message = "Challenge ID is required")
        @JsonProperty("challenge_id")
        String challengeId,
        @NotBlank(message = "Preimage is required")
        @Size(min = 64, max = 64, message = "Preimage must be 64 hex characters")
        @JsonProperty("preimage")
        String preimage
) {
    public static LightningVerifyRequest of(String challengeId, String preimage) {
        return new LightningVerifyRequest(challengeId, preimage);
    }

    // Mask the payment preimage before it can reach logs verbatim.
    @Override
    public String toString() {
        return "LightningVerifyRequest[challengeId=" + challengeId
                + ", preimage=" + Redacted.mask(preimage) + "]";
    }
}
