package xyz.lanlevio.gateway.atomic.rest.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing idempotency keys to prevent duplicate processing.
 *
 * <p>Provides operations for checking, storing, and managing
 * idempotency keys with configurable TTL and request deduplication.</p>
 */
@Service
public class IdempotencyService {

    private static final Logger log = LoggerFactory.getLogger(IdempotencyService.class);

    private final IdempotencyKeyRepository repository;
    private final ObjectMapper objectMapper;

    public IdempotencyService(IdempotencyKeyRepository repository, ObjectMapper objectMapper) {
        this.repository = repository;
        this.objectMapper = objectMapper;
    }

    /**
     * Checks if an idempotency key exists and returns the cached response if valid.
     *
     * @param key the idempotency key
     * @param subjectId the requester's subject ID (for validation)
     * @param requestHash the SHA-256 hash of the request body
     * @param responseType the expected response type
     * @return the cached response if exists and valid, empty otherwise
     * @throws IdempotencyConflictException if key exists with different request
     */
    @Transactional
    public <T> Optional<T> checkAndGet(String key, String subjectId, String requestHash, Class<T> responseType) {
        // Outcomes are: an empty Optional for a missing, expired or response-less key; the cached
        // response for a match; an exception for a mismatch.
        Optional<IdempotencyKey> existing = repository.findByKey(key);

        if (existing.isEmpty()) {
            return Optional.empty();
        }

        IdempotencyKey entry = existing.get();

        // Check if expired
        if (entry.isExpired()) {
            // An expired entry counts as absent. Its row is removed so the same key can be stored
            // again, and the caller continues as for a new request.
            log.info("idempotency_key_expired key={}", key);
            // Clean up expired key
            repository.deleteByKey(key);
            return Optional.empty();
        }

        // Verify request matches
        if (!entry.matchesRequest(subjectId, requestHash)) {
            // Reusing a live key with a different subject or request hash is rejected outright
            // instead of returning the other request's response.
            log.warn("idempotency_key_conflict key={} expectedSubject={} actualSubject={}",
                    key, subjectId, entry.subjectId());
            throw new IdempotencyConflictException(
                "Idempotency key conflict: key=" + key + " already used with different subject/request");
        }

        // Return cached response
        if (entry.responseBody() == null) {
            // A row with no body yields no cached value, so the caller handles the request as if
            // no response had been stored.
            log.debug("idempotency_key_found_no_response key={}", key);
            return Optional.empty();
        }

        try {
            // The stored JSON is read into whatever type the caller names, whatever status was
            // stored with it. A body that does not fit that type surfaces as a serialization
            // exception, not as a miss.
            T response = objectMapper.readValue(entry.responseBody(), responseType);
            log.info("idempotency_key_hit key={}", key);
            return Optional.of(response);
        } catch (JsonProcessingException e) {
            log.error("idempotency_key_deserialize_failed key={} error={}", key, e.getMessage());
            throw new IdempotencySerializationException("Failed to deserialize cached response for key: " + key, e);
        }
    }

    /**
     * Checks if an idempotency key exists.
     *
     * @param key the idempotency key
     * @return true if the key exists and is not expired
     */
    @Transactional(readOnly = true)
    public boolean exists(String key) {
        Optional<IdempotencyKey> existing = repository.findByKey(key);
        if (existing.isEmpty()) {
            return false;
        }
        // Unlike checkAndGet, an expired row is only reported as absent here and is left in the
        // table.
        return !existing.get().isExpired();
    }

    /**
     * Stores a successful response for an idempotency key.
     *
     * @param key the idempotency key
     * @param operation the operation type
     * @param subjectId the requester's subject ID
     * @param requestHash the SHA-256 hash of the request body
     * @param response the response object to cache
     * @param ttl the time-to-live for the cached response
     */
    @Transactional
    public void store(String key, String operation, String subjectId, String requestHash,
                     Object response, Duration ttl) {
        // Delegates with a null purchaseId, so a re-store under an existing key clears any stored
        // purchase_id.
        store(key, operation, subjectId, requestHash, null, response, ttl);
    }

