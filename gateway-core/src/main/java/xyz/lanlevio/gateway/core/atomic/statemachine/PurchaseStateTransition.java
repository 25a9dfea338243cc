package xyz.lanlevio.gateway.core.atomic.statemachine;

/**
 * Enumeration of valid state transitions for a transaction (buy/sell).
 *
 * Each transition represents a specific operation that moves the transaction
 * from one state to another.
 */
public enum PurchaseStateTransition {

    /**
     * Initiate the purchase (no state -> INITIATED).
     */
    INITIATE(null, PurchaseState.INITIATED, "Purchase initiated"),

    /**
     * Request escrow (INITIATED -> ESCROW_PENDING).
     * Lightning invoice created for escrow payment.
     */
    REQUEST_ESCROW(PurchaseState.INITIATED, PurchaseState.ESCROW_PENDING, "Escrow invoice created"),

    /**
     * Escrow received (ESCROW_PENDING -> ESCROW_HELD).
     * Escrow payment confirmed.
     */
    ESCROW_RECEIVED(PurchaseState.ESCROW_PENDING, PurchaseState.ESCROW_HELD, "Escrow payment confirmed"),

    /**
     * Escrow held directly from balance payment (INITIATED -> ESCROW_HELD),
     * skipping the ESCROW_PENDING phase.
     */
    ESCROW_HELD_DIRECT(PurchaseState.INITIATED, PurchaseState.ESCROW_HELD, "Balance payment held directly"),

    /**
     * Voucher minted (ESCROW_HELD -> VOUCHER_CREATED).
     */
    VOUCHER_MINTED(PurchaseState.ESCROW_HELD, PurchaseState.VOUCHER_CREATED, "Voucher created on mint"),

    /**
     * Payment sent (VOUCHER_CREATED -> PAYMENT_RELEASED).
     * Payment released to merchant.
     */
    PAYMENT_SENT(PurchaseState.VOUCHER_CREATED, PurchaseState.PAYMENT_RELEASED, "Payment released to merchant"),

    /**
     * Voucher delivered (PAYMENT_RELEASED -> DELIVERED).
     * Voucher sent to customer via token DM.
     */
    VOUCHER_DELIVERED(PurchaseState.PAYMENT_RELEASED, PurchaseState.DELIVERED, "Voucher delivered via token DM"),

    /**
     * Finalize (DELIVERED -> COMPLETED).
     * All operations complete.
     */
    FINALIZE(PurchaseState.DELIVERED, PurchaseState.COMPLETED, "Purchase completed"),

    /**
     * Token DM delivery failed, entering delivery pending (PAYMENT_RELEASED -> DELIVERY_PENDING).
     */
    DELIVERY_FAILED(PurchaseState.PAYMENT_RELEASED, PurchaseState.DELIVERY_PENDING, "Token DM delivery failed"),

    /**
     * Voucher claimed by customer (DELIVERY_PENDING -> DELIVERED).
     */
    DELIVERY_CLAIMED(PurchaseState.DELIVERY_PENDING, PurchaseState.DELIVERED, "Voucher claimed by customer"),

    /**
     * Claim window expired (DELIVERY_PENDING -> COMPLETED).
     */
    DELIVERY_EXPIRED(PurchaseState.DELIVERY_PENDING, PurchaseState.COMPLETED, "Claim window expired"),

    /**
     * Voucher minting failed (ESCROW_HELD -> VOUCHER_ERROR).
     */
    VOUCHER_MINT_FAILED(PurchaseState.ESCROW_HELD, PurchaseState.VOUCHER_ERROR, "Voucher creation failed"),

    /**
     * Retry voucher minting (VOUCHER_ERROR -> ESCROW_HELD).
     * Attempt to mint again after error.
     */
    VOUCHER_RETRY(PurchaseState.VOUCHER_ERROR, PurchaseState.ESCROW_HELD, "Retrying voucher creation"),

    /**
     * Payment failed (VOUCHER_CREATED -> PAYMENT_ERROR).
     * Merchant payment failed.
     */
    PAYMENT_FAILED(PurchaseState.VOUCHER_CREATED, PurchaseState.PAYMENT_ERROR, "Merchant payment failed"),

    /**
     * Retry payment (PAYMENT_ERROR -> VOUCHER_CREATED).
     * Attempt to pay the merchant again.
     */
    PAYMENT_RETRY(PurchaseState.PAYMENT_ERROR, PurchaseState.VOUCHER_CREATED, "Retrying merchant payment"),

    /**
     * Refund from escrow (ESCROW_HELD -> REFUNDED).
     * Customer refunded before voucher minting.
     */
    REFUND_FROM_ESCROW(PurchaseState.ESCROW_HELD, PurchaseState.REFUNDED, "Refunded from escrow"),

