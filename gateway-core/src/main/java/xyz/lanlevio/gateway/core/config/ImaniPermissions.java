package xyz.lanlevio.gateway.core.config;

/**
 * Permission and role ids for coupons.
 *
 * <p>Permission ids are written in the shape {@code <resource>:<verb>}.
 */
public final class ImaniPermissions {

    /** Issue a coupon to a customer. */
    public static final String COUPON_ISSUE =
            "coupon:issue";

    /** Take a coupon as payment from a customer. */
    public static final String COUPON_REDEEM =
            "coupon:redeem";

    /** Spend a coupon with a merchant. */
    public static final String COUPON_PAY =
            "coupon:pay";

    /** Receive a coupon into a wallet. */
    public static final String COUPON_RECEIVE =
            "coupon:receive";

    /** A customer: spends and holds coupons. */
    public static final String ROLE_CUSTOMER = "customer";

    /** A merchant: issues and redeems coupons, and also spends/receives. */
    public static final String ROLE_MERCHANT = "merchant";

    /**
     * Holds constants only, and the private constructor prevents instances.
     * ImaniPermissionRegistryConfig references every id here, so renaming one changes the registry
     * too.
     */
    private ImaniPermissions() {
    }
}
