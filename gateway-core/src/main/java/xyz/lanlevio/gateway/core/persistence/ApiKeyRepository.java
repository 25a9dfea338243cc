package xyz.lanlevio.gateway.core.persistence;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Repository for API key persistence operations.
 * Provides CRUD operations for API keys stored in the database.
 */
public interface ApiKeyRepository {

    /**
     * Save a new API key.
     *
     * @param apiKey the API key to save
     * @return the saved API key with generated ID
     */
    ApiKey save(ApiKey apiKey);

    /**
     * Find an API key by its public identifier.
     *
     * @param apiKeyId the public API key ID
     * @return the API key if found
     */
    Optional<ApiKey> findByApiKeyId(String apiKeyId);

    /**
     * Find an API key by its secret hash.
     *
     * @param secretHash the hash of the secret
     * @return the API key if found
     */
    Optional<ApiKey> findBySecretHash(String secretHash);

    /**
     * Find an API key by its public ID and owning client.
     *
     * @param apiKeyId the public API key ID
     * @param clientId the owning client ID
     * @return the API key if found
     */
    Optional<ApiKey> findByApiKeyIdAndClientId(String apiKeyId, String clientId);

    /**
     * Find all active (non-expired, non-revoked) API keys for a client.
     *
     * @param clientId the client identifier
     * @return list of active API keys
     */
    List<ApiKey> findActiveByClientId(String clientId);

    /**
     * Find API keys for candidate lookup by their stored prefix.
     *
     * @param keyPrefix the first characters of the raw key
     * @return matching API keys
     */
    List<ApiKey> findByKeyPrefix(String keyPrefix);

    /**
     * Find all API keys for a client (including revoked and expired).
     *
     * @param clientId the client identifier
     * @return list of all API keys
     */
    List<ApiKey> findByClientId(String clientId);

    /**
     * Find all active API keys across all clients.
     *
     * @return list of active API keys
     */
    List<ApiKey> findAllActive();

    /**
     * Update the last used timestamp for an API key.
     *
     * @param apiKeyId the API key ID to update
     */
    void updateLastUsedAt(String apiKeyId);

    /**
     * Set the end of the rotation grace period for an API key.
     *
     * @param apiKeyId the API key ID to update
     * @param rotationGraceUntil the end of the grace period
     */
    void updateRotationGraceUntil(String apiKeyId, Instant rotationGraceUntil);

    /**
     * Mark an API key as revoked.
     *
     * @param apiKeyId the API key ID to revoke
     * @return true if the key was found and revoked
     */
    boolean markRevoked(String apiKeyId);

    /**
     * Find API keys that have passed their grace period and should be revoked.
     *
     * @return list of API keys due for revocation
     */
    List<ApiKey> findExpiredGracePeriodKeys();

    /**
     * Record an audit event for an API key.
     *
     * @param apiKeyId the API key ID
     * @param eventType the type of event
     * @param details additional details (can be null)
     * @param performedBy who performed the action
     * @param ipAddress the IP address
     */
    void recordAuditEvent(String apiKeyId, String eventType, String details, String performedBy, String ipAddress);
}