    /**
     * Refund after voucher failure (VOUCHER_ERROR -> REFUNDED).
     */
    REFUND_VOUCHER_FAILED(PurchaseState.VOUCHER_ERROR, PurchaseState.REFUNDED, "Refunded after voucher failure"),

    /**
     * Refund after voucher created (VOUCHER_CREATED -> REFUNDED).
     * Voucher is invalidated before refund.
     */
    REFUND_VOUCHER_CREATED(PurchaseState.VOUCHER_CREATED, PurchaseState.REFUNDED, "Refunded after voucher invalidation"),

    /**
     * Refund after payment failure (PAYMENT_ERROR -> REFUNDED).
     * Voucher is invalidated before refund.
     */
    REFUND_PAYMENT_FAILED(PurchaseState.PAYMENT_ERROR, PurchaseState.REFUNDED, "Refunded after payment failure (voucher invalidated)"),

    /**
     * Manual refund after intervention (MANUAL_ATTENTION -> REFUNDED).
     */
    REFUND_MANUAL(PurchaseState.MANUAL_ATTENTION, PurchaseState.REFUNDED, "Manual refund after intervention"),

    /**
     * Refund-ready from escrow (ESCROW_HELD -> REFUND_READY).
     */
    REFUND_READY_FROM_ESCROW(PurchaseState.ESCROW_HELD, PurchaseState.REFUND_READY, "Refund ready for customer claim"),

    /**
     * Refund-ready after voucher failure (VOUCHER_ERROR -> REFUND_READY).
     */
    REFUND_READY_VOUCHER_FAILED(PurchaseState.VOUCHER_ERROR, PurchaseState.REFUND_READY, "Refund ready after voucher failure"),

    /**
     * Refund-ready after voucher invalidation (VOUCHER_CREATED -> REFUND_READY).
     */
    REFUND_READY_VOUCHER_CREATED(PurchaseState.VOUCHER_CREATED, PurchaseState.REFUND_READY, "Refund ready after voucher invalidation"),

    /**
     * Refund-ready after payment failure (PAYMENT_ERROR -> REFUND_READY).
     */
    REFUND_READY_PAYMENT_FAILED(PurchaseState.PAYMENT_ERROR, PurchaseState.REFUND_READY, "Refund ready after payment failure"),

    /**
     * Customer claims refund (REFUND_READY -> REFUNDED).
     */
    REFUND_CLAIM(PurchaseState.REFUND_READY, PurchaseState.REFUNDED, "Refund claimed by customer"),

    /**
     * Voucher invalidation failed, escalating to manual attention
     * (VOUCHER_CREATED -> MANUAL_ATTENTION).
     */
    INVALIDATION_FAILED(PurchaseState.VOUCHER_CREATED, PurchaseState.MANUAL_ATTENTION, "Voucher invalidation failed"),

    /**
     * Voucher burn failed during refund, escalating to manual attention
     * (PAYMENT_ERROR -> MANUAL_ATTENTION).
     */
    BURN_FAILED(PurchaseState.PAYMENT_ERROR, PurchaseState.MANUAL_ATTENTION, "Voucher invalidation failed"),

    /**
     * Post-pivot failure requiring manual intervention (any state -> MANUAL_ATTENTION).
     */
    MANUAL_ATTENTION_AFTER_PIVOT(null, PurchaseState.MANUAL_ATTENTION, "After-pivot failure requires manual intervention"),

    /**
     * Merchant payout retries exhausted (PAYMENT_ERROR -> MANUAL_ATTENTION).
     * The voucher has been issued and an operator decision is needed.
     */
    PAYOUT_RETRIES_EXHAUSTED(PurchaseState.PAYMENT_ERROR, PurchaseState.MANUAL_ATTENTION,
            "Merchant payout retries exhausted; voucher issued, operator decision needed"),

    /**
     * Operator retry of merchant payout
     * (MANUAL_ATTENTION -> VOUCHER_CREATED).
     *
     * <p>Inverse of {@link #PAYOUT_RETRIES_EXHAUSTED}.</p>
     */
    MANUAL_PAYOUT_RETRY(PurchaseState.MANUAL_ATTENTION, PurchaseState.VOUCHER_CREATED,
            "Operator retried the merchant payout"),

    /**
     * Operator refund parked for customer claim
     * (MANUAL_ATTENTION -> REFUND_READY).
     */
    REFUND_READY_MANUAL(PurchaseState.MANUAL_ATTENTION, PurchaseState.REFUND_READY,
            "Operator refund parked for customer claim"),

    /**
     * Purchase cancelled by customer (INITIATED -> CANCELLED).
     */
    CANCEL(PurchaseState.INITIATED, PurchaseState.CANCELLED, "Cancelled by customer"),

