/*
 * Holds one transaction as a Jackson-mapped record whose JSON keys are snake_case, with null
 * fields left out of the output by NON_NULL. A Builder gathers values through chained setters, and
 * build() passes them to the canonical constructor in record component order. Fields that are
 * never set reach the record as null, except amount, which defaults to zero.
 */
package xyz.lanlevio.gateway.api.dto.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Transaction details response.
 *
 * @param transactionId unique transaction identifier
 * @param type transaction type
 * @param amount transaction amount
 * @param unit currency unit
 * @param mintUrl mint URL (may be null)
 * @param status transaction status
 * @param memo optional memo
 * @param occurredAt when the transaction occurred
 * @param invoice lightning invoice
 * @param fee fee amount (if any)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TransactionResponse(
        @JsonProperty("transaction_id")
        String transactionId,

        @JsonProperty("type")
        String type,

        @JsonProperty("amount")
        long amount,

        @JsonProperty("unit")
        String unit,

        @JsonProperty("mint_url")
        String mintUrl,

        @JsonProperty("status")
        String status,

        @JsonProperty("memo")
        String memo,

        @JsonProperty("occurred_at")
        Instant occurredAt,

        @JsonProperty("invoice")
        String invoice,

        @JsonProperty("fee")
        Long fee
) {

    /**
     * Create a builder for TransactionResponse.
     */
    public static Builder builder() {
        // Each call returns a new builder, so separate callers never share state.
        return new Builder();
    }

    /**
     * Builder for TransactionResponse.
     */
    public static class Builder {
        /**
         * Reference fields that are never set stay null and are then left out of the serialized
         * JSON.
         */
        private String transactionId;
        private String type;
        /**
         * Because amount is a primitive long, it defaults to 0 and is always serialized, even if
         * never set.
         */
        private long amount;
        private String unit;
        private String mintUrl;
        private String status;
        private String memo;
        private Instant occurredAt;
        private String invoice;
        /**
         * Fee is a boxed Long so that null (no fee, omitted from JSON) stays distinct from a fee
         * of 0, which is written out.
         */
        private Long fee;

        /**
         * Each setter changes this builder and returns it for chaining; calling a setter again
         * overwrites the earlier value.
         */
        public Builder transactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder amount(long amount) {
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

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder occurredAt(Instant occurredAt) {
            this.occurredAt = occurredAt;
            return this;
        }

        public Builder invoice(String invoice) {
            this.invoice = invoice;
            return this;
        }

        public Builder fee(Long fee) {
            this.fee = fee;
            return this;
        }

        /**
         * Build can be called more than once; each call copies the current values into a new
         * record, and the builder keeps its state.
         */
        public TransactionResponse build() {
            // Arguments must follow record component order; most are Strings, so swapping two,
            // such as unit and mintUrl, still compiles but fills the wrong fields.
            return new TransactionResponse(
                    transactionId, type, amount, unit, mintUrl, status,
                    memo, occurredAt, invoice, fee
            );
        }
    }
}