    /**
     * Stores a successful response for an idempotency key with a purchase ID.
     *
     * @param key the idempotency key
     * @param operation the operation type
     * @param subjectId the requester's subject ID
     * @param requestHash the SHA-256 hash of the request body
     * @param purchaseId the associated purchase ID (optional)
     * @param response the response object to cache
     * @param ttl the time-to-live for the cached response
     */
    @Transactional
    public void store(String key, String operation, String subjectId, String requestHash,
                     String purchaseId, Object response, Duration ttl) {
        String responseJson;
        try {
            // A null response is stored as a NULL body. checkAndGet then treats the key as having
            // no cached response.
            responseJson = response != null ? objectMapper.writeValueAsString(response) : null;
        } catch (JsonProcessingException e) {
            throw new IdempotencySerializationException("Failed to serialize response for key: " + key, e);
        }

        // Status is fixed at 200 for this path. Instant.now() is read twice, so expiresAt lands a
        // few nanoseconds past createdAt plus ttl. For example, a 24h ttl expires about 24 hours
        // after creation. A null ttl throws in plus.
        IdempotencyKey entry = IdempotencyKey.builder()
                .idempotencyKey(key)
                .operationType(operation)
                .subjectId(subjectId)
                .requestHash(requestHash)
                .purchaseId(purchaseId)
                .responseStatus(200)
                .responseBody(responseJson)
                .createdAt(Instant.now())
                .expiresAt(Instant.now().plus(ttl))
                .build();

        repository.save(entry);
        log.info("idempotency_key_stored key={} operation={} ttl={}", key, operation, ttl);
    }

    /**
     * Stores an error response for an idempotency key.
     *
     * @param key the idempotency key
     * @param operation the operation type
     * @param subjectId the requester's subject ID
     * @param requestHash the SHA-256 hash of the request body
     * @param statusCode the HTTP status code
     * @param errorResponse the error response object
     * @param ttl the time-to-live for the cached response
     */
    @Transactional
    public void storeError(String key, String operation, String subjectId, String requestHash,
                          int statusCode, Object errorResponse, Duration ttl) {
        String responseJson;
        try {
            responseJson = errorResponse != null ? objectMapper.writeValueAsString(errorResponse) : null;
        } catch (JsonProcessingException e) {
            throw new IdempotencySerializationException("Failed to serialize error response for key: " + key, e);
        }

        // No purchaseId is set, so overwriting an existing key through the upsert leaves
        // purchase_id NULL.
        IdempotencyKey entry = IdempotencyKey.builder()
                .idempotencyKey(key)
                .operationType(operation)
                .subjectId(subjectId)
                .requestHash(requestHash)
                .responseStatus(statusCode)
                .responseBody(responseJson)
                .createdAt(Instant.now())
                .expiresAt(Instant.now().plus(ttl))
                .build();

        repository.save(entry);
        log.info("idempotency_key_error_stored key={} operation={} status={}", key, operation, statusCode);
    }

    /**
     * Deletes an idempotency key.
     *
     * @param key the idempotency key to delete
     */
    @Transactional
    public void delete(String key) {
        repository.deleteByKey(key);
        log.info("idempotency_key_deleted key={}", key);
    }

    /**
     * Cleans up expired idempotency keys.
     *
     * @return the number of keys deleted
     */
    @Transactional
    public int cleanupExpired() {
        int deleted = repository.deleteExpired();
        // Only non-empty cleanups are logged here, while the repository logs every run.
        if (deleted > 0) {
            log.info("idempotency_keys_cleanup deleted={}", deleted);
        }
        return deleted;
    }

    /**
     * Computes a SHA-256 hash of the request body for deduplication.
     *
     * @param request the request object to hash
     * @return the hex-encoded SHA-256 hash
     */
    public String hashRequest(Object request) {
        // A null request gives a null hash and no exception.
        if (request == null) {
            return null;
        }
        try {
            // The hash covers the ObjectMapper's JSON form, not raw bytes. Equal requests only
            // hash alike if they serialize to identical text, including field order.
            String json = objectMapper.writeValueAsString(request);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(json.getBytes(StandardCharsets.UTF_8));
            // The result is always 64 lowercase hex characters, since SHA-256 gives 32 bytes.
            return HexFormat.of().formatHex(hash);
        } catch (JsonProcessingException e) {
            throw new IdempotencySerializationException("Failed to hash request", e);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is guaranteed to be available in all Java implementations
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    /**
     * Exception thrown when an idempotency key is reused with a different request.
     */
    public static class IdempotencyConflictException extends RuntimeException {
        public IdempotencyConflictException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when serialization fails.
     */
    public static class IdempotencySerializationException extends RuntimeException {
        public IdempotencySerializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
