package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import xyz.lanlevio.gateway.api.dto.burn.BurnStatus;
import xyz.lanlevio.gateway.api.dto.burn.BurnTransactionDto;

/**
 * Portal voucher detail.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalVoucherDetailResponse(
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
        @JsonProperty("claim_url")
        String claimUrl,
        @JsonProperty("redeemed_amount_minor")
        Long redeemedAmountMinor,
        @JsonProperty("delivery_status")
        String deliveryStatus,
        @JsonProperty("delivery_received_at")
        Instant deliveryReceivedAt,
        @JsonProperty("delivery_confirmed_at")
        Instant deliveryConfirmedAt,
        @JsonProperty("delivery_escrow_id")
        String deliveryEscrowId,
        @JsonProperty("reconciliation_warning")
        String reconciliationWarning,
        @JsonProperty("burn_status")
        BurnStatus burnStatus,
        @JsonProperty("burn_transactions")
        List<BurnTransactionDto> burnTransactions
) {
}
