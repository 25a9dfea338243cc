package xyz.lanlevio.gateway.api.dto.burn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response from retrying a failed burn.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RetryBurnResponse(
    @JsonProperty("voucher_id") String voucherId,
    @JsonProperty("burn_status") String burnStatus,
    @JsonProperty("message") String message
) {}
