package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;

/**
 * Request DTO for token metadata operations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TokenMetadataRequest(

        @NotBlank(message = "Token is required")
        String token
) {
}
