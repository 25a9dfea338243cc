package xyz.lanlevio.gateway.api.dto.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

/**
 * Request to create a new client token.
 *
 * @param identityName the identity to associate with this token
 * @param clientName the name of the client application
 * @param policyId optional policy to apply to this connection
 * @param expiresInSeconds optional expiry time in seconds from now
 * @param maxUsage optional maximum number of times this token can be used
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreateTokenRequest(
        @NotBlank(message = "Identity name is required")
        @Size(min = 1, max = 64, message = "Identity name must be between 1 and 64 characters")
        @JsonProperty("identity_name")
        String identityName,

        @NotBlank(message = "Client name is required")
        @Size(min = 1, max = 128, message = "Client name must be between 1 and 128 characters")
        @JsonProperty("client_name")
        String clientName,

        @Pattern(regexp = "^[a-zA-Z0-9_-]+$", message = "Invalid policy ID format")
        @JsonProperty("policy_id")
        String policyId,

        @Positive(message = "Expires in seconds must be positive")
        @JsonProperty("expires_in_seconds")
        Long expiresInSeconds,

        @Positive(message = "Max usage must be positive")
        @JsonProperty("max_usage")
        Long maxUsage
) {

    /**
     * Create a request for a basic token.
     */
    public static CreateTokenRequest basic(String identityName, String clientName) {
        // Only the two names are set. The null policy, expiry and usage limit pass @Pattern and
        // @Positive, because Bean Validation treats null as valid for those constraints. Nothing
        // is checked until a validator runs on the record.
        return new CreateTokenRequest(identityName, clientName, null, null, null);
    }

    /**
     * Create a request for a token with a policy.
     */
    public static CreateTokenRequest withPolicy(String identityName, String clientName, String policyId) {
        // When validated, the policy ID must be one or more letters, digits, underscores or
        // hyphens. The expiry and usage limit stay null, so neither is applied.
        return new CreateTokenRequest(identityName, clientName, policyId, null, null);
    }
}
