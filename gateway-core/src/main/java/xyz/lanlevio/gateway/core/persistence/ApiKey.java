/*
 * Holds one API key record as a mutable bean. PostgresApiKeyRepository fills it column by column
 * when reading and reads it field by field when inserting. save then writes the generated id, and
 * a creation time if missing, back into the same object. isExpired compares the expiry with the
 * current clock, and toAuthentication builds an ApiKeyAuthentication from the client id, key id,
 * permissions, rate limit and creation time.
 */
package xyz.lanlevio.gateway.core.persistence;

import java.time.Instant;
import java.util.Set;

import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;

/**
 * A stored API key, one row of the {@code api_keys} table. Only the BCrypt hash of the key and
 * its encrypted copy are kept; the prefix serves lookups.
 */
public class ApiKey {

    /**
     * Database row id. It is never sent on insert and stays 0 until save reads the generated key
     * back.
     */
    private long id;
    private String apiKeyId;
    private String clientId;
    private String secretHash;
    private byte[] encryptedSecret;
    private String keyPrefix;
    private String name;
    private String description;
    /**
     * Defaults to an empty set, but rows read back with a null, blank or unreadable permissions
     * column get {"*"} from the repository's deserializer instead.
     */
    private Set<String> permissions = Set.of();
    /**
     * Starts as RateLimitConfig.DEFAULT; the full constructor and setRateLimit replace it with
     * whatever they are given, including null.
     */
    private ApiKeyAuthentication.RateLimitConfig rateLimit = ApiKeyAuthentication.RateLimitConfig.DEFAULT;
    /**
     * Null on a new object. save fills it from the application clock when still null, while a read
     * takes the row's created_at.
     */
    private Instant createdAt;
    private Instant expiresAt;
    private Instant lastUsedAt;
    private boolean revoked;
    private Instant revokedAt;
    /**
     * Works with rotationGraceUntil: findExpiredGracePeriodKeys returns unrevoked rows whose
     * rotation_grace_until lies in the past.
     */
    private String rotatedFromId;
    private Instant rotationGraceUntil;

    public ApiKey() {
    }

    /**
     * Leaves keyPrefix, name, description, the expiry and rotation fields and createdAt null. A
     * null permissions argument replaces the empty-set default.
     */
    public ApiKey(String apiKeyId, String clientId, String secretHash, byte[] encryptedSecret,
                  Set<String> permissions, ApiKeyAuthentication.RateLimitConfig rateLimit) {
        this.apiKeyId = apiKeyId;
        this.clientId = clientId;
        this.secretHash = secretHash;
        this.encryptedSecret = encryptedSecret;
        this.permissions = permissions;
        this.rateLimit = rateLimit;
    }

    /** True once the expiry time has passed; a key without expiry never expires. */
    public boolean isExpired() {
        // The boundary counts as expired: with expiresAt at 10:00 and now exactly 10:00, isBefore
        // is false, so the key is expired, matching the repository's expires_at >
        // CURRENT_TIMESTAMP filter.
        return expiresAt != null && !Instant.now().isBefore(expiresAt);
    }

    public ApiKeyAuthentication toAuthentication() {
        // Set.copyOf throws NullPointerException on a null set or null element. A missing
        // createdAt falls back to the moment of the call, so two calls on an unsaved key can
        // report different times.
        return new ApiKeyAuthentication(clientId, apiKeyId, Set.copyOf(permissions), rateLimit,
                createdAt != null ? createdAt : Instant.now());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getApiKeyId() {
        return apiKeyId;
    }

    public void setApiKeyId(String apiKeyId) {
        this.apiKeyId = apiKeyId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecretHash() {
        return secretHash;
    }

    public void setSecretHash(String secretHash) {
        this.secretHash = secretHash;
    }

    public byte[] getEncryptedSecret() {
        return encryptedSecret;
    }

    public void setEncryptedSecret(byte[] encryptedSecret) {
        this.encryptedSecret = encryptedSecret;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }

    public ApiKeyAuthentication.RateLimitConfig getRateLimit() {
        return rateLimit;
    }

    public void setRateLimit(ApiKeyAuthentication.RateLimitConfig rateLimit) {
        this.rateLimit = rateLimit;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Instant expiresAt) {
        this.expiresAt = expiresAt;
    }

    public Instant getLastUsedAt() {
        return lastUsedAt;
    }

    public void setLastUsedAt(Instant lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    public Instant getRevokedAt() {
        return revokedAt;
    }

    public void setRevokedAt(Instant revokedAt) {
        this.revokedAt = revokedAt;
    }

    public String getRotatedFromId() {
        return rotatedFromId;
    }

    public void setRotatedFromId(String rotatedFromId) {
        this.rotatedFromId = rotatedFromId;
    }

    public Instant getRotationGraceUntil() {
        return rotationGraceUntil;
    }

    public void setRotationGraceUntil(Instant rotationGraceUntil) {
        this.rotationGraceUntil = rotationGraceUntil;
    }
}
