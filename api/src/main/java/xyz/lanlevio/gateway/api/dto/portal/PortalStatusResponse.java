package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Portal voucher status counts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalStatusResponse(
        @JsonProperty("active")
        int active,
        @JsonProperty("redeemed")
        int redeemed,
        @JsonProperty("expired")
        int expired,
        @JsonProperty("revoked")
        int revoked
) {
}
