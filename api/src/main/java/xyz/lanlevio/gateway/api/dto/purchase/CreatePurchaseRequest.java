package xyz.lanlevio.gateway.api.dto.purchase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Positive;

/**
 * Request to create a new voucher purchase.
 *
 * <p>Carries the Lightning invoice for the customer to pay and the customer's
 * Nostr public key where the voucher token will be delivered.
 *
 * @param faceValue             the voucher face value (e.g., 50 for "50 USD")
 * @param faceUnit              the face value unit (e.g., "usd", "eur", "sat")
 * @param amountSats            the amount in satoshis for the invoice
 * @param merchantLud16         merchant's Lightning address (e.g., "merchant@pay.example")
 * @param bolt11                Lightning invoice that customer must pay
 * @param customerPubkey        Nostr public key (hex) where voucher token will be delivered
 * @param merchantPubkey        optional merchant x-only Nostr pubkey (hex)
 * @param voucherValidityDays   optional voucher validity period in days
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreatePurchaseRequest(
        @JsonProperty("face_value")
        @NotNull(message = "Face value is required")
        @Min(value = 1, message = "Face value must be positive")
        Long faceValue,
        @JsonProperty("face_unit")
        @NotBlank(message = "Face unit is required")
        String faceUnit,
        @JsonProperty("amount_sats")
        @NotNull(message = "Amount in sats is required")
        @Min(value = 1, message = "Amount must be positive")
        Long amountSats,
        @JsonProperty("merchant_lud16")
        @NotBlank(message = "Merchant Lightning address is required")
        String merchantLud16,
        @JsonProperty("bolt11")
        @NotBlank(message = "BOLT11 invoice is required")
        String bolt11,
        @JsonProperty("customer_pubkey")
        @NotBlank(message = "Customer pubkey is required")
        @Pattern(regexp = "^[a-fA-F0-9]{64}$", message = "Customer pubkey must be a 64 character hex string")
        String customerPubkey,
        @JsonProperty("merchant_pubkey")
        @Pattern(regexp = "^[a-fA-F0-9]{64}$", message = "Merchant pubkey must be a 64 character hex string")
        String merchantPubkey,
        @JsonProperty("voucher_validity_days")
        @Positive(message = "Voucher validity days must be a positive integer")
        Integer voucherValidityDays
) {
    /**
     * Create a new builder for {@link CreatePurchaseRequest}.
     *
     * @return new builder instance
     */
    public static Builder builder() {
        // Each call returns a fresh builder, so values from one request do not carry into the
        // next.
        return new Builder();
    }

    /**
     * Builder for {@link CreatePurchaseRequest}.
     */
    public static class Builder {
        private Long faceValue;
        private String faceUnit;
        /**
         * amountSats is not tied to faceValue here. Each only has to be at least 1, and any
         * conversion between them happens elsewhere.
         */
        private Long amountSats;
        private String merchantLud16;
        private String bolt11;
        private String customerPubkey;
        private String merchantPubkey;
        private Integer voucherValidityDays;

        /**
         * Set the face value.
         *
         * @param faceValue the face value (e.g., 50 for "50 USD")
         * @return this builder
         */
        public Builder faceValue(Long faceValue) {
            this.faceValue = faceValue;
            return this;
        }

        /**
         * Set the face unit.
         *
         * @param faceUnit the face value unit (e.g., "usd", "eur", "sat")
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
         * @param merchantLud16 merchant's Lightning address
         * @return this builder
         */
        public Builder merchantLud16(String merchantLud16) {
            this.merchantLud16 = merchantLud16;
            return this;
        }

        /**
         * Set the BOLT11 Lightning invoice.
         *
         * @param bolt11 Lightning invoice that customer must pay
         * @return this builder
         */
        public Builder bolt11(String bolt11) {
            this.bolt11 = bolt11;
            return this;
        }

        /**
         * Set the customer Nostr public key.
         *
         * @param customerPubkey 64-char hex Nostr public key
         * @return this builder
         */
        public Builder customerPubkey(String customerPubkey) {
            this.customerPubkey = customerPubkey;
            return this;
        }

        /**
         * Set the optional merchant x-only Nostr public key.
         *
         * @param merchantPubkey 64-char hex merchant public key
         * @return this builder
         */
        public Builder merchantPubkey(String merchantPubkey) {
            this.merchantPubkey = merchantPubkey;
            return this;
        }

        /**
         * Set the optional voucher validity period in days.
         *
         * @param voucherValidityDays voucher validity period in days
         * @return this builder
         */
        public Builder voucherValidityDays(Integer voucherValidityDays) {
            this.voucherValidityDays = voucherValidityDays;
            return this;
        }

        /**
         * Build the request.
         *
         * @return a new {@link CreatePurchaseRequest} instance
         */
        public CreatePurchaseRequest build() {
            // The order must match the record header. faceValue and amountSats are both Long, and
            // several neighbours are String, so a swap compiles without error.
            return new CreatePurchaseRequest(
                    faceValue, faceUnit, amountSats, merchantLud16, bolt11,
                    customerPubkey, merchantPubkey, voucherValidityDays);
        }
    }
}
