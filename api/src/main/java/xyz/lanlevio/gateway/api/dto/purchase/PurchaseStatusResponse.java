package xyz.lanlevio.gateway.api.dto.purchase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response containing the current status of a purchase.
 *
 * @param purchaseId      unique identifier for the purchase
 * @param status          current purchase status
 * @param faceValue       the voucher face value
 * @param faceUnit        the voucher unit
 * @param amountSats      amount in satoshis
 * @param merchantLud16   merchant Lightning address
 * @param merchantPubkey  merchant x-only Nostr pubkey
 * @param customerPubkey  customer Nostr pubkey
 * @param paymentHash     Lightning payment hash
 * @param voucherId       voucher identifier (available after issuance)
 * @param nutzapEventId   Nostr event ID of the nutzap (available after issuance)
 * @param createdAt       when the purchase was created
 * @param expiresAt       when the purchase expires
 * @param confirmedAt     when the purchase was confirmed (available after confirmation)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PurchaseStatusResponse(
        @JsonProperty("purchase_id") String purchaseId,
        @JsonProperty("status") String status,
        @JsonProperty("face_value") Long faceValue,
        @JsonProperty("face_unit") String faceUnit,
        @JsonProperty("amount_sats") Long amountSats,
        @JsonProperty("merchant_lud16") String merchantLud16,
        @JsonProperty("merchant_pubkey") String merchantPubkey,
        @JsonProperty("customer_pubkey") String customerPubkey,
        @JsonProperty("payment_hash") String paymentHash,
        @JsonProperty("voucher_id") String voucherId,
        @JsonProperty("nutzap_event_id") String nutzapEventId,
        @JsonProperty("created_at") Instant createdAt,
        @JsonProperty("expires_at") Instant expiresAt,
        @JsonProperty("confirmed_at") Instant confirmedAt
) {
    /**
     * Create a new builder for {@link PurchaseStatusResponse}.
     *
     * @return new builder instance
     */
    public static Builder builder() {
        // Every field starts null, including status. Unlike CreatePurchaseResponse, no PENDING
        // default is applied, so callers must always set status explicitly.
        return new Builder();
    }

    /**
     * Builder for {@link PurchaseStatusResponse}.
     */
    public static class Builder {
        /**
         * This builder mirrors every record component. Fields that do not apply yet at the
         * purchase's current stage are simply left unset and serialize as null.
         */
        private String purchaseId;
        private String status;
        private Long faceValue;
        private String faceUnit;
        private Long amountSats;
        private String merchantLud16;
        /**
         * merchantPubkey is optional on the create request, so it can legitimately be null here
         * even for a complete purchase.
         */
        private String merchantPubkey;
        private String customerPubkey;
        private String paymentHash;
        /**
         * voucherId and nutzapEventId stay null until a voucher has been issued. Callers reading
         * the status should treat null as "not yet issued" rather than as an error.
         */
        private String voucherId;
        private String nutzapEventId;
        private Instant createdAt;
        private Instant expiresAt;
        /**
         * confirmedAt stays null until the purchase is confirmed. expiresAt refers to the purchase
         * itself, not to any issued voucher.
         */
        private Instant confirmedAt;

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
         * Set the status.
         *
         * @param status current purchase status
         * @return this builder
         */
        public Builder status(String status) {
            this.status = status;
            return this;
        }

        /**
         * Set the face value.
         *
         * @param faceValue the voucher face value
         * @return this builder
         */
        public Builder faceValue(Long faceValue) {
            this.faceValue = faceValue;
            return this;
        }

        /**
         * Set the face unit.
         *
         * @param faceUnit the voucher unit
         * @return this builder
         */
        public Builder faceUnit(String faceUnit) {
            this.faceUnit = faceUnit;
            return this;
        }

        /**
         * Set the amount in satoshis.
         *
         * @param amountSats amount in satoshis
         * @return this builder
         */
        public Builder amountSats(Long amountSats) {
            this.amountSats = amountSats;
            return this;
        }

        /**
         * Set the merchant Lightning address.
         *
         * @param merchantLud16 merchant Lightning address
         * @return this builder
         */
        public Builder merchantLud16(String merchantLud16) {
            this.merchantLud16 = merchantLud16;
            return this;
        }

        /**
         * Set the merchant x-only Nostr pubkey.
         *
         * @param merchantPubkey 64-char hex merchant x-only pubkey
         * @return this builder
         */
        public Builder merchantPubkey(String merchantPubkey) {
            this.merchantPubkey = merchantPubkey;
            return this;
        }

        /**
         * Set the customer Nostr pubkey.
         *
         * @param customerPubkey 64-char hex customer pubkey
         * @return this builder
         */
        public Builder customerPubkey(String customerPubkey) {
            this.customerPubkey = customerPubkey;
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
         * Set the voucher ID.
         *
         * @param voucherId voucher identifier
         * @return this builder
         */
        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        /**
         * Set the Nostr event ID of the nutzap.
         *
         * @param nutzapEventId Nostr event ID
         * @return this builder
         */
        public Builder nutzapEventId(String nutzapEventId) {
            this.nutzapEventId = nutzapEventId;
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
         * Set the confirmation timestamp.
         *
         * @param confirmedAt when the purchase was confirmed
         * @return this builder
         */
        public Builder confirmedAt(Instant confirmedAt) {
            this.confirmedAt = confirmedAt;
            return this;
        }

        /**
         * Build the response.
         *
         * @return a new {@link PurchaseStatusResponse} instance
         */
        public PurchaseStatusResponse build() {
            // The order must match the record header exactly. merchantLud16, merchantPubkey,
            // customerPubkey, paymentHash, voucherId and nutzapEventId are consecutive Strings.
            // faceValue and amountSats are both Long. createdAt, expiresAt and confirmedAt are all
            // Instant. Any swap among these compiles and returns values under the wrong JSON
            // names.
            return new PurchaseStatusResponse(
                    purchaseId, status, faceValue, faceUnit, amountSats,
                    merchantLud16, merchantPubkey, customerPubkey,
                    paymentHash, voucherId, nutzapEventId,
                    createdAt, expiresAt, confirmedAt);
        }
    }
}
