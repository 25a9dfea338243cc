/*
 * Holds a preview request naming a token and the face value to send, with an optional rounding
 * mode that may be null. The constraints reject a blank token and a missing or non-positive send
 * value (0 or -5 fail @Min(1)), but only when Bean Validation runs on the record. The builder's
 * build() skips them and will create a record with any values, including nulls.
 */
package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Request payload for previewing how a voucher would be split.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VoucherSplitPreviewRequest(
        @JsonProperty("token")
        @NotBlank(message = "Token is required")
        String token,
        @JsonProperty("send_face_value")
        @NotNull(message = "Send face value is required")
        @Min(value = 1, message = "Send face value must be positive")
        Long sendFaceValue,
        @JsonProperty("rounding_mode")
        RoundingMode roundingMode
) {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter replaces its field and returns this, so the last call for a field wins.
     */
    public static final class Builder {
        private String token;
        private Long sendFaceValue;
        private RoundingMode roundingMode;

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

        public VoucherSplitPreviewRequest build() {
            return new VoucherSplitPreviewRequest(token, sendFaceValue, roundingMode);
        }
    }
}
