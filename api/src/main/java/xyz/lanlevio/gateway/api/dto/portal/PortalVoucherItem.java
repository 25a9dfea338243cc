package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import xyz.lanlevio.gateway.api.dto.burn.BurnStatus;

/**
 * Portal voucher list entry.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalVoucherItem(
        @JsonProperty("voucher_id")
        String voucherId,
        @JsonProperty("face_value_minor")
        long faceValueMinor,
        @JsonProperty("currency")
        String currency,
        @JsonProperty("status")
        PortalVoucherStatus status,
        @JsonProperty("created_at")
        Instant createdAt,
        @JsonProperty("expires_at")
        Instant expiresAt,
        @JsonProperty("redeemed_at")
        Instant redeemedAt,
        @JsonProperty("campaign_id")
        String campaignId,
        @JsonProperty("memo")
        String memo,
        @JsonProperty("parent_voucher_id")
        String parentVoucherId,
        @JsonProperty("redeemed_amount_minor")
        Long redeemedAmountMinor,
        @JsonProperty("delivery_status")
        String deliveryStatus,
        @JsonProperty("burn_status")
        BurnStatus burnStatus
) {
}
