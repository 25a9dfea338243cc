package xyz.lanlevio.gateway.core.atomic.statemachine;

import java.util.Set;

/**
 * Enumeration of possible states for a transaction (buy/sell).
 *
 * Transactions follow a state machine pattern with the following flow:
 *
 * Invoice-funded flow:
 * INITIATED -> ESCROW_PENDING -> ESCROW_HELD -> VOUCHER_CREATED -> PAYMENT_RELEASED -> DELIVERED -> COMPLETED
 *
 * Directly held flow:
 * INITIATED -> ESCROW_HELD -> VOUCHER_CREATED -> PAYMENT_RELEASED -> DELIVERED -> COMPLETED
 *
 * Refund paths:
 * - Manual escalation: VOUCHER_CREATED|PAYMENT_ERROR -> MANUAL_ATTENTION.
 * - Pre-pivot refunds: from ESCROW_HELD, VOUCHER_ERROR, VOUCHER_CREATED, PAYMENT_ERROR.
 * - Delivery paths:
 *   - Claimed: DELIVERY_PENDING -> DELIVERED -> COMPLETED
 *   - Claim expired: DELIVERY_PENDING -> COMPLETED
 */
public enum PurchaseState {

    /**
     * Purchase initiated, awaiting escrow payment.
     */
    INITIATED("Purchase initiated, awaiting escrow payment", false),

    /**
     * Waiting for escrow payment (Lightning invoice).
     */
    ESCROW_PENDING("Waiting for escrow payment (Lightning invoice)", false),

    /**
     * Funds secured in escrow wallet.
     */
    ESCROW_HELD("Funds secured in escrow wallet", false),

    /**
     * Voucher minted successfully.
     */
    VOUCHER_CREATED("Voucher minted successfully", false),

    /**
     * Voucher creation failed, will retry.
     */
    VOUCHER_ERROR("Voucher creation failed, will retry", false),

    /**
     * Merchant has been paid.
     */
    PAYMENT_RELEASED("Merchant has been paid", false),

    /**
     * Merchant payment failed, will retry.
     */
    PAYMENT_ERROR("Merchant payment failed, will retry", false),

    /**
     * Voucher burn failed during refund - requires manual intervention.
     */
    MANUAL_ATTENTION("Voucher burn failed during refund - requires manual intervention", false),

    /**
     * Token DM delivery failed, customer can claim.
     */
    DELIVERY_PENDING("Token DM delivery failed, customer can claim", false),

    /**
     * Voucher delivered via token DM.
     */
    DELIVERED("Voucher delivered via token DM", false),

    /**
     * Waiting for the browser to confirm cashu voucher materialisation.
     */
    CLIENT_MINTING("Waiting for browser to confirm cashu voucher materialisation", false),

    /**
     * Browser-confirmation TTL exceeded; a late confirmation or abandonment may follow.
     */
    CLIENT_MINT_TIMEOUT("Browser-confirmation TTL exceeded; recovery window open", false),

    /**
     * Mint quote expired without the browser confirming; recovery in progress.
     */
    CLIENT_MINT_ABANDONED("Mint quote expired without confirmation; recovery in progress", false),

    /**
     * Refund available for the customer to claim.
     */
    REFUND_READY("Refund available for customer to claim", false),

    /**
     * Purchase fully complete (terminal).
     */
    COMPLETED("Purchase fully complete", true),

    /**
     * Customer refunded from escrow (terminal).
     */
    REFUNDED("Customer refunded from escrow", true),

    /**
     * Customer cancelled before payment (terminal).
     */
    CANCELLED("Customer cancelled before payment", true),

    /**
     * Purchase timed out (terminal).
     */
    EXPIRED("Purchase timed out", true),

    /**
     * Unrecoverable failure (terminal).
     */
    FAILED("Unrecoverable failure", true);

    private final String description;
    /**
     * Set true for exactly the five constants whose validNextStates is empty; keep the flag and
     * the empty set in step when adding a state.
     */
    private final boolean terminal;

    PurchaseState(String description, boolean terminal) {
        this.description = description;
        this.terminal = terminal;
    }

    /**
     * Get human-readable description of this state.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Check if this is a terminal state (no more transitions expected).
     */
    public boolean isTerminal() {
        return terminal;
    }

    /**
     * Check if this state represents an error that should be retried.
     */
    public boolean isRetryable() {
        // Only the two error states that have a retry edge back: VOUCHER_ERROR returns to
        // ESCROW_HELD and PAYMENT_ERROR returns to VOUCHER_CREATED.
        return this == VOUCHER_ERROR || this == PAYMENT_ERROR;
    }

