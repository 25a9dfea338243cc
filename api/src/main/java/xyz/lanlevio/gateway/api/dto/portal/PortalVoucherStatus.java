package xyz.lanlevio.gateway.api.dto.portal;

/**
 * Portal voucher lifecycle states.
 */
public enum PortalVoucherStatus {
    /**
     * Declaration order fixes ordinal(); reordering changes any ordinal-based storage or
     * comparison.
     */
    ISSUED,
    REDEEMED,
    REVOKED,
    EXPIRED
}
