package xyz.lanlevio.gateway.api.dto.atomic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Size;

/**
 * Request to trigger a refund for a purchase.
 *
 * <p>Only the reason is provided in this request; the refund payout
 * address is not part of it.</p>
 *
 * <pre>{@code
 * // Create via builder:
 * AtomicPurchaseRefundRequest request = AtomicPurchaseRefundRequest.builder()
 *     .reason("Customer requested refund due to out-of-stock item")
 *     .build();
 *
 * // JSON request:
 * {
 *   "reason": "Customer requested refund"
 * }
 * }</pre>
 *
 * @param reason Reason for the refund request (optional)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AtomicPurchaseRefundRequest(
        @JsonProperty("reason")
        @Size(max = 512, message = "Reason must not exceed 512 characters")
        String reason
) {

    /**
     * Creates a new builder.
     *
     * @return New builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String reason;

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public AtomicPurchaseRefundRequest build() {
            return new AtomicPurchaseRefundRequest(reason);
        }
    }
}
