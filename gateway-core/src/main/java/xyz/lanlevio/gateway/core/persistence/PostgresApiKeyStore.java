/*
 * Stores, checks, rotates and revokes API keys through an ApiKeyRepository, keeping each key two
 * ways: a PasswordEncoder hash for checking and an AES-GCM ciphertext that findSecretByClientId
 * can decrypt. create and rotate both produce a random raw key, hash it, encrypt it and save its
 * first 8 characters as a lookup prefix. validate uses that prefix to narrow the candidates before
 * comparing hashes, and it scans every active key only when the legacy flag is set and no prefix
 * matches. The encryption key is derived once from the master key and shared by encrypt and
 * decrypt, so stored ciphertexts only decrypt under the same master key.
 */
package xyz.lanlevio.gateway.core.persistence;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.password.PasswordEncoder;

import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;
import xyz.lanlevio.gateway.security.crypto.DigestPool;

/**
 * PostgreSQL-backed API key store with AES-GCM encrypted secrets.
 *
 * <p>API keys are stored securely:
 * <ul>
 *   <li>Keys are hashed with {@link PasswordEncoder} before storage</li>
 *   <li>Plaintext secrets are encrypted for potential key recovery</li>
 *   <li>Encryption key derived from a master key via SHA-256</li>
 * </ul>
 */
