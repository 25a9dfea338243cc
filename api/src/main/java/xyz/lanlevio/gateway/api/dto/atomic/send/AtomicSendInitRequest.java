package xyz.lanlevio.gateway.api.dto.atomic.send;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * Request to initialize an atomic send.
 *
 * @param token The serialized Cashu token to send from
 * @param amount The amount to send to the recipient
 * @param recipientPubkey Hex-encoded public key of the recipient (64 lowercase hex chars)
 * @param memo Optional memo (max 256 chars)
 * @param faceValue Optional face value
 * @param faceUnit Optional unit for face_value
 * @param faceDecimals Optional decimals for face_value
 * @param voucherId Optional ID of the source voucher
 * @param paymentRequestId Optional payment request correlation ID
 * @param issuerId Optional token issuer identifier
 * @param backingStrategy Optional token backing strategy
 * @param expiresAt Optional expiry timestamp
 * @param bundleId Optional 32-char lowercase hex identifier grouping multi-part token bundles.
 * @param bundleTotal Optional total value across all parts of the bundle.
 * @param bundlePartIndex Optional 0-based index inside the bundle.
 * @param bundlePartCount Optional total number of sibling parts.
 * @param bundlePartId Optional per-part identifier.
 * @param bundleAttempt Optional retry counter for bundle delivery.
 * @param witnesses Optional witnesses
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AtomicSendInitRequest(
        @JsonProperty("token")
        @NotBlank(message = "Token is required")
        String token,

        @JsonProperty("amount")
        @Min(value = 1, message = "Amount must be positive")
        long amount,

        @JsonProperty("recipient_pubkey")
        @NotBlank(message = "Recipient pubkey is required")
        @Pattern(regexp = "^[a-f0-9]{64}$", message = "Recipient pubkey must be 64-character lowercase hex")
        String recipientPubkey,

        @JsonProperty("memo")
        @Size(max = 256, message = "Memo must not exceed 256 characters")
        String memo,

        @JsonProperty("face_value")
        Long faceValue,

        @JsonProperty("face_unit")
        String faceUnit,

        @JsonProperty("face_decimals")
        Integer faceDecimals,

        @JsonProperty("voucher_id")
        String voucherId,  // Optional: ID of the source voucher

        @JsonProperty("payment_request_id")
        @Size(max = 64, message = "Payment request ID must not exceed 64 characters")
        String paymentRequestId,

        @JsonProperty("issuer_id")
        @Size(max = 64, message = "Issuer ID must not exceed 64 characters")
        String issuerId,

        @JsonProperty("backing_strategy")
        @Size(max = 50, message = "Backing strategy must not exceed 50 characters")
        String backingStrategy,

        @JsonProperty("expires_at")
        Long expiresAt,

        // Bundle metadata (all optional).
        @JsonProperty("bundle_id")
        @Pattern(regexp = "^[0-9a-f]{32}$", message = "bundle_id must be 32 lowercase hex characters")
        String bundleId,

        @JsonProperty("bundle_total")
        @Min(value = 1, message = "bundle_total must be positive")
        Long bundleTotal,

        @JsonProperty("bundle_part_index")
        @Min(value = 0, message = "bundle_part_index must be non-negative")
        Integer bundlePartIndex,

        @JsonProperty("bundle_part_count")
        @Min(value = 1, message = "bundle_part_count must be at least 1")
        Integer bundlePartCount,

        @JsonProperty("bundle_part_id")
        @Size(max = 50, message = "bundle_part_id must not exceed 50 characters")
        String bundlePartId,

        @JsonProperty("bundle_attempt")
        @Min(value = 0, message = "bundle_attempt must be non-negative")
        Integer bundleAttempt,

        @JsonProperty("witnesses")
        String witnesses
) {

    /**
     * Creates a builder for AtomicSendInitRequest.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for AtomicSendInitRequest.
     */
    public static class Builder {
        private String token;
        private long amount;
        private String recipientPubkey;
        private String memo;
        private Long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        private String voucherId;
        private String paymentRequestId;
        private String issuerId;
        private String backingStrategy;
        private Long expiresAt;
        private String bundleId;
        private Long bundleTotal;
        private Integer bundlePartIndex;
        private Integer bundlePartCount;
        private String bundlePartId;
        private Integer bundleAttempt;
        private String witnesses;

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        /**
         * To pass validation this must be exactly 64 lowercase hex characters. The pattern has no
         * case-insensitive flag, so uppercase hex such as "AB12…" fails.
         */
        public Builder recipientPubkey(String recipientPubkey) {
            this.recipientPubkey = recipientPubkey;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder faceValue(Long faceValue) {
            this.faceValue = faceValue;
            return this;
        }

        public Builder faceUnit(String faceUnit) {
            this.faceUnit = faceUnit;
            return this;
        }

        public Builder faceDecimals(Integer faceDecimals) {
            this.faceDecimals = faceDecimals;
            return this;
        }

        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public Builder paymentRequestId(String paymentRequestId) {
            this.paymentRequestId = paymentRequestId;
            return this;
        }

        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        public Builder backingStrategy(String backingStrategy) {
            this.backingStrategy = backingStrategy;
            return this;
        }

        public Builder expiresAt(Long expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder bundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        /**
         * When present this must be at least 1; null is accepted.
         */
        public Builder bundleTotal(Long bundleTotal) {
            this.bundleTotal = bundleTotal;
            return this;
        }

        /**
         * This is 0-based, so the first of three parts has index 0 and count 3. Index and count
         * are each checked on their own (index >= 0, count >= 1), not against each other.
         */
        public Builder bundlePartIndex(Integer bundlePartIndex) {
            this.bundlePartIndex = bundlePartIndex;
            return this;
        }

        public Builder bundlePartCount(Integer bundlePartCount) {
            this.bundlePartCount = bundlePartCount;
            return this;
        }

        public Builder bundlePartId(String bundlePartId) {
            this.bundlePartId = bundlePartId;
            return this;
        }

        public Builder bundleAttempt(Integer bundleAttempt) {
            this.bundleAttempt = bundleAttempt;
            return this;
        }

        public Builder witnesses(String witnesses) {
            this.witnesses = witnesses;
            return this;
        }

        /**
         * Constructs the record without running the Jakarta constraints. A blank token, amount 0
         * or a malformed pubkey passes through here and is caught only where the record is
         * validated.
         */
        public AtomicSendInitRequest build() {
            // Arguments are positional, and many neighbours share a type (String, Integer, Long).
            // If the record components are reordered without updating this list, it still compiles
            // but quietly shifts values into the wrong fields.
            return new AtomicSendInitRequest(
                    token, amount, recipientPubkey, memo,
                    faceValue, faceUnit, faceDecimals, voucherId, paymentRequestId,
                    issuerId, backingStrategy, expiresAt,
                    bundleId, bundleTotal, bundlePartIndex, bundlePartCount,
                    bundlePartId, bundleAttempt, witnesses);
        }
    }

}
