package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Portal revoke response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RevokeVoucherResponse(
        @JsonProperty("voucher_id")
        String voucherId,
        @JsonProperty("status")
        PortalVoucherStatus status,
        @JsonProperty("revoked_at")
        Instant revokedAt
) {
}
