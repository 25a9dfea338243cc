package xyz.lanlevio.gateway.api.dto.purchase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response after creating a new voucher purchase.
 *
 * <p>Contains the purchase ID, payment hash and status.
 *
 * @param purchaseId unique identifier for the purchase
 * @param paymentHash Lightning payment hash from the BOLT11 invoice
 * @param status     purchase status (PENDING by default)
 * @param expiresAt  when this purchase request expires
 * @param createdAt  when the purchase was created
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreatePurchaseResponse(
        @JsonProperty("purchase_id") String purchaseId,
        @JsonProperty("payment_hash") String paymentHash,
        @JsonProperty("status") String status,
        @JsonProperty("expires_at") Instant expiresAt,
        @JsonProperty("created_at") Instant createdAt
) {
    /**
     * Create a new builder for {@link CreatePurchaseResponse}.
     *
     * @return new builder instance
     */
    public static Builder builder() {
        // A fresh builder per call means each response starts again from the PENDING default.
        return new Builder();
    }

    /**
     * Builder for {@link CreatePurchaseResponse}.
     */
    public static class Builder {
        private String purchaseId;
        private String paymentHash;
        /**
         * Status starts as PENDING, so a newly created purchase reports that without the caller
         * setting it. Calling status(null) replaces the default with null rather than restoring
         * PENDING.
         */
        private String status = "PENDING";
        private Instant expiresAt;
        private Instant createdAt;

        /**
         * Set the purchase ID.
         *
         * @param purchaseId unique purchase identifier
         * @return this builder
         */
        public Builder purchaseId(String purchaseId) {
            this.purchaseId = purchaseId;
            return this;
        }

        /**
         * Set the Lightning payment hash.
         *
         * @param paymentHash Lightning payment hash
         * @return this builder
         */
        public Builder paymentHash(String paymentHash) {
            this.paymentHash = paymentHash;
            return this;
        }

        /**
         * Set the status (default: PENDING).
         *
         * @param status purchase status
         * @return this builder
         */
        public Builder status(String status) {
            this.status = status;
            return this;
        }

        /**
         * Set the expiration timestamp.
         *
         * @param expiresAt when the purchase expires
         * @return this builder
         */
        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        /**
         * Set the creation timestamp.
         *
         * @param createdAt when the purchase was created
         * @return this builder
         */
        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * Build the response.
         *
         * @return a new {@link CreatePurchaseResponse} instance
         */
        public CreatePurchaseResponse build() {
            // Timestamps are passed through as given. Nothing checks that expiresAt is after
            // createdAt, and either may be null if it was never set.
            return new CreatePurchaseResponse(purchaseId, paymentHash, status, expiresAt, createdAt);
        }
    }
}
