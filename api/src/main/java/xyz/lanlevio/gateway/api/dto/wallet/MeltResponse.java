/*
 * Result of a melt, as an immutable record serialized with NON_NULL. The primitive amount and fee
 * always appear in the JSON, even when they are 0. The boxed Long change fields and the String
 * fields are left out when null. A seven-argument constructor and a Builder both produce the same
 * record; the constructor suits results that have no change token.
 */
package xyz.lanlevio.gateway.api.dto.wallet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for melt operation.
 *
 * <p>{@code change_token}, {@code change_face_value} and {@code change_token_amount}
 * distinguish the change's face value from its underlying token amount. Null fields
 * are omitted from the JSON output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record MeltResponse(
    @JsonProperty("status") String status,
    @JsonProperty("amount") long amount,
    @JsonProperty("unit") String unit,
    @JsonProperty("fee") long fee,
    @JsonProperty("payment_preimage") String paymentPreimage,
    @JsonProperty("change") Long change,
    @JsonProperty("melted_at") Instant meltedAt,
    @JsonProperty("change_token") String changeToken,
    @JsonProperty("change_face_value") Long changeFaceValue,
    @JsonProperty("change_token_amount") Long changeTokenAmount
) {

    /** Melt result without the change token fields. */
    public MeltResponse(String status, long amount, String unit, long fee, String paymentPreimage,
                        Long change, Instant meltedAt) {
        // Passes null for changeToken, changeFaceValue and changeTokenAmount, so NON_NULL drops
        // all three from the JSON output.
        this(status, amount, unit, fee, paymentPreimage, change, meltedAt, null, null, null);
    }

    /**
     * Builder for MeltResponse.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Change-related fields are boxed, so if never set they stay null and are omitted from the
     * JSON. By contrast, amount and fee default to 0 and are always written.
     */
    public static class Builder {
        private String status;
        private long amount;
        private String unit;
        private long fee;
        private String paymentPreimage;
        private Long change;
        private Instant meltedAt;
        private String changeToken;
        private Long changeFaceValue;
        private Long changeTokenAmount;

        public Builder status(String status) {
            this.status = status;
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

        public Builder fee(long fee) {
            this.fee = fee;
            return this;
        }

        public Builder paymentPreimage(String paymentPreimage) {
            this.paymentPreimage = paymentPreimage;
            return this;
        }

        public Builder change(Long change) {
            this.change = change;
            return this;
        }

        public Builder meltedAt(Instant meltedAt) {
            this.meltedAt = meltedAt;
            return this;
        }

        public Builder changeToken(String changeToken) {
            this.changeToken = changeToken;
            return this;
        }

        public Builder changeFaceValue(Long changeFaceValue) {
            this.changeFaceValue = changeFaceValue;
            return this;
        }

        public Builder changeTokenAmount(Long changeTokenAmount) {
            this.changeTokenAmount = changeTokenAmount;
            return this;
        }

        /**
         * Arguments follow the record's component order. change, changeFaceValue and
         * changeTokenAmount are all Long, so swapping any two would compile but misreport the
         * change.
         */
        public MeltResponse build() {
            return new MeltResponse(status, amount, unit, fee, paymentPreimage, change, meltedAt,
                    changeToken, changeFaceValue, changeTokenAmount);
        }
    }
}
