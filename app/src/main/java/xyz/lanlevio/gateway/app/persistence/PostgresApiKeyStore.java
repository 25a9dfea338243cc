/*
 * Stores API keys through the repository in two forms: a PasswordEncoder hash for checking
 * presented keys, and an AES-GCM ciphertext of the raw key that findSecretByClientId can decrypt
 * later. The AES key is the SHA-256 digest of the master key, built once in the constructor and
 * shared by encrypt and decrypt. Each new key is saved with its first 8 characters as a lookup
 * prefix; validate looks up that prefix first and scans all active keys only when no row has it.
 * create and rotate run the same generate, hash, encrypt, save and audit steps, and rotate also
 * sets a grace deadline on the old key.
 */
package xyz.lanlevio.gateway.app.persistence;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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

import xyz.lanlevio.gateway.rest.apikey.ApiKey;
import xyz.lanlevio.gateway.rest.apikey.ApiKeyRepository;
import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;

/**
 * PostgreSQL-backed API key storage implementation.
 * Provides encrypted at-rest storage for API key secrets.
 */
public class PostgresApiKeyStore implements ApiKeyStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresApiKeyStore.class);
    private static final String ENCRYPTION_ALGO = "AES/GCM/NoPadding";
    /**
     * GCM's usual 12-byte nonce; encrypt writes it in front of the ciphertext and decrypt reads
     * exactly this many bytes back.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Tag length in bits (16 bytes), which the cipher appends to the ciphertext.
     */
    private static final int TAG_LENGTH = 128;
    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters without padding, so every generated
     * key is long enough for the 8-character prefix.
     */
    private static final int KEY_BYTES = 32;

    private final ApiKeyRepository repository;
    private final PasswordEncoder passwordEncoder;
    private final SecretKeySpec encryptionKey;
    /**
     * One generator serves key ids, raw keys and IVs.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Creates a PostgreSQL API key store.
     *
     * @param repository      the API key repository
     * @param passwordEncoder encoder for validating key hashes
     * @param masterKey       master key from which the AES encryption key is derived (SHA-256)
     */
    public PostgresApiKeyStore(
            ApiKeyRepository repository,
            PasswordEncoder passwordEncoder,
            String masterKey) {
        this.repository = repository;
        this.passwordEncoder = passwordEncoder;
        // The key is derived once; deriveKey catches any Exception, so a null masterKey surfaces
        // as IllegalStateException here.
        this.encryptionKey = new SecretKeySpec(deriveKey(masterKey), "AES");
        LOGGER.info("api_key_store initialized storage=postgresql");
    }

    public Optional<ApiKeyAuthentication> validate(String apiKey) {
        LOGGER.debug("api_key_store validate_attempt");
        // Keys shorter than 8 characters cannot carry the lookup prefix, and substring(0, 8) would
        // throw on them.
        if (apiKey == null || apiKey.length() < 8) {
            LOGGER.debug("api_key_store validate_failed reason=invalid_key_format");
            return Optional.empty();
        }

        // Extract prefix for lookup
        String keyPrefix = apiKey.substring(0, 8);
        // The prefix only selects one candidate row; the full key is still checked against that
        // row's hash below.
        Optional<ApiKey> keyOpt = repository.findByKeyPrefix(keyPrefix);

        // An unknown prefix does not fail at once but goes to the full scan, which runs one hash
        // check per active key.
        if (keyOpt.isEmpty()) {
            // Fallback: try direct match for legacy keys (no prefix)
            return validateLegacy(apiKey);
        }

        ApiKey key = keyOpt.get();

        // Validate the full key against the hash
        if (!passwordEncoder.matches(apiKey, key.getSecretHash())) {
            LOGGER.debug("api_key_store validate_failed reason=hash_mismatch");
            return Optional.empty();
        }

        // Expiry and revocation are checked only after the hash matches, so these debug lines
        // never fire for a wrong key; the caller gets the same empty Optional in every failure
        // case.
        if (key.isExpired()) {
            LOGGER.debug("api_key_store validate_expired api_key_id={}", key.getApiKeyId());
            return Optional.empty();
        }

        if (key.isRevoked()) {
            LOGGER.debug("api_key_store validate_revoked api_key_id={}", key.getApiKeyId());
            return Optional.empty();
        }

        // Update last used timestamp
        recordUsage(key.getApiKeyId());

        LOGGER.debug("api_key_store validate_success api_key_id={} client_id={}",
                key.getApiKeyId(), key.getClientId());

        // Usage is recorded before returning, and recordUsage swallows repository errors, so a
        // failed timestamp update never rejects a valid key.
        return Optional.of(key.toAuthentication());
    }

    /**
     * Tries keys in the order findAllActive returns them and returns the first whose hash matches
     * and which is not expired; an expired match is skipped rather than ending the search.
     */
    private Optional<ApiKeyAuthentication> validateLegacy(String apiKey) {
        LOGGER.warn("api_key_store validate_legacy_fallback - consider migrating keys to use prefixes");
        // For keys without prefix, try validating against all active keys
        List<ApiKey> activeKeys = repository.findAllActive();
        for (ApiKey key : activeKeys) {
            if (passwordEncoder.matches(apiKey, key.getSecretHash())) {
                if (key.isExpired()) {
                    LOGGER.debug("api_key_store validate_expired api_key_id={}", key.getApiKeyId());
                    continue;
                }

                recordUsage(key.getApiKeyId());
                LOGGER.debug("api_key_store validate_success api_key_id={} client_id={}",
                        key.getApiKeyId(), key.getClientId());
                return Optional.of(key.toAuthentication());
            }
        }

        LOGGER.debug("api_key_store validate_failed no_matching_key");
        return Optional.empty();
    }

    /**
     * Wraps the three values with ApiKeyCreateCommand.basic so both overloads share one creation
     * sequence.
     */
    public ApiKeyCreationResult create(String clientId, Set<String> permissions,
            ApiKeyAuthentication.RateLimitConfig rateLimit) {
        return create(ApiKeyCreateCommand.basic(clientId, permissions, rateLimit));
    }

    @Override
    public ApiKeyCreationResult create(ApiKeyCreateCommand command) {
        LOGGER.debug("api_key_store create_attempt client_id={}", command.clientId());

        String apiKeyId = generateApiKeyId();
        String rawKey = generateKey();
        // The raw key leaves this method only in the returned result and, through its first 8
        // characters, as the lookup prefix.
        String hashed = passwordEncoder.encode(rawKey);
        byte[] encrypted = encrypt(rawKey);

        ApiKey apiKey = new ApiKey(
                apiKeyId,
                command.clientId(),
                hashed,
                encrypted,
                command.permissions(),
                command.rateLimit()
        );
        // Must be the same 8 characters that validate extracts, or the prefix lookup would miss
        // this key.
        apiKey.setKeyPrefix(rawKey.substring(0, 8));
        apiKey.setName(command.name());
        apiKey.setDescription(command.description());
        apiKey.setExpiresAt(command.expiresAt());

        // Saved before the audit event is written, so if save throws, no CREATED event is
        // recorded.
        repository.save(apiKey);
        repository.recordAuditEvent(apiKeyId, "CREATED", null, command.clientId(), null);

        LOGGER.info("api_key_store create_success api_key_id={} client_id={}",
                apiKeyId, command.clientId());

        return new ApiKeyCreationResult(apiKeyId, rawKey, command.clientId());
    }

    @Override
    public boolean revoke(String apiKeyId) {
        LOGGER.debug("api_key_store revoke_attempt api_key_id={}", apiKeyId);

        // The returned boolean decides both whether an audit event is written and what the caller
        // gets; false is logged as not found.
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
        // toApiKeyInfo copies metadata only, so neither the hash nor the encrypted secret is
        // returned by list or find.
        List<ApiKeyInfo> result = keys.stream()
                .map(this::toApiKeyInfo)
                .toList();

        LOGGER.debug("api_key_store list_by_client_success client_id={} count={}",
                clientId, result.size());

        return result;
    }

    @Override
    public Optional<ApiKeyInfo> findById(String apiKeyId, String clientId) {
        LOGGER.debug("api_key_store find_by_id_attempt api_key_id={} client_id={}",
                apiKeyId, clientId);

        // Matching on both id and client id makes another client's key look the same as a missing
        // one.
        return repository.findByApiKeyIdAndClientId(apiKeyId, clientId)
                .map(this::toApiKeyInfo);
    }

    @Override
    public Optional<ApiKeyCreationResult> rotate(String oldKeyId, String clientId, Duration gracePeriod) {
        LOGGER.debug("api_key_store rotate_attempt old_key_id={} client_id={} grace_period={}",
                oldKeyId, clientId, gracePeriod);

        Optional<ApiKey> oldKeyOpt = repository.findByApiKeyIdAndClientId(oldKeyId, clientId);
        if (oldKeyOpt.isEmpty()) {
            LOGGER.warn("api_key_store rotate_not_found old_key_id={} client_id={}",
                    oldKeyId, clientId);
            return Optional.empty();
        }

        ApiKey oldKey = oldKeyOpt.get();
        // Revoked keys cannot be rotated; expired ones can, and the new key inherits the same
        // expiresAt.
        if (oldKey.isRevoked()) {
            LOGGER.warn("api_key_store rotate_already_revoked old_key_id={}", oldKeyId);
            return Optional.empty();
        }

        // Create new key
        String newApiKeyId = generateApiKeyId();
        String rawKey = generateKey();
        String hashed = passwordEncoder.encode(rawKey);
        byte[] encrypted = encrypt(rawKey);

        ApiKey newKey = new ApiKey(
                newApiKeyId,
                clientId,
                hashed,
                encrypted,
                oldKey.getPermissions(),
                oldKey.getRateLimit()
        );
        newKey.setKeyPrefix(rawKey.substring(0, 8));
        newKey.setName(oldKey.getName());
        newKey.setDescription(oldKey.getDescription());
        newKey.setExpiresAt(oldKey.getExpiresAt());
        // Besides expiry, the new key copies the old key's permissions, rate limit, name and
        // description, and links back through rotatedFromId.
        newKey.setRotatedFromId(oldKeyId);

        // Set grace period on old key
        Instant graceUntil = Instant.now().plus(gracePeriod);
        oldKey.setRotationGraceUntil(graceUntil);

        repository.save(newKey);
        // oldKey itself is never passed to save, so the deadline set on the object above is
        // written to storage through this call.
        repository.updateRotationGraceUntil(oldKeyId, graceUntil);
        repository.recordAuditEvent(oldKeyId, "ROTATED",
                "rotated_to=" + newApiKeyId + " grace_until=" + graceUntil, clientId, null);
        // Two audit events link the pair: ROTATED on the old key names the new id, and CREATED on
        // the new key names the old one.
        repository.recordAuditEvent(newApiKeyId, "CREATED",
                "rotated_from=" + oldKeyId, clientId, null);

        LOGGER.info("api_key_store rotate_success old_key_id={} new_key_id={} grace_until={}",
                oldKeyId, newApiKeyId, graceUntil);

        return Optional.of(new ApiKeyCreationResult(newApiKeyId, rawKey, clientId));
    }

    /**
     * Catches every Exception and logs only its message, so callers of validate never see a failed
     * last-used update.
     */
    public void recordUsage(String apiKeyId) {
        try {
            repository.updateLastUsedAt(apiKeyId);
        } catch (Exception e) {
            LOGGER.warn("api_key_store record_usage_failed api_key_id={} error={}",
                    apiKeyId, e.getMessage());
        }
    }

    /**
     * Uses the first row of findActiveByClientId, so with several active keys the choice follows
     * the repository's ordering. A row without an encrypted secret gives empty, while a failed
     * decryption throws IllegalStateException.
     */
    public Optional<String> findSecretByClientId(String clientId) {
        List<ApiKey> keys = repository.findActiveByClientId(clientId);
        if (keys.isEmpty()) {
            return Optional.empty();
        }

        ApiKey key = keys.get(0);
        if (key.getEncryptedSecret() == null) {
            return Optional.empty();
        }

        return Optional.of(decrypt(key.getEncryptedSecret()));
    }

    private ApiKeyInfo toApiKeyInfo(ApiKey key) {
        return new ApiKeyInfo(
                key.getApiKeyId(),
                key.getClientId(),
                key.getName(),
                key.getDescription(),
                key.getPermissions(),
                key.getRateLimit(),
                key.getCreatedAt(),
                key.getExpiresAt(),
                key.getLastUsedAt(),
                key.isRevoked(),
                key.getRevokedAt(),
                key.getRotatedFromId(),
                key.getRotationGraceUntil()
        );
    }

    private String generateApiKeyId() {
        // Printing the random long as unsigned means the id never contains a minus sign.
        return "key_" + Long.toUnsignedString(secureRandom.nextLong());
    }

    private String generateKey() {
        byte[] bytes = new byte[KEY_BYTES];
        secureRandom.nextBytes(bytes);
        // The URL-safe alphabet without padding keeps '+', '/' and '=' out of the key.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private byte[] deriveKey(String masterKey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 always yields 32 bytes, so the result is an AES-256 key whatever the master
            // key's length.
            return digest.digest(masterKey.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to derive encryption key", e);
        }
    }

    private byte[] encrypt(String secret) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV is drawn on every call; GCM relies on an IV never repeating under the
            // same key.
            secureRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGO);
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new GCMParameterSpec(TAG_LENGTH, iv));
            byte[] cipherText = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by the ciphertext and tag; for a 43-character key that
            // is 12 + 43 + 16 = 71 bytes.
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
            // Assumes encrypt's layout. A blob shorter than 12 bytes makes get throw
            // BufferUnderflowException, and data written under a different master key fails the
            // tag check; both become IllegalStateException.
            buffer.get(iv);
            byte[] cipherText = new byte[buffer.remaining()];
            buffer.get(cipherText);
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGO);
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new GCMParameterSpec(TAG_LENGTH, iv));
            byte[] plain = cipher.doFinal(cipherText);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to decrypt API key", e);
        }
    }
}
