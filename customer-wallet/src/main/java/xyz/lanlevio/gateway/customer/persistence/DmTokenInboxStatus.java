/*
 * Defines the status and claim-path strings the inbox stores, plus predicates that class a status
 * as terminal; DELIVERED and FAILED_TRANSIENT count as neither success nor failure.
 */
package xyz.lanlevio.gateway.customer.persistence;

/**
 * Status and claim-path values for {@code dm_token_inbox}.
 */
public final class DmTokenInboxStatus {

    public static final String DELIVERED = "DELIVERED";
    public static final String CLAIMED = "CLAIMED";
    public static final String FAILED_PERMANENT = "FAILED_PERMANENT";
    /**
     * Not terminal by either predicate, unlike FAILED_PERMANENT.
     */
    public static final String FAILED_TRANSIENT = "FAILED_TRANSIENT";

    public static final String CLAIM_PATH_LEGACY_ESCROW = "legacy_escrow";
    public static final String CLAIM_PATH_DM_TOKEN_CLAIM = "dm_token_claim";

    private DmTokenInboxStatus() {
        // utility
    }

    /**
     * True only for CLAIMED; null or any other string gives false.
     */
    public static boolean isTerminalSuccess(String status) {
        return CLAIMED.equals(status);
    }

    /**
     * True only for FAILED_PERMANENT; FAILED_TRANSIENT and null give false.
     */
    public static boolean isTerminalFailure(String status) {
        return FAILED_PERMANENT.equals(status);
    }
}
