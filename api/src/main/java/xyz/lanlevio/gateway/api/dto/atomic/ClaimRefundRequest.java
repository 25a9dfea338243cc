package xyz.lanlevio.gateway.api.dto.atomic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import xyz.lanlevio.gateway.api.dto.Redacted;

/**
 * Request DTO carrying the customer's LNbits admin key for a refund claim.
 *
 * <pre>{@code
 * // Example JSON request
 * {
 *   "customer_lnbits_admin_key": "0123456789abcdef0123456789abcdef"
 * }
 * }</pre>
 *
 * @param customerLnbitsAdminKey LNbits admin key for customer's Lightning wallet
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ClaimRefundRequest(
        @JsonProperty("customer_lnbits_admin_key")
        @NotBlank(message = "Customer LNbits admin key is required")
        @Size(max = 128, message = "LNbits key must not exceed 128 characters")
        @Pattern(regexp = "^[A-Za-z0-9]{16,128}$", message = "LNbits key must be alphanumeric")
        String customerLnbitsAdminKey
) {
    /**
     * Create a new builder for ClaimRefundRequest.
     *
     * @return New builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Masks the {@code customerLnbitsAdminKey} field to prevent credential leakage
     * via logs and stack traces.
     */
    @Override
    public String toString() {
        // A record's generated toString prints every component verbatim, which would expose the
        // admin key, so this override passes it through Redacted.mask instead. Any component added
        // later has to be added here by hand.
        return "ClaimRefundRequest[customerLnbitsAdminKey=" + Redacted.mask(customerLnbitsAdminKey) + "]";
    }

    /**
     * Builder for ClaimRefundRequest.
     */
    public static class Builder {
        private String customerLnbitsAdminKey;

        /**
         * Set the customer's LNbits admin key.
         *
         * @param customerLnbitsAdminKey Customer's LNbits admin key
         * @return This builder for chaining
         */
        public Builder customerLnbitsAdminKey(String customerLnbitsAdminKey) {
            this.customerLnbitsAdminKey = customerLnbitsAdminKey;
            return this;
        }

        /**
         * Build the ClaimRefundRequest.
         *
         * @return Built request object
         */
        public ClaimRefundRequest build() {
            return new ClaimRefundRequest(customerLnbitsAdminKey);
        }
    }
}