    /**
     * Purchase cancelled by customer while awaiting escrow payment (ESCROW_PENDING -> CANCELLED).
     */
    CANCEL_PENDING(PurchaseState.ESCROW_PENDING, PurchaseState.CANCELLED, "Cancelled while awaiting escrow payment"),

    /**
     * Purchase expired before payment received (INITIATED -> EXPIRED).
     */
    EXPIRE_INITIATED(PurchaseState.INITIATED, PurchaseState.EXPIRED, "Purchase expired before payment"),

    /**
     * Escrow payment timed out (ESCROW_PENDING -> EXPIRED).
     * Distinct from {@link #EXPIRE_INITIATED}.
     */
    EXPIRE_ESCROW_PENDING(PurchaseState.ESCROW_PENDING, PurchaseState.EXPIRED, "Escrow payment timed out"),

    /**
     * Unrecoverable failure (ESCROW_PENDING -> FAILED).
     */
    FAIL(PurchaseState.ESCROW_PENDING, PurchaseState.FAILED, "Unrecoverable failure"),

    /**
     * Purchase timed out (any state -> EXPIRED).
     * Used by recovery jobs.
     */
    TIMEOUT(null, PurchaseState.EXPIRED, "Purchase timed out (recovery job)"),

    /**
     * Auto-refund from escrow (ESCROW_HELD -> REFUNDED).
     * Used by recovery jobs.
     */
    REFUND_AUTO(PurchaseState.ESCROW_HELD, PurchaseState.REFUNDED, "Auto-refund by recovery job"),

    /**
     * Retry attempt by recovery job (no fixed source or target state).
     */
    RETRY(null, null, "Retry attempt (recovery job)"),

    /**
     * Delegated voucher materialisation to the browser-side cashu mint
     * (ESCROW_HELD -> CLIENT_MINTING).
     */
    CLIENT_MINT_DELEGATED(PurchaseState.ESCROW_HELD, PurchaseState.CLIENT_MINTING,
            "Delegated voucher materialisation to browser-side cashu mint"),

    /**
     * Browser confirmed delegated mint within TTL
     * (CLIENT_MINTING -> VOUCHER_CREATED).
     */
    CLIENT_MINT_CONFIRMED_FROM_MINTING(PurchaseState.CLIENT_MINTING, PurchaseState.VOUCHER_CREATED,
            "Browser confirmed cashu voucher materialisation (happy path)"),

    /**
     * Browser confirmed delegated mint after the TTL
     * (CLIENT_MINT_TIMEOUT -> VOUCHER_CREATED).
     */
    CLIENT_MINT_CONFIRMED_FROM_TIMEOUT(PurchaseState.CLIENT_MINT_TIMEOUT, PurchaseState.VOUCHER_CREATED,
            "Browser confirmed cashu voucher materialisation after TTL (recovery)"),

    /**
     * Browser-confirmation TTL exceeded
     * (CLIENT_MINTING -> CLIENT_MINT_TIMEOUT).
     */
    CLIENT_MINT_TTL_EXCEEDED(PurchaseState.CLIENT_MINTING, PurchaseState.CLIENT_MINT_TIMEOUT,
            "Browser-confirmation TTL exceeded; awaiting recovery"),

    /**
     * Mint quote expired past the grace window
     * (CLIENT_MINT_TIMEOUT -> CLIENT_MINT_ABANDONED).
     */
    CLIENT_MINT_QUOTE_EXPIRED(PurchaseState.CLIENT_MINT_TIMEOUT, PurchaseState.CLIENT_MINT_ABANDONED,
            "Mint quote expired past grace window; recovery path engaged"),

    /**
     * Mint quote expired direct from CLIENT_MINTING
     * (CLIENT_MINTING -> CLIENT_MINT_ABANDONED), skipping CLIENT_MINT_TIMEOUT.
     */
    CLIENT_MINT_QUOTE_EXPIRED_DIRECT(PurchaseState.CLIENT_MINTING, PurchaseState.CLIENT_MINT_ABANDONED,
            "Mint quote expired direct from CLIENT_MINTING; recovery path engaged"),

    /**
     * Browser explicitly abandoned the client-mint flow
     * (CLIENT_MINTING -> CLIENT_MINT_ABANDONED).
     */
    CLIENT_MINT_EXPLICITLY_ABANDONED(PurchaseState.CLIENT_MINTING, PurchaseState.CLIENT_MINT_ABANDONED,
            "Browser explicitly abandoned the client-mint flow"),

