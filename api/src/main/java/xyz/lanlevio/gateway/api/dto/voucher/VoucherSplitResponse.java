/*
 * Carries the outcome of splitting a voucher into a part to send and a part to keep, as an
 * immutable record that Jackson maps to snake_case JSON, ignoring unknown properties when reading.
 * Each side has a face value and a separate token amount, plus display strings. The result also
 * records how the split was backed and rounded, whether a swap ran and what it cost. The nested
 * Builder collects values one at a time and hands them positionally to the canonical constructor
 * in build(), so callers can set only the fields that apply.
 */
package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response DTO for voucher split operation.
 *
 * <p>Contains the tokens produced by the split, with fields that distinguish the face
 * value being sent or kept from the underlying token amount.
 *
 * <p>{@code swapFee} is reported alongside {@code swapPerformed}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VoucherSplitResponse(
        @JsonProperty("send_token") String sendToken,
        @JsonProperty("keep_token") String keepToken,
        @JsonProperty("sent_voucher_id") String sentVoucherId,
        @JsonProperty("send_face_value") long sendFaceValue,
        @JsonProperty("keep_face_value") long keepFaceValue,
        @JsonProperty("send_token_amount") long sendTokenAmount,
        @JsonProperty("keep_token_amount") long keepTokenAmount,
        @JsonProperty("send_display_face_value") String sendDisplayFaceValue,
        @JsonProperty("keep_display_face_value") String keepDisplayFaceValue,
        @JsonProperty("backing_strategy") BackingStrategy backingStrategy,
        @JsonProperty("rounding_mode_used") RoundingMode roundingModeUsed,
        @JsonProperty("rounding_applied") boolean roundingApplied,
        @JsonProperty("swap_performed") boolean swapPerformed,
        @JsonProperty("swap_fee") long swapFee,
        @JsonProperty("is_full_send") boolean isFullSend,
        @JsonProperty("issuer_id") String issuerId,
        @JsonProperty("face_unit") String faceUnit,
        @JsonProperty("face_decimals") Integer faceDecimals
) {
    /**
     * Returns a new, empty Builder on every call, so separate callers never share builder state.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable and not validated: each setter overwrites its field and returns this for chaining.
     * Any field left unset keeps its Java default in the built record: null for references, 0 for
     * long and false for boolean. For example, a split with no swap that never calls swapFee
     * yields swap_fee 0 and swap_performed false.
     */
    public static final class Builder {
        private String sendToken;
        private String keepToken;
        private String sentVoucherId;
        private long sendFaceValue;
        private long keepFaceValue;
        private long sendTokenAmount;
        private long keepTokenAmount;
        private String sendDisplayFaceValue;
        private String keepDisplayFaceValue;
        private BackingStrategy backingStrategy;
        private RoundingMode roundingModeUsed;
        private boolean roundingApplied;
        private boolean swapPerformed;
        private long swapFee;
        private boolean isFullSend;
        private String issuerId;
        private String faceUnit;
        /**
         * Boxed Integer rather than int, so an unset value stays null instead of becoming 0 and
         * can be told apart from zero decimals.
         */
        private Integer faceDecimals;

        public Builder sendToken(String sendToken) {
            this.sendToken = sendToken;
            return this;
        }

        public Builder keepToken(String keepToken) {
            this.keepToken = keepToken;
            return this;
        }

        public Builder sentVoucherId(String sentVoucherId) {
            this.sentVoucherId = sentVoucherId;
            return this;
        }

        public Builder sendFaceValue(long sendFaceValue) {
            this.sendFaceValue = sendFaceValue;
            return this;
        }

        public Builder keepFaceValue(long keepFaceValue) {
            this.keepFaceValue = keepFaceValue;
            return this;
        }

        public Builder sendTokenAmount(long sendTokenAmount) {
            this.sendTokenAmount = sendTokenAmount;
            return this;
        }

        public Builder keepTokenAmount(long keepTokenAmount) {
            this.keepTokenAmount = keepTokenAmount;
            return this;
        }

        public Builder sendDisplayFaceValue(String sendDisplayFaceValue) {
            this.sendDisplayFaceValue = sendDisplayFaceValue;
            return this;
        }

        public Builder keepDisplayFaceValue(String keepDisplayFaceValue) {
            this.keepDisplayFaceValue = keepDisplayFaceValue;
            return this;
        }

        public Builder backingStrategy(BackingStrategy backingStrategy) {
            this.backingStrategy = backingStrategy;
            return this;
        }

        public Builder roundingModeUsed(RoundingMode roundingModeUsed) {
            this.roundingModeUsed = roundingModeUsed;
            return this;
        }

        public Builder roundingApplied(boolean roundingApplied) {
            this.roundingApplied = roundingApplied;
            return this;
        }

        public Builder swapPerformed(boolean swapPerformed) {
            this.swapPerformed = swapPerformed;
            return this;
        }

        public Builder swapFee(long swapFee) {
            this.swapFee = swapFee;
            return this;
        }

        public Builder isFullSend(boolean isFullSend) {
            this.isFullSend = isFullSend;
            return this;
        }

        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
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

        /**
         * Arguments must follow the record's component order exactly. Several neighbours share a
         * type, such as sendFaceValue, keepFaceValue, sendTokenAmount and keepTokenAmount, which
         * are all long, so a swapped pair would still compile but land in the wrong JSON fields.
         * The builder can be reused, and each call creates a new record from the current field
         * values.
         */
        public VoucherSplitResponse build() {
            return new VoucherSplitResponse(sendToken, keepToken, sentVoucherId, sendFaceValue, keepFaceValue,
                    sendTokenAmount, keepTokenAmount, sendDisplayFaceValue, keepDisplayFaceValue,
                    backingStrategy, roundingModeUsed, roundingApplied, swapPerformed, swapFee, isFullSend,
                    issuerId, faceUnit, faceDecimals);
        }
    }
}
