package xyz.lanlevio.gateway.api.dto.transaction;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response containing details of a voucher transaction.
 *
 * @param eventId the event ID of the transaction
 * @param txType the transaction type
 * @param direction the transaction direction
 * @param voucherId the voucher ID being transacted
 * @param tokenAmount the token amount
 * @param faceValue the face value
 * @param faceUnit the face value unit
 * @param faceDecimals decimals for display
 * @param displayFaceValue human-readable face value
 * @param issuerId issuer identity reference
 * @param issuerName resolved issuer name
 * @param counterparty the counterparty public key
 * @param counterpartyName resolved counterparty name
 * @param memo optional transaction memo
 * @param timestamp when the transaction event was created
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record VoucherTransactionResponse(
        @JsonProperty("event_id")
        String eventId,

        @JsonProperty("tx_type")
        String txType,

        @JsonProperty("direction")
        String direction,

        @JsonProperty("voucher_id")
        String voucherId,

        @JsonProperty("token_amount")
        long tokenAmount,

        @JsonProperty("face_value")
        Long faceValue,

        @JsonProperty("face_unit")
        String faceUnit,

        @JsonProperty("face_decimals")
        Integer faceDecimals,

        @JsonProperty("display_face_value")
        String displayFaceValue,

        @JsonProperty("issuer_id")
        String issuerId,

        @JsonProperty("issuer_name")
        String issuerName,

        @JsonProperty("counterparty")
        String counterparty,

        @JsonProperty("counterparty_name")
        String counterpartyName,

        @JsonProperty("memo")
        String memo,

        @JsonProperty("timestamp")
        Instant timestamp
) {

    /**
     * Create a builder for VoucherTransactionResponse.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for VoucherTransactionResponse.
     */
    public static class Builder {
        private String eventId;
        private String txType;
        private String direction;
        private String voucherId;
        /**
         * A primitive, so tokenAmount is always written, as 0 if unset. The face-value fields
         * below are boxed or Strings and are omitted from the JSON when null.
         */
        private long tokenAmount;
        private Long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        /**
         * Set on its own. The builder never formats it from faceValue and faceDecimals, so callers
         * must keep the three consistent.
         */
        private String displayFaceValue;
        private String issuerId;
        private String issuerName;
        private String counterparty;
        private String counterpartyName;
        private String memo;
        private Instant timestamp;

        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder txType(String txType) {
            this.txType = txType;
            return this;
        }

        public Builder direction(String direction) {
            this.direction = direction;
            return this;
        }

        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public Builder tokenAmount(long tokenAmount) {
            this.tokenAmount = tokenAmount;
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

        public Builder displayFaceValue(String displayFaceValue) {
            this.displayFaceValue = displayFaceValue;
            return this;
        }

        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        public Builder issuerName(String issuerName) {
            this.issuerName = issuerName;
            return this;
        }

        public Builder counterparty(String counterparty) {
            this.counterparty = counterparty;
            return this;
        }

        public Builder counterpartyName(String counterpartyName) {
            this.counterpartyName = counterpartyName;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Arguments must follow the record's component order. issuerId, issuerName, counterparty
         * and counterpartyName are adjacent Strings, so swapping them compiles unnoticed. No field
         * is checked.
         */
        public VoucherTransactionResponse build() {
            return new VoucherTransactionResponse(
                    eventId, txType, direction, voucherId, tokenAmount,
                    faceValue, faceUnit, faceDecimals, displayFaceValue,
                    issuerId, issuerName, counterparty, counterpartyName,
                    memo, timestamp
            );
        }
    }
}
