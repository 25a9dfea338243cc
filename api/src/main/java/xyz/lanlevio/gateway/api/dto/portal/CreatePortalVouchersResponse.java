package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Response containing the created vouchers.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreatePortalVouchersResponse(
    @JsonProperty("items")
    List<CreatedVoucherItem> items
) {

    /**
     * A single created voucher record.
     */
    public record CreatedVoucherItem(
        @JsonProperty("voucher_id")
        String voucherId,

        @JsonProperty("status")
        PortalVoucherStatus status,

        @JsonProperty("face_value_minor")
        long faceValueMinor,

        @JsonProperty("currency")
        String currency,

        @JsonProperty("expires_at")
        Instant expiresAt,

        @JsonProperty("claim_url")
        String claimUrl,

        @JsonProperty("token")
        String token
    ) {
    }
}