    /**
     * Mint refund succeeded via payer-keyed endpoint
     * (CLIENT_MINT_ABANDONED -> REFUNDED).
     */
    REFUND_FROM_CLIENT_MINT_ABANDONED(PurchaseState.CLIENT_MINT_ABANDONED, PurchaseState.REFUNDED,
            "Mint refunded via payer-keyed endpoint (Outcome B)"),

    /**
     * Mint refund unreachable; a customer-claimable refund is posted instead
     * (CLIENT_MINT_ABANDONED -> REFUND_READY).
     */
    REFUND_READY_FROM_CLIENT_MINT_ABANDONED(PurchaseState.CLIENT_MINT_ABANDONED, PurchaseState.REFUND_READY,
            "Mint refund unreachable; customer-claimable refund posted (Outcome C)");

    /**
     * Null when the transition has no fixed source: INITIATE, MANUAL_ATTENTION_AFTER_PIVOT,
     * TIMEOUT and RETRY.
     */
    private final PurchaseState fromState;
    private final PurchaseState toState;
    private final String description;

    PurchaseStateTransition(PurchaseState fromState, PurchaseState toState, String description) {
        this.fromState = fromState;
        this.toState = toState;
        this.description = description;
    }

    /**
     * Get the source state for this transition.
     * May be null when the transition has no fixed source state.
     */
    public PurchaseState getFromState() {
        return fromState;
    }

    /**
     * Get the target state for this transition.
     */
    public PurchaseState getToState() {
        // Null only for RETRY.
        return toState;
    }

    /**
     * Get the human-readable description of this transition.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Check if this transition is valid from the given state.
     *
     * @param currentState the current state
     * @return true if this transition can be applied from the current state
     */
    public boolean isValidFrom(PurchaseState currentState) {
        // INITIATE applies only before any state exists, so it matches a null current state and
        // nothing else.
        if (this == INITIATE) {
            return currentState == null;
        }
        // The other transitions with no fixed source apply from any state.
        if (fromState == null) {
            return true;
        }
        // Enum constants compare by identity, which also handles a null currentState without
        // throwing.
        return fromState == currentState;
    }

    /**
     * Check if this is a compensation transition (reversing a previous transition).
     */
    public boolean isCompensation() {
        // Only these ten return true. REFUND_AUTO, REFUND_READY_MANUAL and the two
        // CLIENT_MINT_ABANDONED refunds also end in REFUNDED or REFUND_READY but return false.
        return this == REFUND_FROM_ESCROW
            || this == REFUND_VOUCHER_FAILED
            || this == REFUND_VOUCHER_CREATED
            || this == REFUND_PAYMENT_FAILED
            || this == REFUND_MANUAL
            || this == REFUND_READY_FROM_ESCROW
            || this == REFUND_READY_VOUCHER_FAILED
            || this == REFUND_READY_VOUCHER_CREATED
            || this == REFUND_READY_PAYMENT_FAILED
            || this == REFUND_CLAIM;
    }

    /**
     * Check if this is a retry transition.
     */
    public boolean isRetry() {
        // Only the two error-recovery edges count. The generic RETRY, MANUAL_PAYOUT_RETRY and
        // CLIENT_MINT_CONFIRMED_FROM_TIMEOUT return false.
        return this == VOUCHER_RETRY || this == PAYMENT_RETRY;
    }

    /**
     * Check if this transition crosses the pivot point (merchant gets paid).
     */
    public boolean crossesPivot() {
        // PAYMENT_SENT is the only constant whose target is PAYMENT_RELEASED, the first
        // after-pivot state, so it alone crosses.
        return this == PAYMENT_SENT;
    }

    /**
     * Find the transition that applies from source to target state.
     *
     * @param from source state (may be null)
     * @param to target state
     * @return the matching transition, or null if not found
     */
    public static PurchaseStateTransition findTransition(PurchaseState from, PurchaseState to) {
        // Linear scan in declaration order that returns the first match. Several constants share a
        // pair, so order decides the result. ESCROW_HELD to REFUNDED gives REFUND_FROM_ESCROW,
        // never REFUND_AUTO. PAYMENT_ERROR to MANUAL_ATTENTION gives BURN_FAILED, never
        // PAYOUT_RETRIES_EXHAUSTED. CLIENT_MINTING to CLIENT_MINT_ABANDONED gives
        // CLIENT_MINT_QUOTE_EXPIRED_DIRECT. Reordering the constants changes these answers.
        for (PurchaseStateTransition t : values()) {
            // Identity comparison lets null match null, so (null, EXPIRED) yields TIMEOUT and
            // (null, null) yields RETRY.
            if (t.fromState == from && t.toState == to) {
                return t;
            }
        }
        // Returned for any pair with no declared constant, for example (INITIATED, COMPLETED), so
        // callers must check for null.
        return null;
    }
}
