/*
 * Returns a created mint quote as an immutable record serialized with NON_NULL. amount is a
 * primitive long and is always written, as 0 if never set. fee and faceValue are boxed, so each
 * appears only when supplied. The Builder sets each value by name and build() passes them in
 * component order to the canonical constructor.
 */
package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for mint quote creation.
 *
 * <p>{@code amount}, {@code fee} and {@code face_value} are reported as separate
 * fields; null fields are omitted from the JSON output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record MintQuoteResponse(
    @JsonProperty("quote_id") String quoteId,
    @JsonProperty("amount") long amount,
    @JsonProperty("fee") Long fee,
    @JsonProperty("face_value") Long faceValue,
    @JsonProperty("unit") String unit,
    @JsonProperty("mint_url") String mintUrl,
    @JsonProperty("payment_request") String paymentRequest,
    @JsonProperty("state") String state,
    @JsonProperty("expires_at") Instant expiresAt,
    @JsonProperty("created_at") Instant createdAt
) {
    /**
     * Builder for MintQuoteResponse.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unset references stay null and drop out of the JSON, so a quote built without fee, faceValue
     * or expiresAt simply omits those keys.
     */
    public static class Builder {
        private String quoteId;
        private long amount;
        private Long fee;
        private Long faceValue;
        private String unit;
        private String mintUrl;
        private String paymentRequest;
        private String state;
        private Instant expiresAt;
        private Instant createdAt;

        public Builder quoteId(String quoteId) {
            this.quoteId = quoteId;
            return this;
        }

        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        public Builder fee(Long fee) {
            this.fee = fee;
            return this;
        }

        public Builder faceValue(Long faceValue) {
            this.faceValue = faceValue;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder mintUrl(String mintUrl) {
            this.mintUrl = mintUrl;
            return this;
        }

        public Builder paymentRequest(String paymentRequest) {
            this.paymentRequest = paymentRequest;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        /**
         * Parameter order must match the record: fee and faceValue are both Long, and expiresAt
         * and createdAt are both Instant, so transposing either pair compiles silently.
         */
        public MintQuoteResponse build() {
            return new MintQuoteResponse(quoteId, amount, fee, faceValue, unit, mintUrl,
                    paymentRequest, state, expiresAt, createdAt);
        }
    }
}