public class PostgresApiKeyStore implements ApiKeyStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresApiKeyStore.class);

    /**
     * GCM with no padding: the output is ciphertext of the same length as the input, followed by
     * the authentication tag.
     */
    private static final String ENCRYPTION_ALGO = "AES/GCM/NoPadding";
    /**
     * A fresh random 12-byte IV is drawn for every encryption and stored as the leading bytes of
     * the blob, so decrypt can read it back.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The tag length is given in bits: 128 bits adds 16 bytes after the ciphertext.
     */
    private static final int TAG_LENGTH = 128;
    /**
     * 32 random bytes encode to a 43-character raw key (32 × 8 / 6 = 42.67, rounded up, with no
     * padding).
     */
    private static final int KEY_BYTES = 32;

    private final ApiKeyRepository repository;
    private final PasswordEncoder passwordEncoder;
    /**
     * Built once in the constructor and reused by both encrypt and decrypt; a different master key
     * makes existing ciphertexts fail the GCM tag check.
     */
    private final SecretKeySpec encryptionKey;
    /**
     * This single generator supplies key ids, raw keys and IVs.
     */
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Read only in validate, when the prefix lookup returns no candidates.
     */
    private final boolean legacyFallbackEnabled;

    /**
     * Creates a new PostgreSQL API key store.
     *
     * @param repository Repository for API key data access
     * @param passwordEncoder Encoder for secure key hashing
     * @param masterKey Master encryption key
     */
    public PostgresApiKeyStore(ApiKeyRepository repository, PasswordEncoder passwordEncoder, String masterKey) {
        // The legacy full scan is off unless the four-argument constructor asks for it.
        this(repository, passwordEncoder, masterKey, false);
    }

    /**
     * Creates a new PostgreSQL API key store.
     *
     * @param repository Repository for API key data access
     * @param passwordEncoder Encoder for secure key hashing
     * @param masterKey Master encryption key
     * @param legacyFallbackEnabled true to enable O(N) fallback for keys without prefixes
     */
    public PostgresApiKeyStore(ApiKeyRepository repository, PasswordEncoder passwordEncoder,
                                String masterKey, boolean legacyFallbackEnabled) {
        this.repository = repository;
        this.passwordEncoder = passwordEncoder;
        // masterKey must be non-null, since deriveKey calls getBytes on it.
        this.encryptionKey = new SecretKeySpec(deriveKey(masterKey), "AES");
        this.legacyFallbackEnabled = legacyFallbackEnabled;
        LOGGER.info("api_key_store initialized storage=postgresql legacy_fallback={}", legacyFallbackEnabled);
    }

    @Override
    public Optional<ApiKeyAuthentication> validate(String apiKey) {
        LOGGER.debug("api_key_store validate_attempt");

        // At least 8 characters are needed because the prefix is substring(0, 8); a shorter key
        // would throw instead of failing cleanly.
        if (apiKey == null || apiKey.length() < 8) {
            LOGGER.debug("api_key_store validate_failed reason=invalid_key_format");
            return Optional.empty();
        }

        // Look up candidates by key prefix
        String keyPrefix = apiKey.substring(0, 8);
        // Several stored keys can share the same 8-character prefix, so this returns a list and
        // each candidate's hash is tested.
        List<ApiKey> candidates = repository.findByKeyPrefix(keyPrefix);

        if (candidates.isEmpty()) {
            // No matches by prefix - fall back to legacy full scan if enabled (for migration)
            if (legacyFallbackEnabled) {
                // The legacy scan runs only when no key has this prefix; if a prefix matched but
                // the hash did not, it is never tried.
                return validateLegacy(apiKey);
            }
            LOGGER.debug("api_key_store validate_failed reason=unknown_prefix");
            return Optional.empty();
        }

        // Try to match key against candidates (usually just 1)
        for (ApiKey key : candidates) {
            // The raw key is checked against each stored hash in turn, and candidates whose hash
            // does not match are skipped.
            if (!passwordEncoder.matches(apiKey, key.getSecretHash())) {
                continue;
            }

            // The first hash match decides the result: if that key is expired or revoked, the
            // method returns empty without trying the remaining candidates.
            if (key.isExpired()) {
                LOGGER.debug("api_key_store prefix_validate_expired api_key_id={}", key.getApiKeyId());
                return Optional.empty();
            }

            if (key.isRevoked()) {
                LOGGER.debug("api_key_store prefix_validate_revoked api_key_id={}", key.getApiKeyId());
                return Optional.empty();
            }

            // Usage is recorded only for a key that matched and is neither expired nor revoked.
            recordUsage(key.getApiKeyId());
            LOGGER.debug("api_key_store prefix_validate_success api_key_id={} client_id={}",
                key.getApiKeyId(), key.getClientId());
            return Optional.of(key.toAuthentication());
        }

        LOGGER.debug("api_key_store validate_failed reason=hash_mismatch candidates={}", candidates.size());
        return Optional.empty();
    }

    /**
     * Legacy O(N) validation for keys without prefix (for backwards compatibility).
     */
    private Optional<ApiKeyAuthentication> validateLegacy(String apiKey) {
        LOGGER.warn("api_key_store validate_legacy_fallback - consider migrating keys to use prefixes");
        // Every active key is loaded and hashed against, so the cost grows with the number of
        // keys.
        List<ApiKey> activeKeys = repository.findAllActive();

        for (ApiKey key : activeKeys) {
            if (passwordEncoder.matches(apiKey, key.getSecretHash())) {
                // Unlike the prefix path, an expired or revoked match does not end the search;
                // scanning continues with the next key.
                if (key.isExpired() || key.isRevoked()) {
                    LOGGER.debug("api_key_store legacy_validate_rejected api_key_id={} expired={} revoked={}",
                        key.getApiKeyId(), key.isExpired(), key.isRevoked());
                    continue;
                }

                recordUsage(key.getApiKeyId());
                LOGGER.debug("api_key_store legacy_validate_success api_key_id={} client_id={}",
                    key.getApiKeyId(), key.getClientId());
                return Optional.of(key.toAuthentication());
            }
        }

        LOGGER.debug("api_key_store validate_failed no_matching_key");
        return Optional.empty();
    }

    public ApiKeyCreationResult create(String clientId, Set<String> permissions,
                                       ApiKeyAuthentication.RateLimitConfig rateLimit) {
        // Wraps the three values in a basic command, so name, description and expiry come from
        // ApiKeyCreateCommand.basic.
        return create(ApiKeyCreateCommand.basic(clientId, permissions, rateLimit));
    }

    @Override
    public ApiKeyCreationResult create(ApiKeyCreateCommand command) {
        LOGGER.debug("api_key_store create_attempt client_id={}", command.clientId());

        String apiKeyId = generateApiKeyId();
        String rawKey = generateKey();
        // The hash serves validate, while the ciphertext serves findSecretByClientId; the raw key
        // itself is returned only in the result.
        String hashed = passwordEncoder.encode(rawKey);
        byte[] encrypted = encrypt(rawKey);

        ApiKey apiKey = new ApiKey(apiKeyId, command.clientId(), hashed, encrypted,
            command.permissions(), command.rateLimit());
        // The prefix is stored as plain text so that validate can find this key with
        // findByKeyPrefix.
        apiKey.setKeyPrefix(rawKey.substring(0, 8)); // Set prefix for prefix lookups
        apiKey.setName(command.name());
        apiKey.setDescription(command.description());
        apiKey.setExpiresAt(command.expiresAt());

        repository.save(apiKey);
        // The CREATED audit event is written after save, so it refers to a stored key.
        repository.recordAuditEvent(apiKeyId, "CREATED", null, command.clientId(), null);

        LOGGER.info("api_key_store create_success api_key_id={} client_id={}", apiKeyId, command.clientId());
        return new ApiKeyCreationResult(apiKeyId, rawKey, command.clientId());
    }

    @Override
    public boolean revoke(String apiKeyId) {
        LOGGER.debug("api_key_store revoke_attempt api_key_id={}", apiKeyId);
        // The repository's boolean alone decides whether an audit event is written and which log
        // line is emitted.
        boolean revoked = repository.markRevoked(apiKeyId);
        if (revoked) {
            repository.recordAuditEvent(apiKeyId, "REVOKED", null, null, null);
            LOGGER.info("api_key_store revoke_success api_key_id={}", apiKeyId);
        } else {
            LOGGER.warn("api_key_store revoke_not_found api_key_id={}", apiKeyId);
        }
        return revoked;
    }

    @Override
    public List<ApiKeyInfo> listByClientId(String clientId) {
        LOGGER.debug("api_key_store list_by_client_attempt client_id={}", clientId);
        List<ApiKey> keys = repository.findByClientId(clientId);
        // Mapping to ApiKeyInfo leaves out the secret hash and the encrypted secret.
        List<ApiKeyInfo> result = keys.stream()
            .map(this::toApiKeyInfo)
            .toList();
        LOGGER.debug("api_key_store list_by_client_success client_id={} count={}", clientId, result.size());
        return result;
    }

    @Override
    public Optional<ApiKeyInfo> findById(String apiKeyId, String clientId) {
        LOGGER.debug("api_key_store find_by_id_attempt api_key_id={} client_id={}", apiKeyId, clientId);
        // The key must match both the id and the client, so asking with another client's id yields
        // empty.
        return repository.findByApiKeyIdAndClientId(apiKeyId, clientId)
            .map(this::toApiKeyInfo);
    }

    @Override
    public Optional<ApiKeyCreationResult> rotate(String oldKeyId, String clientId, Duration gracePeriod) {
        LOGGER.debug("api_key_store rotate_attempt old_key_id={} client_id={} grace_period={}",
            oldKeyId, clientId, gracePeriod);

        // Find the old key and verify ownership
        Optional<ApiKey> oldKeyOpt = repository.findByApiKeyIdAndClientId(oldKeyId, clientId);
        if (oldKeyOpt.isEmpty()) {
            LOGGER.warn("api_key_store rotate_not_found old_key_id={} client_id={}", oldKeyId, clientId);
            return Optional.empty();
        }

        ApiKey oldKey = oldKeyOpt.get();
        // Only revocation blocks rotation; an expired old key can still be rotated.
        if (oldKey.isRevoked()) {
            LOGGER.warn("api_key_store rotate_already_revoked old_key_id={}", oldKeyId);
            return Optional.empty();
        }

        // Create new key with same permissions and rate limits
        String newApiKeyId = generateApiKeyId();
        String rawKey = generateKey();
        String hashed = passwordEncoder.encode(rawKey);
        byte[] encrypted = encrypt(rawKey);

        // The new key copies permissions, rate limit, name, description and the same absolute
        // expiry instant from the old key.
        ApiKey newKey = new ApiKey(newApiKeyId, clientId, hashed, encrypted,
            oldKey.getPermissions(), oldKey.getRateLimit());
        newKey.setKeyPrefix(rawKey.substring(0, 8)); // Set prefix for prefix lookups
        newKey.setName(oldKey.getName());
        newKey.setDescription(oldKey.getDescription());
        newKey.setExpiresAt(oldKey.getExpiresAt());
        newKey.setRotatedFromId(oldKeyId);

        // Set grace period on old key
        Instant graceUntil = Instant.now().plus(gracePeriod);
        oldKey.setRotationGraceUntil(graceUntil);

        // The steps run as separate repository calls in this order: the old key's grace time, then
        // the new key, then one audit event for each key.
        repository.updateRotationGraceUntil(oldKeyId, graceUntil);
        repository.save(newKey);
        repository.recordAuditEvent(oldKeyId, "ROTATED",
            "rotated_to=" + newApiKeyId + " grace_until=" + graceUntil, clientId, null);
        repository.recordAuditEvent(newApiKeyId, "CREATED",
            "rotated_from=" + oldKeyId, clientId, null);

        LOGGER.info("api_key_store rotate_success old_key_id={} new_key_id={} grace_until={}",
            oldKeyId, newApiKeyId, graceUntil);

        // The caller receives the raw new key only here, since the store keeps just its hash and
        // ciphertext.
        return Optional.of(new ApiKeyCreationResult(newApiKeyId, rawKey, clientId));
    }

    /**
     * Records usage of an API key.
     *
     * @param apiKeyId API key identifier
     */
    public void recordUsage(String apiKeyId) {
        // Failures are logged and swallowed, so a failed last-used update never turns a successful
        // validation into a failure.
        try {
            repository.updateLastUsedAt(apiKeyId);
        } catch (Exception e) {
            LOGGER.warn("api_key_store record_usage_failed api_key_id={} error={}", apiKeyId, e.getMessage());
        }
    }

    /**
     * Retrieves the plaintext secret for a client's active API key.
     *
     * @param clientId Client identifier
     * @return Decrypted secret if an active key exists
     */
    public Optional<String> findSecretByClientId(String clientId) {
        // When a client has several active keys, the secret is taken from the first one in the
        // repository's order.
        List<ApiKey> keys = repository.findActiveByClientId(clientId);
        if (keys.isEmpty()) {
            return Optional.empty();
        }
        ApiKey key = keys.get(0);
        // A key stored without a ciphertext yields empty rather than a decryption error.
        if (key.getEncryptedSecret() == null) {
            return Optional.empty();
        }
        return Optional.of(decrypt(key.getEncryptedSecret()));
    }

    private ApiKeyInfo toApiKeyInfo(ApiKey key) {
        return new ApiKeyInfo(key.getApiKeyId(), key.getClientId(), key.getName(), key.getDescription(),
            key.getPermissions(), key.getRateLimit(), key.getCreatedAt(), key.getExpiresAt(),
            key.getLastUsedAt(), key.isRevoked(), key.getRevokedAt(), key.getRotatedFromId(),
            key.getRotationGraceUntil());
    }

    private String generateApiKeyId() {
        // The id is the prefix key_ followed by up to 20 decimal digits; treating the value as
        // unsigned means no minus sign appears.
        return "key_" + Long.toUnsignedString(secureRandom.nextLong());
    }

    private String generateKey() {
        byte[] bytes = new byte[KEY_BYTES];
        secureRandom.nextBytes(bytes);
        // The URL-safe alphabet without padding yields 43 characters with no plus, slash or equals
        // signs.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private byte[] deriveKey(String masterKey) {
        // The digest bytes are used directly as the AES key, so the master key string is encoded
        // as UTF-8 before hashing.
        return DigestPool.sha256(masterKey.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] encrypt(String secret) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            secureRandom.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGO);
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new GCMParameterSpec(TAG_LENGTH, iv));
            byte[] cipherText = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));

            // The stored layout is IV, then ciphertext, then tag; a 43-character key gives 12 + 43
            // + 16 = 71 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(iv.length + cipherText.length);
            buffer.put(iv);
            buffer.put(cipherText);
            return buffer.array();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to encrypt API key", e);
        }
    }

    private String decrypt(byte[] encrypted) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(encrypted);
            byte[] iv = new byte[IV_LENGTH];
            buffer.get(iv);
            // Whatever follows the first 12 bytes is the ciphertext with its tag, which is the
            // form doFinal expects when decrypting.
            byte[] cipherText = new byte[buffer.remaining()];
            buffer.get(cipherText);

            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGO);
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new GCMParameterSpec(TAG_LENGTH, iv));
            // doFinal checks the tag, so a wrong key or altered bytes throw here, and the error is
            // wrapped as IllegalStateException.
            byte[] plain = cipher.doFinal(cipherText);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to decrypt API key", e);
        }
    }
}
