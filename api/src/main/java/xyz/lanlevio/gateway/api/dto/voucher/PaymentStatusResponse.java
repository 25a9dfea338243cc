package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for Lightning payment status.
 *
 * <p>Returns the current payment state for a voucher's Lightning backing.
 *
 * @param voucherId voucher ID
 * @param paymentState current payment state
 * @param paymentRequest BOLT11 invoice
 * @param paymentHash payment hash
 * @param quoteId internal Cashu quote ID
 * @param amountSat total amount in satoshis
 * @param expiresAt quote expiry timestamp
 * @param paidAt timestamp of payment (null if not paid)
 * @param errorMessage error message if payment failed
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PaymentStatusResponse(
        @JsonProperty("voucher_id")
        String voucherId,

        @JsonProperty("payment_state")
        String paymentState,

        @JsonProperty("payment_request")
        String paymentRequest,

        @JsonProperty("payment_hash")
        String paymentHash,

        @JsonProperty("quote_id")
        String quoteId,

        @JsonProperty("amount_sat")
        Long amountSat,

        @JsonProperty("expires_at")
        Instant expiresAt,

        @JsonProperty("paid_at")
        Instant paidAt,

        @JsonProperty("error_message")
        String errorMessage
) {

    /**
     * Creates a new builder for PaymentStatusResponse.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for PaymentStatusResponse.
     */
    public static class Builder {
        private String voucherId;
        private String paymentState;
        private String paymentRequest;
        private String paymentHash;
        private String quoteId;
        /**
         * As a Long, an unset amount stays null and is omitted by NON_NULL, whereas a primitive
         * would serialize as 0.
         */
        private Long amountSat;
        private Instant expiresAt;
        /**
         * NON_NULL drops paid_at while it is null, so before payment the field is absent from the
         * JSON rather than present as null. The same applies to error_message.
         */
        private Instant paidAt;
        private String errorMessage;

        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public Builder paymentState(String paymentState) {
            this.paymentState = paymentState;
            return this;
        }

        public Builder paymentRequest(String paymentRequest) {
            this.paymentRequest = paymentRequest;
            return this;
        }

        public Builder paymentHash(String paymentHash) {
            this.paymentHash = paymentHash;
            return this;
        }

        public Builder quoteId(String quoteId) {
            this.quoteId = quoteId;
            return this;
        }

        public Builder amountSat(Long amountSat) {
            this.amountSat = amountSat;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder paidAt(Instant paidAt) {
            this.paidAt = paidAt;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        /**
         * The record stores values as given. paymentState is a free string, and nothing ties it to
         * paidAt or errorMessage, so any combination is accepted.
         */
        public PaymentStatusResponse build() {
            return new PaymentStatusResponse(voucherId, paymentState, paymentRequest, paymentHash,
                    quoteId, amountSat, expiresAt, paidAt, errorMessage);
        }
    }
}
