package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

/**
 * Request DTO for redeeming a voucher.
 *
 * @param voucherId the voucher ID to redeem
 * @param redeemerId optional redeemer identifier for tracking
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RedeemVoucherRequest(
        @JsonProperty("voucher_id")
        @NotBlank(message = "Voucher ID is required")
        String voucherId,

        @JsonProperty("redeemer_id")
        String redeemerId
) {
    /**
     * Creates a new builder for RedeemVoucherRequest.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for RedeemVoucherRequest.
     */
    public static class Builder {
        private String voucherId;
        private String redeemerId;

        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public Builder redeemerId(String redeemerId) {
            this.redeemerId = redeemerId;
            return this;
        }

        public RedeemVoucherRequest build() {
            // build() does not check voucherId, so a null or blank ID is rejected only by Bean
            // Validation. With no @JsonInclude, a null redeemerId serializes as an explicit null.
            return new RedeemVoucherRequest(voucherId, redeemerId);
        }
    }
}
