package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

/**
 * Request DTO for revoking a voucher.
 *
 * @param voucherId the voucher ID to revoke
 * @param reason reason for revocation
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RevokeVoucherRequest(
        @JsonProperty("voucher_id")
        @NotBlank(message = "Voucher ID is required")
        String voucherId,

        @JsonProperty("reason")
        String reason
) {
    /**
     * Creates a new builder for RevokeVoucherRequest.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for RevokeVoucherRequest.
     */
    public static class Builder {
        private String voucherId;
        private String reason;

        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public RevokeVoucherRequest build() {
            // build() passes voucherId unchecked, so a blank ID is caught only by Bean Validation.
            // reason has no constraint and may be null or empty.
            return new RevokeVoucherRequest(voucherId, reason);
        }
    }
}