    /**
     * Check if this state allows automated rollback (refund). Excludes MANUAL_ATTENTION.
     */
    public boolean isRefundable() {
        // These four states can reach both REFUNDED and REFUND_READY. MANUAL_ATTENTION and
        // CLIENT_MINT_ABANDONED can also reach them but are left out of this check.
        return this == ESCROW_HELD || this == VOUCHER_ERROR || this == VOUCHER_CREATED || this == PAYMENT_ERROR;
    }

    /**
     * Check if this state holds a refund the customer can claim.
     */
    public boolean isRefundClaimable() {
        return this == REFUND_READY;
    }

    /**
     * Check if this state is before the pivot point (merchant not yet paid).
     */
    public boolean isBeforePivot() {
        // Not the negation of isAfterPivot. MANUAL_ATTENTION, REFUND_READY, REFUNDED, CANCELLED,
        // EXPIRED and FAILED are in neither set, so false here does not mean the merchant was
        // paid.
        return this == INITIATED || this == ESCROW_PENDING || this == ESCROW_HELD
            || this == VOUCHER_CREATED || this == VOUCHER_ERROR || this == PAYMENT_ERROR
            || this == CLIENT_MINTING || this == CLIENT_MINT_TIMEOUT
            || this == CLIENT_MINT_ABANDONED;
    }

    /**
     * Check if this state is after the pivot point (merchant has been paid, delivery must complete).
     */
    public boolean isAfterPivot() {
        // COMPLETED counts as after the pivot while the other terminal states do not, so this
        // stays true once a purchase finishes normally.
        return this == PAYMENT_RELEASED || this == DELIVERY_PENDING
            || this == DELIVERED || this == COMPLETED;
    }

    /**
     * Check if this state definitively has funds at risk.
     */
    public boolean hasFundsAtRisk() {
        // ESCROW_PENDING, PAYMENT_RELEASED, REFUND_READY and all terminal states are not counted
        // here.
        return this == ESCROW_HELD || this == VOUCHER_CREATED
            || this == VOUCHER_ERROR || this == PAYMENT_ERROR
            || this == MANUAL_ATTENTION
            || this == CLIENT_MINTING || this == CLIENT_MINT_TIMEOUT
            || this == CLIENT_MINT_ABANDONED;
    }

    /**
     * Get valid next states for this state.
     */
    public Set<PurchaseState> validNextStates() {
        // The switch has no default, so the compiler rejects it until every new constant gets a
        // case. Set.of builds a new immutable set on each call and throws on duplicate elements.
        return switch (this) {
            case INITIATED -> Set.of(ESCROW_PENDING, ESCROW_HELD, CANCELLED, EXPIRED);
            case ESCROW_PENDING -> Set.of(ESCROW_HELD, CANCELLED, FAILED, EXPIRED);

            case ESCROW_HELD -> Set.of(VOUCHER_CREATED, VOUCHER_ERROR, REFUNDED, REFUND_READY,
                    CLIENT_MINTING);
            case VOUCHER_CREATED -> Set.of(PAYMENT_RELEASED, PAYMENT_ERROR, REFUNDED, REFUND_READY, MANUAL_ATTENTION);
            case VOUCHER_ERROR -> Set.of(ESCROW_HELD, REFUNDED, REFUND_READY);
            case PAYMENT_RELEASED -> Set.of(DELIVERED, DELIVERY_PENDING, MANUAL_ATTENTION);
            case PAYMENT_ERROR -> Set.of(VOUCHER_CREATED, REFUNDED, REFUND_READY, MANUAL_ATTENTION);
            case MANUAL_ATTENTION -> Set.of(REFUNDED, REFUND_READY, VOUCHER_CREATED);
            // An expired claim goes straight to COMPLETED without passing through DELIVERED.
            case DELIVERY_PENDING -> Set.of(DELIVERED, COMPLETED);
            case DELIVERED -> Set.of(COMPLETED, MANUAL_ATTENTION);
            // Both this state and CLIENT_MINT_TIMEOUT still lead to VOUCHER_CREATED, so a late
            // browser confirmation is accepted until the state becomes CLIENT_MINT_ABANDONED.
            case CLIENT_MINTING -> Set.of(VOUCHER_CREATED, CLIENT_MINT_TIMEOUT, CLIENT_MINT_ABANDONED);
            case CLIENT_MINT_TIMEOUT -> Set.of(VOUCHER_CREATED, CLIENT_MINT_ABANDONED);
            case CLIENT_MINT_ABANDONED -> Set.of(REFUNDED, REFUND_READY);
            case REFUND_READY -> Set.of(REFUNDED);

            // Terminal states get an empty set, so canTransitionTo is false for every target.
            case COMPLETED, REFUNDED, CANCELLED, EXPIRED, FAILED -> Set.of();
        };
    }

    /**
     * Check if transition to the target state is valid from this state.
     */
    public boolean canTransitionTo(PurchaseState target) {
        // target must not be null: sets built by Set.of throw NullPointerException on
        // contains(null).
        return validNextStates().contains(target);
    }
}
