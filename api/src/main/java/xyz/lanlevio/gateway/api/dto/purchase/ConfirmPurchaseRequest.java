package xyz.lanlevio.gateway.api.dto.purchase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import xyz.lanlevio.gateway.api.dto.Redacted;

/**
 * Request body for confirming a voucher purchase after Lightning payment.
 *
 * <p>The payment preimage serves as proof of payment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ConfirmPurchaseRequest(
        @JsonProperty("payment_preimage")
        @NotBlank(message = "Payment preimage is required")
        @Pattern(regexp = "^[a-fA-F0-9]{64}$", message = "Payment preimage must be a 64 character hex string")
        String paymentPreimage
) {
    public static Builder builder() {
        return new Builder();
    }

    // Mask the preimage so it does not reach logs verbatim.
    @Override
    public String toString() {
        return "ConfirmPurchaseRequest[paymentPreimage=" + Redacted.mask(paymentPreimage) + "]";
    }

    public static class Builder {
        private String paymentPreimage;

        public Builder paymentPreimage(String paymentPreimage) {
            this.paymentPreimage = paymentPreimage;
            return this;
        }

        /**
         * Passes whatever was set, including null; an unset preimage yields a record that fails
         * validation only if it is validated.
         */
        public ConfirmPurchaseRequest build() {
            return new ConfirmPurchaseRequest(paymentPreimage);
        }
    }
}
