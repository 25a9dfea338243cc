package xyz.lanlevio.gateway.api.dto.recovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Request DTO for verifying a signature for a challenge.
 *
 * @param challengeId The challenge ID (from SignatureChallengeResponse)
 * @param signature The 128-character hex signature of the message
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SignatureVerifyRequest(
        @NotBlank(message = "Challenge ID is required")
        @JsonProperty("challenge_id")
        String challengeId,

        @NotBlank(message = "Signature is required")
        @Size(min = 128, max = 128, message = "Signature must be 128 hex characters")
        @JsonProperty("signature")
        String signature
) {
    public static SignatureVerifyRequest of(String challengeId, String signature) {
        return new SignatureVerifyRequest(challengeId, signature);
    }
}
