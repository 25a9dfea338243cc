package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

/**
 * Request DTO for updating webhook status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record UpdateStatusRequest(
        @NotNull(message = "enabled is required")
        @JsonProperty("enabled")
        Boolean enabled
) {
}
