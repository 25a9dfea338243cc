/*
 * Turns gateway voucher responses into portal projections scoped to one issuer, and optionally one
 * campaign, then sums face values and derives a redemption ratio over them. toPortalProjections
 * builds the list first, and the total, rate and currency helpers read only that list. Each
 * projection takes its campaign from the campaign_id metadata entry and has its status normalised
 * against the current time.
 */
package xyz.lanlevio.gateway.portal.rest.service;

import java.time.Instant;
import java.util.List;

import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherStatus;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;

/**
 * Bridges the gateway's {@link VoucherResponse} into a portal-specific
 * projection and computes simple metrics over it.
 *
 * <p>The {@code memo} field is passed through and never decrypted.
 * {@code campaignId} is taken from {@code merchantMetadata} when present.
 */
final class PortalVoucherMetrics {

    private PortalVoucherMetrics() {
    }

    /**
     * Keeps only vouchers whose issuerId equals the given one, so other issuers' vouchers never
     * reach the metrics.
     */
    static List<PortalVoucherDetailProjection> toPortalProjections(
            List<VoucherResponse> vouchers, String issuerId) {
        return vouchers.stream()
                .filter(v -> issuerId.equals(v.issuerId()))
                .map(PortalVoucherMetrics::toProjection)
                .toList();
    }

    /**
     * Projections without a campaign_id never match, because equals against a null campaignId is
     * false.
     */
    static List<PortalVoucherDetailProjection> filterByCampaign(
            List<VoucherResponse> vouchers, String issuerId, String campaignId) {
        return toPortalProjections(vouchers, issuerId).stream()
                .filter(v -> campaignId.equals(v.campaignId()))
                .toList();
    }

    static long totalIssued(List<PortalVoucherDetailProjection> vouchers) {
        return vouchers.stream().mapToLong(PortalVoucherDetailProjection::faceValueMinor).sum();
    }

    static long totalRedeemed(List<PortalVoucherDetailProjection> vouchers) {
        return vouchers.stream()
                .filter(v -> v.status() == PortalVoucherStatus.REDEEMED)
                .mapToLong(PortalVoucherDetailProjection::faceValueMinor)
                .sum();
    }

    static double redemptionRate(List<PortalVoucherDetailProjection> vouchers) {
        long issued = totalIssued(vouchers);
        // With nothing issued the rate is reported as 0.0 rather than dividing by zero. For
        // example, 1000 issued and 250 redeemed gives 0.25.
        if (issued == 0) return 0.0;
        return (double) totalRedeemed(vouchers) / (double) issued;
    }

    static String currency(List<PortalVoucherDetailProjection> vouchers) {
        // Assumes every voucher shares the first one's unit. An empty list falls back to "sat".
        return vouchers.isEmpty() ? "sat" : vouchers.get(0).currency();
    }

    private static PortalVoucherDetailProjection toProjection(VoucherResponse voucher) {
        String campaignId = null;
        if (voucher.merchantMetadata() != null) {
            var v = voucher.merchantMetadata().get("campaign_id");
            if (v != null) {
                campaignId = v.toString();
            }
        }
        return new PortalVoucherDetailProjection(
                voucher.voucherId(),
                voucher.faceValue(),
                voucher.faceUnit(),
                toStatus(voucher.status(), voucher.expiresAt()),
                voucher.issuedAt() == null ? Instant.now() : voucher.issuedAt(),
                voucher.expiresAt(),
                voucher.redeemedAt(),
                campaignId,
                voucher.memo());
    }

    private static PortalVoucherStatus toStatus(String status, Instant expiresAt) {
        // A null status counts as ISSUED without looking at expiry.
        if (status == null) {
            return PortalVoucherStatus.ISSUED;
        }
        // Unknown statuses are derived from the expiry time.
        return switch (status.toUpperCase()) {
            case "REDEEMED" -> PortalVoucherStatus.REDEEMED;
            case "REVOKED" -> PortalVoucherStatus.REVOKED;
            case "EXPIRED" -> PortalVoucherStatus.EXPIRED;
            // For example, "active" with an expiry in the past becomes EXPIRED. The match ignores
            // case because of toUpperCase.
            default -> expiresAt != null && expiresAt.isBefore(Instant.now())
                    ? PortalVoucherStatus.EXPIRED
                    : PortalVoucherStatus.ISSUED;
        };
    }
}
