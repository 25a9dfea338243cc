/*
 * Describes a stored API key, with its limits, timestamps, revocation flag and status, but not the
 * key value.
 */
package xyz.lanlevio.gateway.api.dto.apikey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.util.Set;

/**
 * Information about an existing API key (without the actual key value).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ApiKeyInfoResponse(
    String apiKeyId,
    String clientId,
    String name,
    String description,
    Set<String> permissions,
    int requestsPerMinute,
    int requestsPerHour,
    Instant createdAt,
    Instant expiresAt,
    Instant lastUsedAt,
    boolean revoked,
    Instant revokedAt,
    String status
) {
    public ApiKeyInfoResponse {
        // A null set stays null; any other set becomes an unmodifiable copy, so later changes to
        // the caller's set don't show here.
        permissions = permissions == null ? null : Set.copyOf(permissions);
    }
}
