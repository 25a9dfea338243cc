package xyz.lanlevio.gateway.api.dto.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * Request to create a new capability policy.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreatePolicyRequest(
    /**
     * Human-readable policy name.
     */
    @NotBlank(message = "Name is required")
    @Size(min = 1, max = 64, message = "Name must be between 1 and 64 characters")
    @JsonProperty("name")
    String name,

    /**
     * Optional description.
     */
    @Size(max = 256, message = "Description must not exceed 256 characters")
    @JsonProperty("description")
    String description,

    /**
     * Policy rules defining capability grants.
     */
    @NotEmpty(message = "At least one rule is required")
    @Valid
    @JsonProperty("rules")
    List<PolicyRuleDto> rules,

    /**
     * Optional expiration time in seconds from now.
     */
    @JsonProperty("expires_in_seconds")
    Long expiresInSeconds
) {

    public CreatePolicyRequest {
        rules = rules == null ? null : List.copyOf(rules);
    }
}
