/*
 * Carries a voucher reissue outcome as JSON; each factory leaves the other field null, which
 * NON_NULL inclusion then omits from the output.
 */
package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reissuance verdict carried as data: the factories set exactly one of
 * {@code signed_secret} / {@code refusal}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ReissueVoucherResponse(
        @JsonProperty("signed_secret") String signedSecret,
        @JsonProperty("refusal") String refusal) {

    /**
     * Success case: refusal stays null, so a non-null argument yields only signed_secret.
     */
    public static ReissueVoucherResponse signed(String signedSecret) {
        return new ReissueVoucherResponse(signedSecret, null);
    }

    /**
     * Failure case: signed_secret stays null and is dropped from the JSON.
     */
    public static ReissueVoucherResponse refused(String refusal) {
        return new ReissueVoucherResponse(null, refusal);
    }
}
