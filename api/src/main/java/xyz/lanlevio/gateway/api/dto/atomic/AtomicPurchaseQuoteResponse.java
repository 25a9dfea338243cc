package xyz.lanlevio.gateway.api.dto.atomic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for atomic purchase quote operations.
 *
 * <pre>{@code
 * // Create via builder:
 * AtomicPurchaseQuoteResponse response = AtomicPurchaseQuoteResponse.builder()
 *     .quoteId("qt_a1b2c3d4e5f6a7b8")
 *     .merchantId("merchant-12345")
 *     .faceValue(2500L)
 *     .faceUnit("usd")
 *     .amountSats(47250L)
 *     .feeSats(0L)
 *     .paymentMethod("nip60")
 *     .expiresAt(Instant.now().plusSeconds(1800))
 *     .build();
 *
 * // JSON response:
 * {
 *   "quote_id": "qt_a1b2c3d4e5f6a7b8",
 *   "merchant_id": "merchant-12345",
 *   "face_value": 2500,
 *   "face_unit": "usd",
 *   "amount_sats": 47250,
 *   "fee_sats": 0,
 *   "payment_method": "nip60",
 *   "expires_at": "2026-01-09T08:30:00Z"
 * }
 * }</pre>
 *
 * @param quoteId Unique quote identifier
 * @param merchantId Merchant identifier
 * @param faceValue Fiat face value amount
 * @param faceUnit Fiat currency unit
 * @param amountSats Amount in satoshis
 * @param feeSats Fee in satoshis (defaults to 0 in the builder)
 * @param paymentMethod Payment method for settlement
 * @param merchantPubkey Merchant public key
 * @param merchantLud16 Merchant Lightning address
 * @param expiresAt Quote expiration timestamp
 * @param mintUrl Mint URL (omitted from JSON when null)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AtomicPurchaseQuoteResponse(
        @JsonProperty("quote_id") String quoteId,
        @JsonProperty("merchant_id") String merchantId,
        @JsonProperty("face_value") Long faceValue,
        @JsonProperty("face_unit") String faceUnit,
        @JsonProperty("amount_sats") Long amountSats,
        @JsonProperty("fee_sats") Long feeSats,
        @JsonProperty("payment_method") String paymentMethod,
        @JsonProperty("merchant_pubkey") String merchantPubkey,
        @JsonProperty("merchant_lud16") String merchantLud16,
        @JsonProperty("expires_at") Instant expiresAt,
        @JsonProperty("mint_url") @JsonInclude(JsonInclude.Include.NON_NULL) String mintUrl
) {

    /**
     * Creates a new builder.
     *
     * @return New builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * No field is required or checked here, so any setter left uncalled becomes null in the built
     * record. build() may be called repeatedly and reads the current values each time.
     */
    public static class Builder {
        private String quoteId;
        private String merchantId;
        private Long faceValue;
        private String faceUnit;
        private Long amountSats;
        /**
         * Starts at 0 so an unset fee reaches JSON as 0 rather than null. Calling feeSats(null)
         * puts null back.
         */
        private Long feeSats = 0L;
        private String paymentMethod;
        private String merchantPubkey;
        private String merchantLud16;
        private Instant expiresAt;
        /**
         * Only mint_url is omitted from JSON when null. The record has no class-level NON_NULL, so
         * every other null field is still written as JSON null.
         */
        private String mintUrl;

        public Builder quoteId(String quoteId) {
            this.quoteId = quoteId;
            return this;
        }

        public Builder merchantId(String merchantId) {
            this.merchantId = merchantId;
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

        public Builder amountSats(Long amountSats) {
            this.amountSats = amountSats;
            return this;
        }

        public Builder feeSats(Long feeSats) {
            this.feeSats = feeSats;
            return this;
        }

        public Builder paymentMethod(String paymentMethod) {
            this.paymentMethod = paymentMethod;
            return this;
        }

        public Builder merchantPubkey(String merchantPubkey) {
            this.merchantPubkey = merchantPubkey;
            return this;
        }

        public Builder merchantLud16(String merchantLud16) {
            this.merchantLud16 = merchantLud16;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder mintUrl(String mintUrl) {
            this.mintUrl = mintUrl;
            return this;
        }

        public AtomicPurchaseQuoteResponse build() {
            // Arguments are positional and must follow the record's component order. faceValue,
            // amountSats and feeSats are all Long, so swapping any two of them still compiles.
            return new AtomicPurchaseQuoteResponse(
                    quoteId, merchantId, faceValue, faceUnit,
                    amountSats, feeSats, paymentMethod, merchantPubkey, merchantLud16,
                    expiresAt, mintUrl
            );
        }
    }
}
