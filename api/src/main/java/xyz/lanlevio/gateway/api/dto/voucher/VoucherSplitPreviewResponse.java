/*
 * Reports the projected result of splitting a voucher: the original face value and token amount,
 * and the send and keep Portions. It also gives the backing strategy and rounding mode used, how
 * far rounding moved the face value, and whether a swap is needed along with its estimated fee. It
 * declares no NON_NULL rule, so null references such as swapReason or keep are left to the
 * mapper's default inclusion. Values come from the builder unchanged, and nothing here checks that
 * send and keep add up to the original.
 */
package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response payload describing the projected split outcome.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VoucherSplitPreviewResponse(
        @JsonProperty("original_face_value")
        long originalFaceValue,
        @JsonProperty("original_token_amount")
        long originalTokenAmount,
        @JsonProperty("send")
        Portion send,
        @JsonProperty("keep")
        Portion keep,
        @JsonProperty("backing_strategy")
        BackingStrategy backingStrategy,
        @JsonProperty("rounding_mode_used")
        RoundingMode roundingModeUsed,
        @JsonProperty("rounding_applied")
        boolean roundingApplied,
        @JsonProperty("rounding_delta_face_value")
        long roundingDeltaFaceValue,
        @JsonProperty("swap_required")
        boolean swapRequired,
        @JsonProperty("estimated_swap_fee")
        long estimatedSwapFee,
        @JsonProperty("swap_reason")
        String swapReason,
        @JsonProperty("is_full_send")
        boolean isFullSend
) {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * One side of the split, giving the amount in face units and in token units plus a display
     * string. Send and keep share this shape, so a client reads both the same way.
     */
    public record Portion(
            @JsonProperty("face_value")
            long faceValue,
            @JsonProperty("token_amount")
            long tokenAmount,
            @JsonProperty("display_face_value")
            String displayFaceValue
    ) {
    }

    /**
     * Most fields are primitives, so any the caller never sets build as 0 or false rather than
     * null. An unset isFullSend reads as false, and an unset estimatedSwapFee reads as 0, which
     * the JSON cannot tell apart from a real zero fee. Only send, keep, backingStrategy,
     * roundingModeUsed and swapReason can be null.
     */
    public static final class Builder {
        private long originalFaceValue;
        private long originalTokenAmount;
        private Portion send;
        private Portion keep;
        private BackingStrategy backingStrategy;
        private RoundingMode roundingModeUsed;
        private boolean roundingApplied;
        private long roundingDeltaFaceValue;
        private boolean swapRequired;
        private long estimatedSwapFee;
        private String swapReason;
        private boolean isFullSend;

        public Builder originalFaceValue(long originalFaceValue) {
            this.originalFaceValue = originalFaceValue;
            return this;
        }

        public Builder originalTokenAmount(long originalTokenAmount) {
            this.originalTokenAmount = originalTokenAmount;
            return this;
        }

        public Builder send(Portion send) {
            this.send = send;
            return this;
        }

        public Builder keep(Portion keep) {
            this.keep = keep;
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

        public Builder roundingDeltaFaceValue(long roundingDeltaFaceValue) {
            this.roundingDeltaFaceValue = roundingDeltaFaceValue;
            return this;
        }

        public Builder swapRequired(boolean swapRequired) {
            this.swapRequired = swapRequired;
            return this;
        }

        public Builder estimatedSwapFee(long estimatedSwapFee) {
            this.estimatedSwapFee = estimatedSwapFee;
            return this;
        }

        public Builder swapReason(String swapReason) {
            this.swapReason = swapReason;
            return this;
        }

        public Builder isFullSend(boolean isFullSend) {
            this.isFullSend = isFullSend;
            return this;
        }

        /**
         * Copies the twelve current field values in declaration order; calling it again after more
         * setters yields a second, independent record.
         */
        public VoucherSplitPreviewResponse build() {
            return new VoucherSplitPreviewResponse(
                    originalFaceValue,
                    originalTokenAmount,
                    send,
                    keep,
                    backingStrategy,
                    roundingModeUsed,
                    roundingApplied,
                    roundingDeltaFaceValue,
                    swapRequired,
                    estimatedSwapFee,
                    swapReason,
                    isFullSend
            );
        }
    }
}
