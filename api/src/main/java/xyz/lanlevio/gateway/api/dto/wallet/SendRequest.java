/*
 * Describes a wallet send as a JSON-mapped record whose constraints require a non-null amount of
 * at least 1 and a non-blank unit, mint_url and method, while invoice, recipient_pubkey and memo
 * are optional. A Builder gathers values through chained setters, and build() hands them to the
 * canonical constructor.
 */
package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Request DTO for wallet send operations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SendRequest(

        @JsonProperty("amount")
        @NotNull(message = "Amount is required")
        @Min(value = 1, message = "Amount must be positive")
        Long amount,

        @JsonProperty("unit")
        @NotBlank(message = "Unit is required")
        String unit,

        @JsonProperty("mint_url")
        @NotBlank(message = "Mint URL is required")
        String mintUrl,

        @JsonProperty("invoice")
        String invoice,

        @JsonProperty("recipient_pubkey")
        String recipientPubkey,

        @JsonProperty("method")
        @NotBlank(message = "Method is required")
        String method,

        @JsonProperty("memo")
        String memo
) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Long amount;
        private String unit;
        private String mintUrl;
        private String invoice;
        private String recipientPubkey;
        private String method;
        private String memo;

        public Builder amount(Long amount) {
            this.amount = amount;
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

        public Builder invoice(String invoice) {
            this.invoice = invoice;
            return this;
        }

        public Builder recipientPubkey(String recipientPubkey) {
            this.recipientPubkey = recipientPubkey;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        /**
         * Performs no validation itself: the annotations are enforced only when a validator runs,
         * so a request built with blank or missing fields is still returned as-is.
         */
        public SendRequest build() {
            return new SendRequest(amount, unit, mintUrl, invoice, recipientPubkey, method, memo);
        }
    }
}
