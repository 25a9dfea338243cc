package xyz.lanlevio.gateway.rest.apikey;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Repository interface for API key persistence.
 */
public interface ApiKeyRepository {

    /**
     * Saves an API key.
     *
     * @param apiKey the API key to save
     * @return the saved API key
     */
    ApiKey save(ApiKey apiKey);

    /**
     * Finds an API key by its ID.
     *
     * @param apiKeyId the API key ID
     * @return the API key if found
     */
    Optional<ApiKey> findByApiKeyId(String apiKeyId);

    /**
     * Finds an API key by its secret hash.
     *
     * @param secretHash the hash of the secret
     * @return the API key if found
     */
    Optional<ApiKey> findBySecretHash(String secretHash);

    /**
     * Finds an API key by ID and client ID.
     *
     * @param apiKeyId the API key ID
     * @param clientId the client ID
     * @return the API key if found
     */
    Optional<ApiKey> findByApiKeyIdAndClientId(String apiKeyId, String clientId);

    /**
     * Finds all API keys for a client.
     *
     * @param clientId the client ID
     * @return list of API keys
     */
    List<ApiKey> findByClientId(String clientId);

    /**
     * Finds all active API keys for a client.
     *
     * @param clientId the client ID
     * @return list of active API keys
     */
    List<ApiKey> findActiveByClientId(String clientId);

    /**
     * Finds an API key by its key prefix.
     *
     * @param keyPrefix the key prefix
     * @return the API key if found
     */
    Optional<ApiKey> findByKeyPrefix(String keyPrefix);

    /**
     * Finds all active API keys.
     *
     * @return list of all active API keys
     */
    List<ApiKey> findAllActive();

    /**
     * Updates the last used timestamp for an API key.
     *
     * @param apiKeyId the API key ID
     */
    void updateLastUsedAt(String apiKeyId);

    /**
     * Marks an API key as revoked.
     *
     * @param apiKeyId the API key ID
     * @return true if a key was revoked
     */
    boolean markRevoked(String apiKeyId);

    /**
     * Sets when a rotated key's grace period ends.
     *
     * @param apiKeyId the API key ID
     * @param graceUntil end of the grace period
     */
    void updateRotationGraceUntil(String apiKeyId, Instant graceUntil);

    /**
     * Finds keys in grace period that have expired.
     *
     * @return list of keys that should be fully revoked
     */
    List<ApiKey> findExpiredGracePeriodKeys();

    /**
     * Records an audit event for API key operations.
     *
     * @param apiKeyId the API key ID
     * @param eventType the type of event
     * @param details additional details
     * @param performedBy who performed the action
     * @param ipAddress the IP address
     */
    void recordAuditEvent(String apiKeyId, String eventType, String details, String performedBy, String ipAddress);
}
