package xyz.lanlevio.gateway.portal.rest.config;

/**
 * Permission constants for {@code @PreAuthorize} merchant-tier gates in the
 * portal.
 */
public final class PortalPermissions {

    /** Authority held by coupon-issuing merchants. */
    public static final String COUPON_ISSUE = "coupon:issue";

    /** SpEL expression for {@code @PreAuthorize}. */
    public static final String MERCHANT_ONLY = "hasAuthority('" + COUPON_ISSUE + "')";

    /**
     * Constants only; never instantiated.
     */
    private PortalPermissions() {
    }
}
