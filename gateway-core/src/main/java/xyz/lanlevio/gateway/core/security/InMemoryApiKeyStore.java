/*
 * Keeps API keys in memory in two size-bounded Caffeine caches: one keyed by key id for revocation
 * and counting, one keyed by a Base64 SHA-256 digest of the raw key for validation. create()
 * generates a random id and raw key, stores the same StoredKey object in both caches and returns
 * the raw key; only its digest is kept. validate() hashes the presented key and looks it up, while
 * revoke() flags the record and drops it from the digest cache. Nothing persists across restarts.
 */
package xyz.lanlevio.gateway.core.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;
import java.util.Set;

import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;
import xyz.lanlevio.gateway.security.crypto.DigestPool;

public class InMemoryApiKeyStore implements ApiKeyStore {

    /**
     * Applies to each cache separately, so each index holds up to 10000 entries; this also keeps
     * the int cast in size() exact.
     */
    private static final int MAX_KEYS = 10000;

    /** Primary index: API key ID → stored key. */
    private final Cache<String, StoredKey> keysById;
    /** Lookup index: base64(sha256(rawApiKey)) → stored key. */
    private final Cache<String, StoredKey> keysByHash;
    private final SecureRandom random = new SecureRandom();

    public InMemoryApiKeyStore() {
        // Each cache evicts on its own once it passes MAX_KEYS; a key evicted from the id index is
        // also dropped from the hash index, so it cannot stay valid without being revocable.
        this.keysByHash = Caffeine.newBuilder()
                .maximumSize(MAX_KEYS)
                .recordStats()
                .build();
        // keysByHash must be assigned first: the listener below reads that final field by simple
        // name, which the compiler allows only once it is definitely assigned.
        this.keysById = Caffeine.newBuilder()
                .maximumSize(MAX_KEYS)
                .recordStats()
                .removalListener((String id, StoredKey value, RemovalCause cause) -> {
                    // wasEvicted() is true for size-based eviction but not for explicit removal or
                    // replacement, and the two-argument remove deletes the digest entry only while
                    // it still maps to this same record.
                    if (value != null && cause.wasEvicted()) {
                        keysByHash.asMap().remove(value.hash, value);
                    }
                })
                .build();
    }

    @Override
    public Optional<ApiKeyAuthentication> validate(String apiKey) {
        // A null apiKey throws NullPointerException inside hash(); the revoked check covers a
        // record read before revoke() removed it from the digest cache.
        String hash = hash(apiKey);
        StoredKey stored = keysByHash.getIfPresent(hash);
        if (stored == null || stored.revoked) {
            return Optional.empty();
        }
        ApiKeyAuthentication auth = new ApiKeyAuthentication(
                stored.clientId,
                stored.apiKeyId,
                stored.permissions,
                stored.rateLimit
        );
        return Optional.of(auth);
    }

    public ApiKeyCreationResult create(String clientId, Set<String> permissions, ApiKeyAuthentication.RateLimitConfig rateLimit) {
        // Ids are "key_" followed by an unsigned 64-bit number, which has at most 20 digits.
        String apiKeyId = "key_" + Long.toUnsignedString(random.nextLong());
        String apiKey = generateKey();
        String hash = hash(apiKey);
        StoredKey stored = new StoredKey(apiKeyId, clientId, permissions, rateLimit, hash, false);
        keysById.put(apiKeyId, stored);
        // Both puts store the same object, so the revoked flag set through keysById is also seen
        // through keysByHash.
        keysByHash.put(hash, stored);
        return new ApiKeyCreationResult(apiKeyId, apiKey, clientId);
    }

    @Override
    public boolean revoke(String apiKeyId) {
        StoredKey stored = keysById.getIfPresent(apiKeyId);
        if (stored == null) {
            return false;
        }
        // The record stays in keysById, so size() keeps counting revoked keys until they are
        // evicted.
        stored.revoked = true;
        // Remove from hash index so validate() no longer finds it
        keysByHash.asMap().values().removeIf(k -> k.apiKeyId.equals(apiKeyId));
        return true;
    }

    /** Number of keys currently in the store. */
    public int size() {
        return (int) keysById.estimatedSize();
    }

    /** Cache statistics (hits, misses, evictions). */
    public CacheStats stats() {
        // Returns only the id cache's statistics; keysByHash records its own, which are not
        // exposed.
        return keysById.stats();
    }

    private String generateKey() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String hash(String value) {
        byte[] hashed = DigestPool.sha256(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(hashed);
    }

    private static class StoredKey {
        private final String apiKeyId;
        private final String clientId;
        private final Set<String> permissions;
        private final ApiKeyAuthentication.RateLimitConfig rateLimit;
        private final String hash;
        /**
         * Marked volatile so that a revoke on one thread is seen by validate() on another.
         */
        private volatile boolean revoked;

        private StoredKey(String apiKeyId, String clientId, Set<String> permissions, ApiKeyAuthentication.RateLimitConfig rateLimit, String hash, boolean revoked) {
            this.apiKeyId = apiKeyId;
            this.clientId = clientId;
            this.permissions = permissions;
            this.rateLimit = rateLimit;
            this.hash = hash;
            this.revoked = revoked;
        }
    }
}
