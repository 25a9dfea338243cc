package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

/**
 * The wallet's request to prove an old voucher and have a new one issued in its place.
 *
 * @param predecessorSecret secret of the voucher being replaced
 * @param proposedSecret    secret authored by the wallet for the new voucher
 * @param lockAuthorization hex-encoded 64-byte signature authorizing the reissue
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ReissueVoucherRequest(
        @JsonProperty("predecessor_secret") @NotBlank(message = "Predecessor secret is required") String predecessorSecret,
        @JsonProperty("proposed_secret") @NotBlank(message = "Proposed secret is required") String proposedSecret,
        @JsonProperty("lock_authorization") @NotBlank(message = "Lock authorization is required")
        @Pattern(regexp = "^[0-9a-fA-F]{128}$", message = "Lock authorization must be a 64-byte signature in hex") String lockAuthorization) {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters may be called in any order or repeated; the last value wins, and unset fields stay
     * null.
     */
    public static class Builder {
        private String predecessorSecret;
        private String proposedSecret;
        private String lockAuthorization;

        public Builder predecessorSecret(String predecessorSecret) {
            this.predecessorSecret = predecessorSecret;
            return this;
        }

        public Builder proposedSecret(String proposedSecret) {
            this.proposedSecret = proposedSecret;
            return this;
        }

        /**
         * Passes validation only as exactly 128 hex digits in either case, two digits per byte of
         * the 64-byte signature.
         */
        public Builder lockAuthorization(String lockAuthorization) {
            this.lockAuthorization = lockAuthorization;
            return this;
        }

        /**
         * Performs no checks: the NotBlank and Pattern constraints apply only when a Bean
         * Validation validator runs on the record.
         */
        public ReissueVoucherRequest build() {
            return new ReissueVoucherRequest(predecessorSecret, proposedSecret, lockAuthorization);
        }
    }
}
