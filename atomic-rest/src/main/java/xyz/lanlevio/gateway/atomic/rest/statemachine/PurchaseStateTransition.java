/*
 * Lists each allowed move of a voucher purchase as a constant that pairs a source state and a
 * target state with a text description, and answers questions about those moves. A null source
 * marks a move that is not tied to one starting state. RETRY is the only constant whose target is
 * also null. isValidFrom checks a constant against a current state, the three is-predicates sort
 * constants by fixed membership, and findTransition maps a source and target pair back to a
 * constant. Some pairs belong to more than one constant, so the lookup settles them by declaration
 * order.
 */
package xyz.lanlevio.gateway.atomic.rest.statemachine;

/**
 * Defines the valid state transitions for voucher purchases.
 */
public enum PurchaseStateTransition {

    /**
     * The only constant whose isValidFrom accepts nothing but a null current state, meaning a
     * purchase that has no state yet.
     */
    INITIATE(null, PurchaseState.INITIATED, "Purchase initiated"),

    REQUEST_ESCROW(PurchaseState.INITIATED, PurchaseState.ESCROW_PENDING, "Escrow invoice created"),
    ESCROW_RECEIVED(PurchaseState.ESCROW_PENDING, PurchaseState.ESCROW_HELD, "Escrow payment confirmed"),
    /**
     * Skips ESCROW_PENDING, so both INITIATED -> ESCROW_PENDING -> ESCROW_HELD and INITIATED ->
     * ESCROW_HELD end in the same held state.
     */
    ESCROW_HELD_DIRECT(PurchaseState.INITIATED, PurchaseState.ESCROW_HELD, "Balance payment held directly"),

    VOUCHER_MINTED(PurchaseState.ESCROW_HELD, PurchaseState.VOUCHER_CREATED, "Voucher created on mint"),
    PAYMENT_SENT(PurchaseState.VOUCHER_CREATED, PurchaseState.PAYMENT_RELEASED, "Payment released to merchant"),

    VOUCHER_DELIVERED(PurchaseState.PAYMENT_RELEASED, PurchaseState.DELIVERED, "Voucher delivered via token DM"),
    FINALIZE(PurchaseState.DELIVERED, PurchaseState.COMPLETED, "Purchase completed"),
    /**
     * This constant and the next lead from the two client-side minting states into
     * VOUCHER_CREATED, the state that PAYMENT_SENT starts from.
     */
    CLIENT_MINT_CONFIRMED_FROM_MINTING(
            PurchaseState.CLIENT_MINTING,
            PurchaseState.VOUCHER_CREATED,
            "Browser confirmed voucher materialisation"),
    CLIENT_MINT_CONFIRMED_FROM_TIMEOUT(
            PurchaseState.CLIENT_MINT_TIMEOUT,
            PurchaseState.VOUCHER_CREATED,
            "Browser confirmed voucher materialisation after timeout"),

    DELIVERY_FAILED(PurchaseState.PAYMENT_RELEASED, PurchaseState.DELIVERY_PENDING, "Token DM delivery failed"),
    DELIVERY_CLAIMED(PurchaseState.DELIVERY_PENDING, PurchaseState.DELIVERED, "Voucher claimed by customer"),
    DELIVERY_EXPIRED(PurchaseState.DELIVERY_PENDING, PurchaseState.COMPLETED, "Claim window expired"),

    VOUCHER_MINT_FAILED(PurchaseState.ESCROW_HELD, PurchaseState.VOUCHER_ERROR, "Voucher creation failed"),
    VOUCHER_RETRY(PurchaseState.VOUCHER_ERROR, PurchaseState.ESCROW_HELD, "Retrying voucher creation"),

    PAYMENT_FAILED(PurchaseState.VOUCHER_CREATED, PurchaseState.PAYMENT_ERROR, "Merchant payment failed"),
    PAYMENT_RETRY(PurchaseState.PAYMENT_ERROR, PurchaseState.VOUCHER_CREATED, "Retrying merchant payment"),

    /**
     * Has the same source and target as REFUND_AUTO; findTransition(ESCROW_HELD, REFUNDED) returns
     * this constant because it is declared first.
     */
    REFUND_FROM_ESCROW(PurchaseState.ESCROW_HELD, PurchaseState.REFUNDED, "Refunded from escrow"),
    REFUND_VOUCHER_FAILED(PurchaseState.VOUCHER_ERROR, PurchaseState.REFUNDED, "Refunded after voucher failure"),
    REFUND_VOUCHER_CREATED(PurchaseState.VOUCHER_CREATED, PurchaseState.REFUNDED,
            "Refunded after voucher invalidation"),
    REFUND_PAYMENT_FAILED(PurchaseState.PAYMENT_ERROR, PurchaseState.REFUNDED,
            "Refunded after payment failure (voucher invalidated)"),
    REFUND_MANUAL(PurchaseState.MANUAL_ATTENTION, PurchaseState.REFUNDED, "Manual refund after intervention"),
    REFUND_READY_FROM_ESCROW(PurchaseState.ESCROW_HELD, PurchaseState.REFUND_READY,
            "Refund ready for customer claim"),
    REFUND_READY_VOUCHER_FAILED(PurchaseState.VOUCHER_ERROR, PurchaseState.REFUND_READY,
            "Refund ready after voucher failure"),
    REFUND_READY_VOUCHER_CREATED(PurchaseState.VOUCHER_CREATED, PurchaseState.REFUND_READY,
            "Refund ready after voucher invalidation"),
    REFUND_READY_PAYMENT_FAILED(PurchaseState.PAYMENT_ERROR, PurchaseState.REFUND_READY,
            "Refund ready after payment failure"),
    REFUND_CLAIM(PurchaseState.REFUND_READY, PurchaseState.REFUNDED, "Refund claimed by customer"),
    REFUND_CLIENT_MINT_ABANDONED(PurchaseState.CLIENT_MINT_ABANDONED, PurchaseState.REFUNDED,
            "Refunded after abandoned client mint quote expired"),
    REFUND_READY_CLIENT_MINT_ABANDONED(PurchaseState.CLIENT_MINT_ABANDONED, PurchaseState.REFUND_READY,
            "Refund ready after abandoned client mint quote expired"),
    CLIENT_MINT_ABANDONED_UNEXPIRED(
            PurchaseState.CLIENT_MINT_ABANDONED,
            PurchaseState.MANUAL_ATTENTION,
            "Abandoned client mint still redeemable - manual intervention"),

