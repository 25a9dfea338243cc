/*
 * Carries one emergency sync message as JSON with snake_case names, leaving out null fields when
 * written and skipping unknown ones when read. Bean Validation constraints bound each string's
 * length and require every field except sequence, a primitive long that is 0 when absent.
 * Instances come from JSON binding or from the nested Builder, and both paths pass through the
 * compact constructor, which copies pendingIds.
 */
package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

/**
 * Emergency sync message.
 *
 * @param pubkey the sender's public key
 * @param sequence the sequence number
 * @param idempotencyKey unique key for deduplication
 * @param createdAt timestamp when the message was created
 * @param authToken authentication token
 * @param pendingIds list of pending IDs
 * @param payloadHash hash of the payload
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record EmergencySyncRequest(
        @JsonProperty("pubkey")
        @jakarta.validation.constraints.Size(max = 64, message = "pubkey cannot exceed 64 characters")
        @NotBlank(message = "Pubkey is required")
        String pubkey,

        @JsonProperty("sequence")
        long sequence,

        @JsonProperty("idempotency_key")
        @jakarta.validation.constraints.Size(max = 128, message = "idempotencyKey cannot exceed 128 characters")
        @NotBlank(message = "Idempotency key is required")
        String idempotencyKey,

        @JsonProperty("created_at")
        @NotNull(message = "Created at timestamp is required")
        Instant createdAt,

        @JsonProperty("auth_token")
        @jakarta.validation.constraints.Size(max = 256, message = "authToken cannot exceed 256 characters")
        @NotBlank(message = "Auth token is required")
        String authToken,

        @JsonProperty("pending_ids")
        @NotEmpty(message = "At least one pending ID is required")
        @jakarta.validation.constraints.Size(max = 128, message = "Pending IDs must not exceed 128 entries")
        java.util.List<String> pendingIds,

        @JsonProperty("payload_hash")
        @jakarta.validation.constraints.Size(max = 128, message = "payloadHash cannot exceed 128 characters")
        @NotBlank(message = "Payload hash is required")
        String payloadHash
) {

    /** Creates a defensive copy of the mutable pendingIds list. */
    public EmergencySyncRequest {
        // List.copyOf gives an unmodifiable copy, so later edits to the caller's list don't reach
        // the record; it throws NullPointerException on a null element such as ["a", null], while
        // a null list stays null for @NotEmpty to report.
        pendingIds = pendingIds == null ? null : java.util.List.copyOf(pendingIds);
    }

    /**
     * Creates a new builder for EmergencySyncRequest.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        // Each call returns a fresh builder with sequence at 0 and every other field null.
        return new Builder();
    }

    @Override
    public String toString() {
        // Only the auth token goes through Redacted.mask; the other fields, pendingIds included,
        // print as they are.
        return "EmergencySyncRequest[pubkey=" + pubkey
                + ", sequence=" + sequence
                + ", idempotencyKey=" + idempotencyKey
                + ", createdAt=" + createdAt
                + ", authToken=" + xyz.lanlevio.gateway.api.dto.Redacted.mask(authToken)
                + ", pendingIds=" + pendingIds
                + ", payloadHash=" + payloadHash + "]";
    }

    /**
     * Builder for EmergencySyncRequest.
     */
    public static class Builder {
        /**
         * These fields mirror the record components one to one, and none is checked while set.
         */
        private String pubkey;
        private long sequence;
        private String idempotencyKey;
        private Instant createdAt;
        private String authToken;
        private java.util.List<String> pendingIds;
        private String payloadHash;

        /**
         * Each setter stores its argument unchanged and returns this for chaining, so calling one
         * twice keeps the last value.
         */
        public Builder pubkey(String pubkey) {
            this.pubkey = pubkey;
            return this;
        }

        public Builder sequence(long sequence) {
            this.sequence = sequence;
            return this;
        }

        public Builder idempotencyKey(String idempotencyKey) {
            this.idempotencyKey = idempotencyKey;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder authToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        /**
         * The list is held by reference, so edits made to it before build are seen, and the
         * constructor copy detaches it from then on.
         */
        public Builder pendingIds(java.util.List<String> pendingIds) {
            this.pendingIds = pendingIds;
            return this;
        }

        public Builder payloadHash(String payloadHash) {
            this.payloadHash = payloadHash;
            return this;
        }

        /**
         * Each call makes a new record from the current values without checking the constraints,
         * so a missing field stays null until the record is validated.
         */
        public EmergencySyncRequest build() {
            return new EmergencySyncRequest(
                    pubkey, sequence, idempotencyKey, createdAt,
                    authToken, pendingIds, payloadHash
            );
        }
    }
}
