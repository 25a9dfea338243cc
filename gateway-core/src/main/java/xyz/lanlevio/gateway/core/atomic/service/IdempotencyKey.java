package xyz.lanlevio.gateway.core.atomic.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;

/**
 * Entity representing an idempotency key entry.
 * <p>
 * Stores the idempotency key, request hash, and cached response
 * for duplicate detection and response replay.
 */
public record IdempotencyKey(
        String idempotencyKey,
        String operationType,
        String subjectId,
        String requestHash,
        String purchaseId,
        Integer responseStatus,
        String responseBody,
        Instant createdAt,
        Instant expiresAt
) {

    /**
     * Checks if this idempotency key has expired.
     *
     * @return true if the key has expired
     */
    public boolean isExpired() {
        // A null expiresAt means the entry never expires. The check reads the clock on every call,
        // and because isAfter is strict, an entry whose expiry equals the current instant still
        // counts as live.
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    /**
     * Checks if this entry matches the given request.
     *
     * @param subjectId   The subject ID from the request
     * @param requestHash The hash of the request body
     * @return true if both match
     */
    public boolean matchesRequest(String subjectId, String requestHash) {
        // Subjects match only when both are null or both are equal. A null on just one side is a
        // mismatch.
        boolean subjectMatch = (this.subjectId == null && subjectId == null) ||
                (this.subjectId != null && this.subjectId.equals(subjectId));
        // Two null hashes count as a match, and one null is a mismatch. MessageDigest.isEqual
        // takes the same time however early the bytes differ.
        boolean hashMatch = (this.requestHash == null && requestHash == null) ||
                (this.requestHash != null && requestHash != null &&
                        MessageDigest.isEqual(
                                this.requestHash.getBytes(StandardCharsets.UTF_8),
                                requestHash.getBytes(StandardCharsets.UTF_8)));
        return subjectMatch && hashMatch;
    }

    /**
     * Creates a new builder.
     *
     * @return A new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder pre-populated with this object's values.
     *
     * @return A builder with current values
     */
    public Builder toBuilder() {
        // All nine fields are copied, so build() keeps the original createdAt instead of stamping
        // a new one.
        return new Builder()
                .idempotencyKey(idempotencyKey)
                .operationType(operationType)
                .subjectId(subjectId)
                .requestHash(requestHash)
                .purchaseId(purchaseId)
                .responseStatus(responseStatus)
                .responseBody(responseBody)
                .createdAt(createdAt)
                .expiresAt(expiresAt);
    }

    public static class Builder {
        private String idempotencyKey;
        private String operationType;
        private String subjectId;
        private String requestHash;
        private String purchaseId;
        private Integer responseStatus;
        private String responseBody;
        private Instant createdAt;
        private Instant expiresAt;

        public Builder idempotencyKey(String idempotencyKey) {
            this.idempotencyKey = idempotencyKey;
            return this;
        }

        public Builder operationType(String operationType) {
            this.operationType = operationType;
            return this;
        }

        public Builder subjectId(String subjectId) {
            this.subjectId = subjectId;
            return this;
        }

        public Builder requestHash(String requestHash) {
            this.requestHash = requestHash;
            return this;
        }

        public Builder purchaseId(String purchaseId) {
            this.purchaseId = purchaseId;
            return this;
        }

        public Builder responseStatus(Integer responseStatus) {
            this.responseStatus = responseStatus;
            return this;
        }

        public Builder responseBody(String responseBody) {
            this.responseBody = responseBody;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public IdempotencyKey build() {
            // Only createdAt gets a default. An entry built without expiresAt never expires.
            if (createdAt == null) {
                createdAt = Instant.now();
            }
            return new IdempotencyKey(idempotencyKey, operationType, subjectId,
                    requestHash, purchaseId, responseStatus, responseBody, createdAt, expiresAt);
        }
    }
}