    /**
     * INVALIDATION_FAILED and BURN_FAILED have the same description text and differ only in
     * source, VOUCHER_CREATED versus PAYMENT_ERROR.
     */
    INVALIDATION_FAILED(PurchaseState.VOUCHER_CREATED, PurchaseState.MANUAL_ATTENTION,
            "Voucher invalidation failed"),
    BURN_FAILED(PurchaseState.PAYMENT_ERROR, PurchaseState.MANUAL_ATTENTION,
            "Voucher invalidation failed"),
    /**
     * The null source makes isValidFrom true for any current state, including null.
     */
    MANUAL_ATTENTION_AFTER_PIVOT(
            null,
            PurchaseState.MANUAL_ATTENTION,
            "After-pivot failure requires manual intervention"),

    CANCEL(PurchaseState.INITIATED, PurchaseState.CANCELLED, "Cancelled by customer"),
    CANCEL_PENDING(PurchaseState.ESCROW_PENDING, PurchaseState.CANCELLED,
            "Cancelled while awaiting escrow payment"),
    EXPIRE_INITIATED(PurchaseState.INITIATED, PurchaseState.EXPIRED, "Purchase expired before payment"),
    EXPIRE_ESCROW_PENDING(PurchaseState.ESCROW_PENDING, PurchaseState.EXPIRED,
            "Escrow payment timed out"),
    FAIL(PurchaseState.ESCROW_PENDING, PurchaseState.FAILED, "Unrecoverable failure"),

    /**
     * findTransition(null, EXPIRED) returns this constant, since it is the only one with that
     * pair.
     */
    TIMEOUT(null, PurchaseState.EXPIRED, "Purchase timed out (recovery job)"),
    REFUND_AUTO(PurchaseState.ESCROW_HELD, PurchaseState.REFUNDED, "Auto-refund by recovery job"),

    /**
     * Both states are null, so findTransition(null, null) returns RETRY and isValidFrom accepts
     * any state.
     */
    RETRY(null, null, "Retry attempt (recovery job)");

    /**
     * All three fields are set once in the constructor and only read afterwards; fromState and
     * toState may be null as described above.
     */
    private final PurchaseState fromState;
    private final PurchaseState toState;
    private final String description;

    PurchaseStateTransition(PurchaseState fromState, PurchaseState toState, String description) {
        this.fromState = fromState;
        this.toState = toState;
        this.description = description;
    }

    public PurchaseState getFromState() {
        return fromState;
    }

    public PurchaseState getToState() {
        return toState;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Apart from INITIATE, constants with a null fromState match any state; the others need an
     * exact match.
     */
    public boolean isValidFrom(PurchaseState currentState) {

        // INITIATE must be checked before the null-source rule because its fromState is also null;
        // without this branch it would match every state.
        if (this == INITIATE) {
            return currentState == null;
        }
        if (this.fromState == null) {
            return true;
        }
        return this.fromState == currentState;
    }

    /**
     * Membership is by identity, not by target state, so REFUND_AUTO returns false even though it
     * also ends in REFUNDED.
     */
    public boolean isCompensation() {
        return this == REFUND_FROM_ESCROW
                || this == REFUND_VOUCHER_FAILED
                || this == REFUND_VOUCHER_CREATED
                || this == REFUND_PAYMENT_FAILED
                || this == REFUND_MANUAL
                || this == REFUND_READY_FROM_ESCROW
                || this == REFUND_READY_VOUCHER_FAILED
                || this == REFUND_READY_VOUCHER_CREATED
                || this == REFUND_READY_PAYMENT_FAILED
                || this == REFUND_CLAIM
                || this == REFUND_CLIENT_MINT_ABANDONED
                || this == REFUND_READY_CLIENT_MINT_ABANDONED;
    }

    /**
     * The generic RETRY constant returns false; only the two moves back out of an error state
     * count.
     */
    public boolean isRetry() {
        return this == VOUCHER_RETRY || this == PAYMENT_RETRY;
    }

    /**
     * PAYMENT_SENT is the only constant for which this is true; it moves VOUCHER_CREATED to
     * PAYMENT_RELEASED.
     */
    public boolean crossesPivot() {
        return this == PAYMENT_SENT;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose source and target
     * both equal the arguments by identity, so null matches null. Returns null when nothing
     * matches, for example findTransition(COMPLETED, REFUNDED).
     */
    public static PurchaseStateTransition findTransition(PurchaseState from, PurchaseState to) {
        for (PurchaseStateTransition transition : values()) {
            if (transition.fromState == from && transition.toState == to) {
                return transition;
            }
        }
        return null;
    }
}
