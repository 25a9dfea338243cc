/*
 * Carries an API-key creation request: validation requires a clientId and a permissions set, caps
 * name at 128 and description at 512 characters, and leaves rate limit and expiry optional.
 */
package xyz.lanlevio.gateway.api.dto.apikey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.Set;

/**
 * Request for creating a new API key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ApiKeyCreateRequest(
    @NotBlank(message = "clientId is required")
    String clientId,

    @NotNull(message = "permissions cannot be null")
    Set<String> permissions,

    RateLimitRequest rateLimit,

    @Size(max = 128, message = "name cannot exceed 128 characters")
    String name,

    @Size(max = 512, message = "description cannot exceed 512 characters")
    String description,

    Instant expiresAt
) {
    public ApiKeyCreateRequest {
        // Keeps null as null so the @NotNull check reports it; any other set becomes an
        // unmodifiable copy, and Set.copyOf throws if it holds a null element.
        permissions = permissions == null ? null : Set.copyOf(permissions);
    }

    /**
     * Rate limit configuration in request.
     */
    public record RateLimitRequest(
        Integer requestsPerMinute,

        Integer requestsPerHour
    ) {}
}
