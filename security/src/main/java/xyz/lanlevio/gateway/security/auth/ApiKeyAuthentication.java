package xyz.lanlevio.gateway.security.auth;

import java.time.Instant;
import java.util.Collections;
import java.util.Set;

/**
 * Represents an authenticated API key.
 *
 * @param clientId the client identifier
 * @param apiKeyId the API key identifier (not the key itself for security)
 * @param permissions set of permissions granted to this API key
 * @param rateLimit rate limit configuration for this key
 * @param createdAt timestamp when key was created
 */
public record ApiKeyAuthentication(
        String clientId,
        String apiKeyId,
        Set<String> permissions,
        RateLimitConfig rateLimit,
        Instant createdAt
) {
    /**
     * Creates an API key authentication with an unmodifiable view of permissions.
     */
    public ApiKeyAuthentication(String clientId, String apiKeyId, Set<String> permissions, RateLimitConfig rateLimit) {
        // The set is wrapped, not copied: callers cannot modify it through this record, but
        // changes made through the original reference still show. createdAt is taken at
        // construction time.
        this(clientId, apiKeyId, Collections.unmodifiableSet(permissions), rateLimit, Instant.now());
    }

    /**
     * Checks if this authentication has a specific permission.
     *
     * @param permission the permission to check
     * @return true if the permission is granted
     */
    public boolean hasPermission(String permission) {
        // Only "*" acts as a wildcard here. "admin" and resource wildcards such as "identity:*"
        // grant nothing beyond themselves, unlike PermissionEvaluator.hasPermission.
        return permissions.contains("*") || permissions.contains(permission);
    }

    /**
     * Checks if this authentication has admin privileges.
     *
     * @return true if the key has admin permission
     */
    public boolean isAdmin() {
        // True for a key holding "admin" or "*".
        return hasPermission("admin");
    }

    /**
     * Rate limit configuration for an API key.
     *
     * @param requestsPerMinute maximum requests per minute
     * @param requestsPerHour maximum requests per hour
     */
    public record RateLimitConfig(
            int requestsPerMinute,
            int requestsPerHour
    ) {
        /**
         * Default rate limit: 60 requests per minute, 1000 per hour.
         */
        public static final RateLimitConfig DEFAULT = new RateLimitConfig(60, 1000);

        /**
         * Unlimited rate limit.
         */
        public static final RateLimitConfig UNLIMITED = new RateLimitConfig(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
}
