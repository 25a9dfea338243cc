package xyz.lanlevio.gateway.api.dto.apikey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.util.Set;

/**
 * Response after creating a new API key.
 * Contains the actual key value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ApiKeyResponse(
    String apiKeyId,
    String clientId,
    String apiKey,
    Set<String> permissions,
    int requestsPerMinute,
    int requestsPerHour,
    Instant createdAt
) {
    /**
     * Unmodifiable copy of permissions. Null stays null, null elements throw, duplicates collapse
     * and order is unspecified.
     */
    public ApiKeyResponse {
        permissions = permissions == null ? null : Set.copyOf(permissions);
    }
}
