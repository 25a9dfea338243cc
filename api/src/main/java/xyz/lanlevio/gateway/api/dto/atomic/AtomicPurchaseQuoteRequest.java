package xyz.lanlevio.gateway.api.dto.atomic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

/**
 * Request to create a quote for purchasing a token.
 *
 * @param merchantId               The merchant ID
 * @param faceValue                The face value of the token
 * @param faceUnit                 The unit of the face value
 * @param paymentMethod            The payment method (builder default: balance)
 * @param voucherValidityDays      Optional number of days the voucher remains valid (positive integer)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AtomicPurchaseQuoteRequest(
    @JsonProperty("merchant_id")
    @NotBlank(message = "Merchant ID is required")
    String merchantId,

    @JsonProperty("face_value")
    @NotNull(message = "Face value is required")
    @Min(value = 1, message = "Face value must be positive")
    Long faceValue,

    @JsonProperty("face_unit")
    @NotBlank(message = "Face unit is required")
    String faceUnit,

    @JsonProperty("payment_method")
    @NotBlank(message = "Payment method is required")
    String paymentMethod,

    @JsonProperty("voucher_validity_days")
    @Positive(message = "Voucher validity days must be a positive integer")
    Integer voucherValidityDays
) {

    /**
     * Creates a new Builder for AtomicPurchaseQuoteRequest.
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String merchantId;
        private Long faceValue;
        private String faceUnit;
        private String paymentMethod = "balance";
        private Integer voucherValidityDays;

        public Builder merchantId(String merchantId) {
            this.merchantId = merchantId;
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

        public Builder paymentMethod(String paymentMethod) {
            this.paymentMethod = paymentMethod;
            return this;
        }

        public Builder voucherValidityDays(Integer voucherValidityDays) {
            this.voucherValidityDays = voucherValidityDays;
            return this;
        }

        public AtomicPurchaseQuoteRequest build() {
            // merchantId, faceUnit and paymentMethod are all Strings, so the compiler cannot catch
            // a swap in this argument order.
            return new AtomicPurchaseQuoteRequest(merchantId, faceValue, faceUnit, paymentMethod, voucherValidityDays);
        }
    }
}
