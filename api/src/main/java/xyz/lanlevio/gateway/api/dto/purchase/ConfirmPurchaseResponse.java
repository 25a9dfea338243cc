package xyz.lanlevio.gateway.api.dto.purchase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response after confirming a purchase with payment preimage.
 *
 * <p>Contains the token and issued voucher details if the confirmation
 * succeeded. If confirmation fails, includes a status indicating
 * the failure reason.
 *
 * @param purchaseId    unique identifier for the purchase
 * @param status        purchase status (e.g. INVALID_PREIMAGE, EXPIRED, ALREADY_CONFIRMED)
 * @param voucherId     unique identifier for the voucher (null on failure)
 * @param nutzapEventId Nostr event ID of the nutzap (null on failure)
 * @param token         Cashu token (null on failure)
 * @param faceValue     the voucher face value (null on failure)
 * @param faceUnit      the voucher unit (null on failure)
 * @param faceDecimals  decimal places for display (null on failure)
 * @param tokenAmount   the eCash token amount (null on failure)
 * @param issuanceRatio ratio of token amount to face value (null on failure)
 * @param backingStrategy the backing strategy used (null on failure)
 * @param issuerId      the issuer that minted the token (null on failure)
 * @param expiresAt     when the voucher expires (null on failure)
 * @param confirmedAt   when the purchase was confirmed (null on failure)
 * @param message       optional status message (error reason on failure)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ConfirmPurchaseResponse(
        @JsonProperty("purchase_id") String purchaseId,
        @JsonProperty("status") String status,
        @JsonProperty("voucher_id") String voucherId,
        @JsonProperty("nutzap_event_id") String nutzapEventId,
        @JsonProperty("token") String token,
        @JsonProperty("face_value") Long faceValue,
        @JsonProperty("face_unit") String faceUnit,
        @JsonProperty("face_decimals") Integer faceDecimals,
        @JsonProperty("token_amount") Long tokenAmount,
        @JsonProperty("issuance_ratio") Double issuanceRatio,
        @JsonProperty("backing_strategy") String backingStrategy,
        @JsonProperty("issuer_id") String issuerId,
        @JsonProperty("expires_at") Instant expiresAt,
        @JsonProperty("confirmed_at") Instant confirmedAt,
        @JsonProperty("message") String message
) {
    /**
     * Create a new builder for {@link ConfirmPurchaseResponse}.
     *
     * @return new builder instance
     */
    public static Builder builder() {
        // The builder has no defaults. Any field left unset, including status, is null in the
        // built response.
        return new Builder();
    }

    /**
     * Create an error response for invalid payment preimage.
     *
     * @param purchaseId the purchase ID
     * @param message    error message
     * @return error response
     */
    public static ConfirmPurchaseResponse invalidPreimage(String purchaseId, String message) {
        // Arguments are positional and must follow the record header: purchaseId, status, then
        // twelve nulls for voucherId through confirmedAt, then message. Many components share a
        // type, so adding or reordering one can shift a value into another String slot and still
        // compile. The status literal is the wire value clients use to tell failures apart, so
        // changing it changes the API.
        return new ConfirmPurchaseResponse(
                purchaseId, "INVALID_PREIMAGE", null, null, null,
                null, null, null, null, null, null, null, null, null, message);
    }

    /**
     * Create an error response for expired purchase.
     *
     * @param purchaseId the purchase ID
     * @return error response
     */
    public static ConfirmPurchaseResponse expired(String purchaseId) {
        // This uses the same positional layout as invalidPreimage. The message is fixed here, so
        // callers cannot add detail to an expiry response.
        return new ConfirmPurchaseResponse(
                purchaseId, "EXPIRED", null, null, null,
                null, null, null, null, null, null, null, null, null, "Purchase has expired");
    }

    /**
     * Create an error response for already confirmed purchase.
     *
     * @param purchaseId the purchase ID
     * @return error response
     */
    public static ConfirmPurchaseResponse alreadyConfirmed(String purchaseId) {
        // Every voucher and token field is null here. A repeat confirmation therefore does not
        // hand back the token through this response, only the purchase ID and a fixed message.
        return new ConfirmPurchaseResponse(
                purchaseId, "ALREADY_CONFIRMED", null, null, null,
                null, null, null, null, null, null, null, null, null, "Purchase already confirmed");
    }

    /**
     * Builder for {@link ConfirmPurchaseResponse}.
     */
    public static class Builder {
        /**
         * Numeric fields use boxed types (Long, Integer, Double) so an absent value stays null
         * instead of defaulting to 0. The failure factories rely on this.
         */
        private String purchaseId;
        private String status;
        private String voucherId;
        private String nutzapEventId;
        private String token;
        private Long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        private Long tokenAmount;
        /**
         * The ratio is stored as given. Nothing here checks it against tokenAmount and faceValue.
         * For example, tokenAmount 5000 with faceValue 50 corresponds to a ratio of 100.0.
         */
        private Double issuanceRatio;
        private String backingStrategy;
        private String issuerId;
        private Instant expiresAt;
        private Instant confirmedAt;
        private String message;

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
         * @param status purchase status
         * @return this builder
         */
        public Builder status(String status) {
            this.status = status;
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
         * Set the Cashu token.
         *
         * @param token Cashu token
         * @return this builder
         */
        public Builder token(String token) {
            this.token = token;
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
         * @param faceUnit the unit (sat, msat, usd, eur, etc.)
         * @return this builder
         */
        public Builder faceUnit(String faceUnit) {
            this.faceUnit = faceUnit;
            return this;
        }

        /**
         * Set the face value decimal places.
         *
         * @param faceDecimals number of decimal places
         * @return this builder
         */
        public Builder faceDecimals(Integer faceDecimals) {
            this.faceDecimals = faceDecimals;
            return this;
        }

        /**
         * Set the token amount.
         *
         * @param tokenAmount eCash token amount issued
         * @return this builder
         */
        public Builder tokenAmount(Long tokenAmount) {
            this.tokenAmount = tokenAmount;
            return this;
        }

        /**
         * Set the issuance ratio.
         *
         * @param issuanceRatio ratio of token amount to face value
         * @return this builder
         */
        public Builder issuanceRatio(Double issuanceRatio) {
            this.issuanceRatio = issuanceRatio;
            return this;
        }

        /**
         * Set the backing strategy.
         *
         * @param backingStrategy backing strategy used
         * @return this builder
         */
        public Builder backingStrategy(String backingStrategy) {
            this.backingStrategy = backingStrategy;
            return this;
        }

        /**
         * Set the issuer ID.
         *
         * @param issuerId issuer identifier
         * @return this builder
         */
        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        /**
         * Set the expires at.
         *
         * @param expiresAt voucher expiration
         * @return this builder
         */
        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        /**
         * Set the confirmed at.
         *
         * @param confirmedAt confirmation timestamp
         * @return this builder
         */
        public Builder confirmedAt(Instant confirmedAt) {
            this.confirmedAt = confirmedAt;
            return this;
        }

        /**
         * Set the message.
         *
         * @param message status message
         * @return this builder
         */
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Build the response.
         *
         * @return a new {@link ConfirmPurchaseResponse} instance
         */
        public ConfirmPurchaseResponse build() {
            // The order must match the record header exactly. faceValue and tokenAmount are both
            // Long, and several neighbours are String. A swap compiles and silently puts values
            // under the wrong JSON names.
            return new ConfirmPurchaseResponse(
                    purchaseId, status, voucherId, nutzapEventId, token,
                    faceValue, faceUnit, faceDecimals, tokenAmount,
                    issuanceRatio, backingStrategy, issuerId, expiresAt, confirmedAt, message);
        }
    }
}
