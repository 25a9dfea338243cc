/*
 * Keeps API keys in two concurrent maps that share the same StoredKey objects: one keyed by id,
 * used by revoke, and one keyed by the Base64 SHA-256 of the raw key, used by validate. create
 * fills both, so checking a presented key takes one hash and one map lookup. Nothing is persisted,
 * and the raw key appears only in the returned ApiKeyCreationResult.
 */
package xyz.lanlevio.gateway.app.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;

/**
 * Simple in-memory store for API keys. Only SHA-256 hashes of the keys are kept.
 */
public class InMemoryApiKeyStore implements ApiKeyStore {

    private final Map<String, StoredKey> keysById = new ConcurrentHashMap<>();
    /**
     * The hash is unsalted and deterministic, so the same raw key always maps to the same entry.
     */
    private final Map<String, StoredKey> keysByHash = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public Optional<ApiKeyAuthentication> validate(String apiKey) {
        String hash = hash(apiKey);
        StoredKey stored = keysByHash.get(hash);
        // The flag is checked as well as the map, because a concurrent validate may read the entry
        // just before revoke removes it.
        if (stored == null || stored.revoked) {
            return Optional.empty();
        }
        ApiKeyAuthentication auth = new ApiKeyAuthentication(
                stored.clientId,
                stored.apiKeyId,
                stored.permissions,
                stored.rateLimit);
        return Optional.of(auth);
    }

    public ApiKeyCreationResult create(String clientId, Set<String> permissions,
            ApiKeyAuthentication.RateLimitConfig rateLimit) {
        String apiKeyId = "key_" + Long.toUnsignedString(random.nextLong());
        String apiKey = generateKey();
        String hash = hash(apiKey);
        StoredKey stored = new StoredKey(apiKeyId, clientId, permissions, rateLimit, hash, false);
        keysById.put(apiKeyId, stored);
        keysByHash.put(hash, stored);
        return new ApiKeyCreationResult(apiKeyId, apiKey, clientId);
    }

    @Override
    public boolean revoke(String apiKeyId) {
        StoredKey stored = keysById.get(apiKeyId);
        if (stored == null) {
            return false;
        }
        // The flag is set before the removal, so a validate already holding this entry sees it as
        // revoked; keysById keeps the entry, so revoking again still returns true.
        stored.revoked = true;
        keysByHash.values().removeIf(k -> k.apiKeyId.equals(apiKeyId));
        return true;
    }

    private String generateKey() {
        // 24 bytes encode to exactly 32 Base64 characters, so there is no padding to strip.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hashed);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    private static class StoredKey {
        private final String apiKeyId;
        private final String clientId;
        private final Set<String> permissions;
        private final ApiKeyAuthentication.RateLimitConfig rateLimit;
        private final String hash;
        /**
         * Volatile so that the write in revoke is visible to validate on other threads.
         */
        private volatile boolean revoked;

        private StoredKey(String apiKeyId, String clientId, Set<String> permissions,
                          ApiKeyAuthentication.RateLimitConfig rateLimit, String hash, boolean revoked) {
            this.apiKeyId = apiKeyId;
            this.clientId = clientId;
            this.permissions = permissions;
            this.rateLimit = rateLimit;
            this.hash = hash;
            this.revoked = revoked;
        }
    }
}
