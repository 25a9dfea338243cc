package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;

/**
 * Request DTO for token validation operations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TokenValidateRequest(

        @NotBlank(message = "Token is required")
        String token
) {
}
