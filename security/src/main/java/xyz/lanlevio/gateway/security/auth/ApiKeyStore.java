package xyz.lanlevio.gateway.security.auth;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Interface for API key storage and validation.
 *
 * @see ApiKeyAuthentication
 */
public interface ApiKeyStore {

    /**
     * Validates an API key.
     *
     * @param apiKey the plain-text API key
     * @return authentication result with client ID and permissions
     */
    Optional<ApiKeyAuthentication> validate(String apiKey);

    /**
     * Creates a new API key.
     *
     * @param clientId the client identifier
     * @param permissions the permissions to grant
     * @param rateLimit the rate limit configuration
     * @return the result containing the generated API key
     */
    ApiKeyCreationResult create(String clientId, Set<String> permissions, ApiKeyAuthentication.RateLimitConfig rateLimit);

    /**
     * Creates a new API key with full options.
     *
     * @param command the creation parameters
     * @return the creation result
     */
    default ApiKeyCreationResult create(ApiKeyCreateCommand command) {
        // Only clientId, permissions and rateLimit are passed on. Name, description and expiresAt
        // are dropped unless a store overrides this method.
        return create(command.clientId(), command.permissions(), command.rateLimit());
    }

    /**
     * Revokes an API key.
     *
     * @param apiKeyId the API key identifier to revoke
     * @return true if the key was revoked
     */
    boolean revoke(String apiKeyId);

    /**
     * Lists API keys for a client.
     *
     * @param clientId the client identifier
     * @return list of API key info
     */
    default List<ApiKeyInfo> listByClientId(String clientId) {
        // Stores that do not support listing report no keys rather than failing.
        return List.of();
    }

    /**
     * Finds an API key by its ID.
     *
     * @param apiKeyId the API key ID
     * @param clientId the client ID (for authorization)
     * @return the API key info if found and owned by client
     */
    default Optional<ApiKeyInfo> findById(String apiKeyId, String clientId) {
        // Empty means not found or not owned by clientId; by default every lookup is empty.
        return Optional.empty();
    }

    /**
     * Rotates an API key.
     *
     * @param oldKeyId the old API key ID
     * @param clientId the client ID
     * @param gracePeriod the overlap period
     * @return the new API key creation result
     */
    default Optional<ApiKeyCreationResult> rotate(String oldKeyId, String clientId, Duration gracePeriod) {
        // By default rotation is unsupported, and this empty result cannot be told apart from an
        // unknown key.
        return Optional.empty();
    }

    /**
     * Records usage of an API key.
     *
     * @param apiKeyId the API key ID
     */
    default void recordUsage(String apiKeyId) {
        // Default no-op
    }

    /**
     * Result of API key creation.
     */
    record ApiKeyCreationResult(
            String apiKeyId,
            String apiKey,
            String clientId
    ) {
    }

    /**
     * Request to create a new API key.
     */
    record ApiKeyCreateCommand(
            String clientId,
            Set<String> permissions,
            ApiKeyAuthentication.RateLimitConfig rateLimit,
            String name,
            String description,
            Instant expiresAt
    ) {
        public static ApiKeyCreateCommand basic(String clientId, Set<String> permissions, ApiKeyAuthentication.RateLimitConfig rateLimit) {
            // Name, description and expiry stay null; a null expiresAt means the key never
            // expires.
            return new ApiKeyCreateCommand(clientId, permissions, rateLimit, null, null, null);
        }
    }

    /**
     * Information about an API key (without the actual key).
     */
    record ApiKeyInfo(
            String apiKeyId,
            String clientId,
            String name,
            String description,
            Set<String> permissions,
            ApiKeyAuthentication.RateLimitConfig rateLimit,
            Instant createdAt,
            Instant expiresAt,
            Instant lastUsedAt,
            boolean revoked,
            Instant revokedAt,
            String rotatedFromId,
            Instant rotationGraceUntil
    ) {
        /**
         * Checks if the key is expired.
         *
         * @return true if expired
         */
        public boolean isExpired() {
            // Null means no expiry. The key is still valid at the exact expiresAt instant, since
            // isAfter is strict.
            return expiresAt != null && Instant.now().isAfter(expiresAt);
        }

        /**
         * Checks if the key is active (not revoked or expired).
         *
         * @return true if active
         */
        public boolean isActive() {
            return !revoked && !isExpired();
        }

        /**
         * Gets the key status for display.
         *
         * @return status string: active, expired, revoked, grace_period
         */
        public String status() {
            // Checks run in priority order: revoked beats expired, and expired beats grace_period.
            // A revoked key inside its grace window therefore reports "revoked".
            if (revoked) {
                return "revoked";
            }
            if (isExpired()) {
                return "expired";
            }
            // A key in grace_period is still active according to isActive; the grace window only
            // changes the label.
            if (rotationGraceUntil != null && Instant.now().isBefore(rotationGraceUntil)) {
                return "grace_period";
            }
            return "active";
        }
    }
}
