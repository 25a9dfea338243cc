/*
 * Holds API keys in concurrent maps, storing each raw key only as a PasswordEncoder hash plus an
 * AES-GCM ciphertext sealed with a key derived from the master key string. Keys come either from
 * create(), which generates a random key, or from registerKey(), which takes a configured key and
 * an optional secret. validate() narrows the candidates by the key's first eight characters
 * through prefixToKeyIds, then runs passwordEncoder.matches on each live record in that list.
 * revoke() swaps in a revoked copy and removes the id from the prefix index, and
 * findSecretByClientId() decrypts whatever ciphertext the client's latest record holds.
 */
package xyz.lanlevio.gateway.core.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
 * Secure API key store backed by hashed secrets and encrypted storage.
 */
public class SecureApiKeyStore implements ConfigurableApiKeyStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecureApiKeyStore.class);
    private static final String ENCRYPTION_ALGO = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;
    private static final int KEY_PREFIX_LENGTH = 8;

    /**
     * Records are immutable; revoke() puts in a new copy instead of changing the stored one.
     */
    private final Map<String, KeyRecord> keysById = new ConcurrentHashMap<>();
    /**
     * Holds one key id per client: a later create() or registerKey() for the same client
     * overwrites it, while the earlier record stays in keysById and still validates.
     */
    private final Map<String, String> clientToKeyId = new ConcurrentHashMap<>();
    /** First {@value #KEY_PREFIX_LENGTH} chars of the raw API key → list of keyIds with that prefix.
     *  Narrows the records checked during validation. */
    private final Map<String, List<String>> prefixToKeyIds = new ConcurrentHashMap<>();
    private final SecureRandom secureRandom = new SecureRandom();
    private final PasswordEncoder passwordEncoder;
    private final SecretKeySpec encryptionKey;

    public SecureApiKeyStore(String masterKey, PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
        // SHA-256 of the master key yields 32 bytes, so the cipher runs as AES-256; a null
        // masterKey throws NullPointerException here.
        this.encryptionKey = new SecretKeySpec(deriveKey(masterKey), "AES");
    }

    @Override
    public Optional<ApiKeyAuthentication> validate(String apiKey) {
        // Keys shorter than eight characters are never indexed, so they can be rejected before any
        // lookup.
        if (apiKey == null || apiKey.length() < KEY_PREFIX_LENGTH) {
            return Optional.empty();
        }

        String prefix = apiKey.substring(0, KEY_PREFIX_LENGTH);
        // Lists in this map are immutable copies, so iterating one here is unaffected by a
        // concurrent index update, which replaces the list instead of changing it.
        List<String> keyIds = prefixToKeyIds.get(prefix);
        if (keyIds == null) {
            return Optional.empty();
        }

        for (String keyId : keyIds) {
            KeyRecord record = keysById.get(keyId);
            // revoke() writes the revoked copy before unindexing, so a key id can still sit in the
            // list while its record is already revoked; this check skips it.
            if (record == null || record.revoked()) {
                continue;
            }
            // The prefix only picks candidates; the stored hash decides, and the first unrevoked
            // record that matches wins.
            if (!passwordEncoder.matches(apiKey, record.secretHash())) {
                continue;
            }
            ApiKeyAuthentication auth = new ApiKeyAuthentication(
                    record.clientId(),
                    record.apiKeyId(),
                    record.permissions(),
                    record.rateLimit()
            );
            return Optional.of(auth);
        }

        return Optional.empty();
    }

    public ApiKeyCreationResult create(String clientId, Set<String> permissions, ApiKeyAuthentication.RateLimitConfig rateLimit) {
        String apiKeyId = "key_" + Long.toUnsignedString(secureRandom.nextLong());
        String apiKey = generateKey();
        String hashed = passwordEncoder.encode(apiKey);
        // Here the raw API key itself is encrypted, so findSecretByClientId() later returns that
        // key for clients set up through create().
        String encrypted = encrypt(apiKey);

        KeyRecord record = new KeyRecord(apiKeyId, clientId, permissions, rateLimit, hashed, encrypted, false);
        keysById.put(apiKeyId, record);
        clientToKeyId.put(clientId, apiKeyId);
        indexPrefix(apiKey, apiKeyId);
        return new ApiKeyCreationResult(apiKeyId, apiKey, clientId);
    }

    @Override
    public boolean revoke(String apiKeyId) {
        KeyRecord record = keysById.get(apiKeyId);
        if (record == null) {
            return false;
        }
        keysById.put(apiKeyId, record.withRevoked(true));
        unindexPrefix(apiKeyId);
        return true;
    }

    @Override
    public void registerKey(String clientId, String apiKey, String apiSecret, Set<String> scopes, int rateLimit) {
        // The id depends only on clientId, so registering the same client again replaces its
        // record in keysById.
        String apiKeyId = "key_" + clientId;
        String hashed = passwordEncoder.encode(apiKey);
        // Unlike create(), this stores the optional secret, not the API key; with no secret,
        // findSecretByClientId() returns empty for this client.
        String encrypted = apiSecret != null ? encrypt(apiSecret) : null;
        // The configured limit becomes the first RateLimitConfig argument; the second is fixed at
        // 60.
        ApiKeyAuthentication.RateLimitConfig rateLimitConfig = new ApiKeyAuthentication.RateLimitConfig(rateLimit, 60);

        KeyRecord record = new KeyRecord(apiKeyId, clientId, scopes, rateLimitConfig, hashed, encrypted, false);
        keysById.put(apiKeyId, record);
        clientToKeyId.put(clientId, apiKeyId);
        indexPrefix(apiKey, apiKeyId);
        // Only the number of scopes is logged, not the scopes or the key.
        LOGGER.info("api_key_registered client_id={} api_key_id={} scopes={}",
                clientId, apiKeyId, scopes.size());
    }

    private void unindexPrefix(String apiKeyId) {
        // Visits every prefix entry; lists without the id are returned unchanged, and the others
        // are rebuilt without it.
        prefixToKeyIds.replaceAll((prefix, ids) -> {
            if (!ids.contains(apiKeyId)) {
                return ids;
            }
            List<String> remaining = new ArrayList<>(ids);
            remaining.remove(apiKeyId);
            return List.copyOf(remaining);
        });
        // Drops prefixes left with no ids, so validate() gets null for them and returns early.
        prefixToKeyIds.values().removeIf(List::isEmpty);
    }

    private void indexPrefix(String apiKey, String apiKeyId) {
        if (apiKey == null || apiKey.length() < KEY_PREFIX_LENGTH) {
            return;
        }
        String prefix = apiKey.substring(0, KEY_PREFIX_LENGTH);
        // compute() runs atomically per prefix in ConcurrentHashMap, so two keys sharing a prefix
        // both land in the list; the contains check keeps a re-registered id from appearing twice.
        prefixToKeyIds.compute(prefix, (p, existing) -> {
            List<String> updated = existing == null ? new ArrayList<>(1) : new ArrayList<>(existing);
            if (!updated.contains(apiKeyId)) {
                updated.add(apiKeyId);
            }
            return List.copyOf(updated);
        });
    }

    public Optional<String> findSecretByClientId(String clientId) {
        String keyId = clientToKeyId.get(clientId);
        if (keyId == null) {
            return Optional.empty();
        }
        KeyRecord record = keysById.get(keyId);
        // Also empty for a key registered without a secret, or once the client's latest key is
        // revoked.
        if (record == null || record.revoked() || record.encryptedSecret() == null) {
            return Optional.empty();
        }
        return Optional.of(decrypt(record.encryptedSecret()));
    }

    private String generateKey() {
        // 32 random bytes encode to 43 URL-safe Base64 characters, well over the eight-character
        // prefix.
        byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private byte[] deriveKey(String masterKey) {
        return DigestPool.sha256(masterKey.getBytes(StandardCharsets.UTF_8));
    }

    private String encrypt(String secret) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each call, since GCM must never reuse an IV under the same
            // key.
            secureRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGO);
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new GCMParameterSpec(TAG_LENGTH, iv));
            byte[] cipherText = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            // The stored layout is the 12-byte IV followed by the ciphertext, to which the GCM
            // cipher appends its 16-byte tag; a 43-character key gives 12 + 43 + 16 = 71 bytes, or
            // 96 Base64 characters.
            ByteBuffer buffer = ByteBuffer.allocate(iv.length + cipherText.length);
            buffer.put(iv);
            buffer.put(cipherText);
            return Base64.getEncoder().encodeToString(buffer.array());
        } catch (Exception e) {
            throw new IllegalStateException("Failed to encrypt API key", e);
        }
    }

    private String decrypt(String encoded) {
        try {
            byte[] data = Base64.getDecoder().decode(encoded);
            ByteBuffer buffer = ByteBuffer.wrap(data);
            byte[] iv = new byte[IV_LENGTH];
            // Reads the IV back from the first 12 bytes; everything after it is ciphertext plus
            // tag.
            buffer.get(iv);
            byte[] cipherText = new byte[buffer.remaining()];
            buffer.get(cipherText);
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGO);
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new GCMParameterSpec(TAG_LENGTH, iv));
            // doFinal checks the GCM tag, so altered data or a different master key fails here and
            // is rethrown as IllegalStateException.
            byte[] plain = cipher.doFinal(cipherText);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to decrypt API key", e);
        }
    }

    private record KeyRecord(String apiKeyId,
                             String clientId,
                             Set<String> permissions,
                             ApiKeyAuthentication.RateLimitConfig rateLimit,
                             String secretHash,
                             String encryptedSecret,
                             boolean revoked) {
        /**
         * Used by revoke() to build the replacement record; every other field is carried over
         * unchanged.
         */
        KeyRecord withRevoked(boolean newRevoked) {
            return new KeyRecord(apiKeyId, clientId, permissions, rateLimit, secretHash, encryptedSecret, newRevoked);
        }
    }
}
