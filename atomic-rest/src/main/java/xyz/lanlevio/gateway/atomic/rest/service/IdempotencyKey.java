package xyz.lanlevio.gateway.atomic.rest.service;

import java.time.Instant;

/**
 * Persisted idempotency key for atomic purchase operations.
 *
 * <p>Stores the operation type, subject ID, request hash, and response data
 * so that duplicate or concurrent requests can be detected and short-circuited.
 *
 * @param idempotencyKey  the caller-supplied idempotency key
 * @param operationType   the operation being performed (e.g., "place-purchase")
 * @param subjectId       the wallet/merchant subject identifier, may be {@code null}
 * @param requestHash     hash of the request payload, may be {@code null}
 * @param purchaseId      the resulting purchase ID, may be {@code null}
 * @param responseStatus  HTTP status of the first successful response, may be {@code null}
 * @param responseBody    JSON body of the first successful response, may be {@code null}
 * @param createdAt       when this key was first recorded
 * @param expiresAt       when this key expires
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
     * Returns {@code true} if this idempotency key has expired.
     *
     * @return true if expired
     */
    public boolean isExpired() {
        // A key without expiresAt never expires. A key expires only once now is strictly after
        // expiresAt.
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    /**
     * Returns {@code true} if this key matches the given request parameters.
     *
     * <p>Matching requires identical subject ID and request hash values.
     *
     * @param subjectId   expected subject ID
     * @param requestHash expected request hash
     * @return true if both subjectId and requestHash match
     */
    public boolean matchesRequest(String subjectId, String requestHash) {
        // null matches only null, for both the subject ID and the hash. A key stored without a
        // hash matches only requests that also have no hash.
        boolean subjectMatch = (this.subjectId == null && subjectId == null)
            || (this.subjectId != null && this.subjectId.equals(subjectId));
        boolean hashMatch = (this.requestHash == null && requestHash == null)
            || (this.requestHash != null && this.requestHash.equals(requestHash));
        return subjectMatch && hashMatch;
    }

    /**
     * Builder for creating IdempotencyKey instances.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Converts this record to a builder for modification.
     */
    public Builder toBuilder() {
        // Copies every field so that a single field, such as the response, can be changed while
        // the rest is kept.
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
            // createdAt defaults to build time, but toBuilder carries the original value, so
            // rebuilding a stored key keeps its creation time. expiresAt is never defaulted.
            if (createdAt == null) {
                createdAt = Instant.now();
            }
            return new IdempotencyKey(idempotencyKey, operationType, subjectId, requestHash,
                purchaseId, responseStatus, responseBody, createdAt, expiresAt);
        }
    }
}
