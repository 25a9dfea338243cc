package xyz.lanlevio.gateway.portal.rest.service;

import java.time.Instant;

import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherStatus;

/**
 * Portal-oriented projection of {@code VoucherResponse}, carrying the fields
 * the portal needs to compute metrics.
 *
 * <p>{@code memo} is carried as-is; this projection never decrypts it.
 */
public record PortalVoucherDetailProjection(
        String voucherId,
        long faceValueMinor,
        String currency,
        PortalVoucherStatus status,
        Instant createdAt,
        Instant expiresAt,
        Instant redeemedAt,
        String campaignId,
        String memo
) {
}
