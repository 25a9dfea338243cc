package xyz.lanlevio.gateway.api.port;

import java.time.Instant;
import java.util.List;

import xyz.lanlevio.gateway.api.dto.portal.PortalActivityResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalDashboardCompositeResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalDashboardResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalExpiringResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalStatusResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherDetailResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherListResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalVoucherStatus;

/**
 * Port for reading merchant portal dashboard data.
 *
 * <p>Provides access to voucher metrics, activity timelines,
 * purchase status, expiring vouchers, and searchable voucher records.
 *
 * <p><strong>Authorization:</strong> All operations use the merchant's Nostr pubkey
 * for authorization. Merchants can only access their own data.
 *
 * @see PortalCampaignPort for campaign lifecycle operations
 */
public interface PortalDashboardPort {

    // ── Dashboard Overview ───────────────────────────────────────────────

    /**
     * Get merchant dashboard overview with voucher metrics.
     *
     * @param pubkey merchant nostr pubkey
     * @param from start of date range
     * @param to end of date range
     * @return dashboard metrics
     * @throws NotMerchantException if pubkey is not a registered merchant
     */
    PortalDashboardResponse getDashboard(String pubkey, Instant from, Instant to);

    // ── Activity & Charts ────────────────────────────────────────────────

    /**
     * Get voucher activity time series for charting.
     *
     * @param pubkey merchant nostr pubkey
     * @param from start of date range
     * @param to end of date range
     * @return activity time series
     * @throws NotMerchantException if pubkey is not a registered merchant
     */
    PortalActivityResponse getActivity(String pubkey, Instant from, Instant to);

    // ── Purchase & Status ────────────────────────────────────────────────

    /**
     * Get current purchase/payment status.
     *
     * @param pubkey merchant nostr pubkey
     * @return purchase status
     * @throws NotMerchantException if pubkey is not a registered merchant
     */
    PortalStatusResponse getStatus(String pubkey);

    // ── Expiring Vouchers ────────────────────────────────────────────────

    /**
     * List vouchers expiring within a time window.
     *
     * @param pubkey merchant nostr pubkey
     * @param days expiry window in days
     * @param limit maximum records to return
     * @return list of expiring vouchers
     * @throws NotMerchantException if pubkey is not a registered merchant
     */
    PortalExpiringResponse getExpiring(String pubkey, int days, int limit);

    // ── Composite Response ───────────────────────────────────────────────

    /**
     * Get all portal data in a single composite response.
     *
     * @param pubkey merchant nostr pubkey
     * @param from start of date range
     * @param to end of date range
     * @param expiringDays expiry window in days
     * @param expiringLimit maximum expiring records
     * @return composite response with all portal data
     * @throws NotMerchantException if pubkey is not a registered merchant
     */
    PortalDashboardCompositeResponse getComposite(String pubkey, Instant from, Instant to,
                                                   int expiringDays, int expiringLimit);

    // ── Voucher List ─────────────────────────────────────────────────────

    /**
     * Filter criteria for querying vouchers.
     *
     * @param statuses list of voucher statuses to include
     * @param campaignId filter by campaign ID
     * @param search text search
     * @param deliveryStatus filter by delivery status
     * @param from earliest issue date
     * @param to latest issue date
     * @param expiresWithinDays only vouchers expiring within N days
     * @param limit maximum records to return (default 50, max 200)
     * @param cursor pagination cursor from previous response
     */
    record VoucherFilter(
            java.util.List<PortalVoucherStatus> statuses,
            String campaignId,
            String search,
            String deliveryStatus,
            Instant from,
            Instant to,
            Integer expiresWithinDays,
            int limit,
            String cursor
    ) {
        /**
         * Reassigning a compact-constructor parameter changes the stored field, because the field
         * is assigned after this body runs. Only limit is normalised here; statuses, dates, cursor
         * and the other filters are stored as given, including null or an empty list.
         */
        public VoucherFilter { // enforce limit default and ceiling
            // Zero or negative means no limit was sent, so a limit of 0 or -5 is stored as 50.
            if (limit <= 0) limit = 50;
            // Too-large values are clamped, not rejected: 500 is stored as 200, and 120 stays 120.
            if (limit > 200) limit = 200;
        }
    }

    /**
     * List vouchers with filtering, search, and cursor-based pagination.
     *
     * @param pubkey merchant nostr pubkey
     * @param filter filter criteria
     * @return paginated voucher list
     * @throws NotMerchantException if pubkey is not a registered merchant
     */
    PortalVoucherListResponse listVouchers(String pubkey, VoucherFilter filter);

    // ── Voucher Detail ───────────────────────────────────────────────────

    /**
     * Get a single voucher's full detail.
     *
     * @param pubkey merchant nostr pubkey
     * @param voucherId UUID of the voucher
     * @return voucher detail
     * @throws NotMerchantException if pubkey is not a registered merchant
     * @throws VoucherNotFoundException if voucher doesn't exist or belongs to another merchant
     */
    PortalVoucherDetailResponse getVoucher(String pubkey, String voucherId);

    // ── Exceptions ───────────────────────────────────────────────────────

    /**
     * User is not a registered merchant.
     */
    class NotMerchantException extends RuntimeException {
        /**
         * Unlike the other exceptions here, it keeps no field or getter, so the pubkey is
         * available only inside the message.
         */
        public NotMerchantException(String pubkey) {
            super("User is not a registered merchant: " + pubkey);
        }
    }

    /**
     * Voucher not found or not owned by merchant.
     */
    class VoucherNotFoundException extends RuntimeException {
        /**
         * Also thrown for a voucher owned by another merchant, so a missing voucher and a foreign
         * one look the same to callers.
         */
        private final String voucherId;

        public VoucherNotFoundException(String voucherId) {
            super("Voucher not found: " + voucherId);
            // Kept so handlers can report the ID without parsing the message.
            this.voucherId = voucherId;
        }

        public String getVoucherId() {
            return voucherId;
        }
    }
}
