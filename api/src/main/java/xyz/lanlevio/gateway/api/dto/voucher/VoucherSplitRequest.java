/*
 * Carries a split request: the token, the face value to send, an optional rounding mode, memo and
 * send id, and a swap flag that isSwapAllowed() reads with a default. The constraints cap memo at
 * 255 and send id at 64 characters, and require a non-blank token and a send value of at least 1.
 * They run only under Bean Validation, and a null memo or send id passes @Size.
 */
package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

/**
 * Request payload for splitting a voucher.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VoucherSplitRequest(
        @JsonProperty("token")
        @NotBlank(message = "Token is required")
        String token,
        @JsonProperty("send_face_value")
        @NotNull(message = "Send face value is required")
        @Min(value = 1, message = "Send face value must be positive")
        Long sendFaceValue,
        @JsonProperty("rounding_mode")
        RoundingMode roundingMode,
        @JsonProperty("memo")
        @Size(max = 255, message = "Memo must not exceed 255 characters")
        String memo,
        @JsonProperty("allow_swap")
        Boolean allowSwap,
        @JsonProperty("send_id")
        @Size(max = 64, message = "Send id must not exceed 64 characters")
        String sendId
) {

    @JsonIgnore
    public boolean isSwapAllowed() {
        return allowSwap == null || allowSwap;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * build() applies no defaults and no validation; an unset allowSwap stays null and is resolved
     * only by isSwapAllowed().
     */
    public static final class Builder {
        private String token;
        private Long sendFaceValue;
        private RoundingMode roundingMode;
        private String memo;
        private Boolean allowSwap;
        private String sendId;

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder sendFaceValue(Long sendFaceValue) {
            this.sendFaceValue = sendFaceValue;
            return this;
        }

        public Builder roundingMode(RoundingMode roundingMode) {
            this.roundingMode = roundingMode;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder allowSwap(Boolean allowSwap) {
            this.allowSwap = allowSwap;
            return this;
        }

        public Builder sendId(String sendId) {
            this.sendId = sendId;
            return this;
        }

        public VoucherSplitRequest build() {
            return new VoucherSplitRequest(token, sendFaceValue, roundingMode, memo, allowSwap, sendId);
        }
    }
}
