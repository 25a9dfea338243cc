package xyz.lanlevio.gateway.core.atomic.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing idempotency key storage and retrieval.
 * <p>
 * Ensures that duplicate requests (same idempotency key and body)
 * return the cached response, while conflicting requests (same key,
 * different body) are rejected.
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
     * Checks for an existing response for the given idempotency key.
     *
     * @param key         The idempotency key
     * @param subjectId   The subject ID from the request
     * @param requestHash The SHA-256 hash of the request body
     * @param responseType The class of the response type
     * @param <T>         The response type
     * @return Optional containing cached response if found
     * @throws IdempotencyConflictException if key exists with different subject/body
     */
    @Transactional
    public <T> Optional<T> checkAndGet(String key, String subjectId, String requestHash, Class<T> responseType) {
        // Expiry is checked before the match. An expired key can therefore be reused with a
        // different subject or body without a conflict.
        var existing = repository.findByKey(key);

        if (existing.isEmpty()) {
            return Optional.empty();
        }

        IdempotencyKey entry = existing.get();

        // Check if expired
        if (entry.isExpired()) {
            log.info("idempotency_key_expired key={}", key);
            // The stale row is removed and the caller gets the same empty result as for an unseen
            // key.
            repository.deleteByKey(key);
            return Optional.empty();
        }

        // Check if request matches
        if (!entry.matchesRequest(subjectId, requestHash)) {
            // Only whether the subject matched is logged. Neither hash is written to the log.
            log.warn("idempotency_key_conflict key={} subject_matches={}",
                    key, Objects.equals(subjectId, entry.subjectId()));
            throw new IdempotencyConflictException(
                    "Idempotency key conflict: key=" + key + " already used with different subject/request");
        }

        // Return cached response
        if (entry.responseBody() == null) {
            // A matching entry with no stored body also returns empty. The caller cannot tell this
            // apart from a first request.
            log.debug("idempotency_key_found_no_response key={}", key);
            return Optional.empty();
        }

        try {
            // responseStatus is not read here. An entry written by storeError is deserialized into
            // responseType like a success, so responseType must fit whatever body was stored.
            T response = objectMapper.readValue(entry.responseBody(), responseType);
            log.info("idempotency_key_hit key={}", key);
            return Optional.of(response);

        } catch (JsonProcessingException e) {
            log.error("idempotency_key_deserialize_failed key={} error={}", key, e.getMessage());
            throw new IdempotencySerializationException("Failed to deserialize cached response for key: " + key, e);
        }
    }

    /**
     * Checks if an idempotency key exists and is valid.
     *
     * @param key The idempotency key
     * @return true if key exists and is not expired
     */
    @Transactional(readOnly = true)
    public boolean exists(String key) {
        var existing = repository.findByKey(key);
        if (existing.isEmpty()) {
            return false;
        }
        // Unlike checkAndGet, this neither deletes an expired row nor checks subject or hash.
        return !existing.get().isExpired();
    }

    /**
     * Stores an idempotency entry with a response.
     *
     * @param key          The idempotency key
     * @param operation    The operation type
     * @param subjectId    The subject ID
     * @param requestHash  The request body hash
     * @param response     The response object to cache
     * @param ttl          Time-to-live for the entry
     */
    @Transactional
    public void store(String key, String operation, String subjectId,
                      String requestHash, Object response, Duration ttl) {
        // Delegates with a null purchaseId. Because save upserts, this clears any purchase id an
        // earlier store set for the key.
        store(key, operation, subjectId, requestHash, null, response, ttl);
    }

    /**
     * Stores an idempotency entry with a response and purchase id.
     *
     * @param key          The idempotency key
     * @param operation    The operation type
     * @param subjectId    The subject ID
     * @param requestHash  The request body hash
     * @param purchaseId   The purchase ID
     * @param response     The response object to cache
     * @param ttl          Time-to-live for the entry
     */
    @Transactional
    public void store(String key, String operation, String subjectId,
                      String requestHash, String purchaseId, Object response, Duration ttl) {
        String responseJson;
        try {
            // A null response is cached as a NULL body. Matching repeats then get an empty result
            // from checkAndGet.
            responseJson = response != null ? objectMapper.writeValueAsString(response) : null;
        } catch (JsonProcessingException e) {
            throw new IdempotencySerializationException("Failed to serialize response for key: " + key, e);
        }

        // Status is always 200. ttl must be non-null, or plus throws. A zero or negative ttl gives
        // an entry that is already expired at the next check. For example, stored at 10:00:00 with
        // a 24-hour ttl, the entry expires at 10:00:00 the next day.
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

        // Re-storing an existing key overwrites the response and expiry but keeps the first
        // created_at.
        repository.save(entry);
        log.info("idempotency_key_stored key={} operation={} ttl={}", key, operation, ttl);
    }

    /**
     * Stores an error response as an idempotency entry.
     *
     * @param key         The idempotency key
     * @param operation   The operation type
     * @param subjectId   The subject ID
     * @param requestHash The request body hash
     * @param statusCode  The HTTP status code
     * @param errorResponse The error response object
     * @param ttl         Time-to-live for the entry
     */
    @Transactional
    public void storeError(String key, String operation, String subjectId,
                           String requestHash, int statusCode, Object errorResponse, Duration ttl) {
        String responseJson;
        try {
            responseJson = errorResponse != null ? objectMapper.writeValueAsString(errorResponse) : null;
        } catch (JsonProcessingException e) {
            throw new IdempotencySerializationException("Failed to serialize error response for key: " + key, e);
        }

        // No purchaseId is set, so this overwrite clears one stored earlier for the same key.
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
     * Deletes an idempotency entry by key.
     *
     * @param key The idempotency key
     */
    @Transactional
    public void delete(String key) {
        repository.deleteByKey(key);
        log.info("idempotency_key_deleted key={}", key);
    }

    /**
     * Cleans up expired idempotency entries.
     *
     * @return The number of entries deleted
     */
    @Transactional
    public int cleanupExpired() {
        int deleted = repository.deleteExpired();
        // The repository already logs every run at info. This adds a line only when rows were
        // removed.
        if (deleted > 0) {
            log.info("idempotency_keys_cleanup deleted={}", deleted);
        }
        return deleted;
    }

    /**
     * Computes a SHA-256 hash of the request body for idempotency comparison.
     *
     * @param request The request object
     * @return Hex-encoded SHA-256 hash
     */
    public String hashRequest(Object request) {
        // A null request hashes to null. matchesRequest treats two nulls as equal, so all
        // null-body requests on a key match each other.
        if (request == null) {
            return null;
        }
        try {
            // The hash depends on this ObjectMapper's output. A change in field order or mapper
            // settings alters the hash for identical requests, and stored keys then report
            // conflicts.
            String json = objectMapper.writeValueAsString(request);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(json.getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest becomes 64 lowercase hex characters.
            return HexFormat.of().formatHex(hash);
        } catch (JsonProcessingException e) {
            throw new IdempotencySerializationException("Failed to hash request", e);
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE runtime must provide SHA-256, so this branch is not expected to run.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    /**
     * Exception thrown when an idempotency key conflict occurs.
     * This indicates that the same key was used with a different request.
     */
    public static class IdempotencyConflictException extends RuntimeException {
        public IdempotencyConflictException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when serialization of response fails.
     */
    public static class IdempotencySerializationException extends RuntimeException {
        public IdempotencySerializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
