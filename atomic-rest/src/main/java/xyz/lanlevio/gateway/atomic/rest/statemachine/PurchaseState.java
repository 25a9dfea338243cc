package xyz.lanlevio.gateway.atomic.rest.statemachine;

import java.util.Set;

/**
 * Enum representing the 19 possible states of a purchase in the state machine.
 *
 * <h3>State Lifecycle</h3>
 * <pre>
 * INITIATED -> ESCROW_PENDING -> ESCROW_HELD
 *                                   |
 *         +-------------------------+----------------------------+
 *         | (server-held mint)                                   | (client-mint path)
 *         v                                                      v
 *   VOUCHER_CREATED <--> VOUCHER_ERROR -> ESCROW_HELD     CLIENT_MINTING -> CLIENT_MINT_TIMEOUT
 *         ^                                                      |               |
 *         +------------------------------------------------------+---------------+
 *         |                                                      v
 *         v                                             CLIENT_MINT_ABANDONED -> refund / MANUAL_ATTENTION
 *   PAYMENT_RELEASED / PAYMENT_ERROR
 *         |
 *   DELIVERY_PENDING / DELIVERED -> COMPLETED
 * </pre>
 *
 * <h3>Client-Mint Path</h3>
 * From {@code ESCROW_HELD} the purchase may enter {@code CLIENT_MINTING}, where the mint is
 * performed in the customer's browser. A stalled mint parks the purchase in
 * {@code CLIENT_MINT_TIMEOUT}, where a late confirmation is still accepted. An abandoned
 * attempt moves to {@code CLIENT_MINT_ABANDONED}, which is refundable.
 *
 * <h3>Retryable Errors</h3>
 * <ul>
 *   <li>{@code VOUCHER_ERROR} -> {@code ESCROW_HELD} or refund</li>
 *   <li>{@code PAYMENT_ERROR} -> {@code VOUCHER_CREATED}, refund, or {@code MANUAL_ATTENTION}</li>
 * </ul>
 *
 * <h3>State Categories (pre-pivot)</h3>
 * <ul>
 *   <li>{@code INITIATED}, {@code ESCROW_PENDING}, {@code ESCROW_HELD}, {@code VOUCHER_CREATED},
 *       {@code VOUCHER_ERROR}, {@code PAYMENT_ERROR} and the client-mint states</li>
 * </ul>
 *
 * <h3>State Categories (post-pivot)</h3>
 * <ul>
 *   <li>{@code PAYMENT_RELEASED}, {@code DELIVERY_PENDING}, {@code DELIVERED}, {@code COMPLETED}</li>
 * </ul>
 *
 * <p>Use {@link #canTransitionTo(PurchaseState)} to validate transitions before applying them.
 *
 * @see PurchaseStateTransition
 */
public enum PurchaseState {

    /**
     * Purchase has been initiated but escrow payment not yet requested.
     * Pre-pivot: Safe to cancel immediately.
     */
    INITIATED("Purchase initiated, awaiting escrow payment", false),

    /**
     * Escrow payment requested (Lightning invoice created).
     * Pre-pivot: Waiting for customer to pay. Can expire or cancel.
     */
    ESCROW_PENDING("Waiting for escrow payment (Lightning invoice)", false),

    /**
     * Escrow payment confirmed and funds secured in the wallet.
     * Pre-pivot: Client-mint path proceeds; server-held path may create voucher or refund.
     */
    ESCROW_HELD("Funds secured in escrow wallet", false),

    /**
     * Client-mint path: ecash proofs are being constructed in the browser.
     * Pre-pivot, funds at risk.
     */
    CLIENT_MINTING("Browser is constructing proofs from the mint signatures", false),

    /**
     * Client-mint: browser mint attempt timed out. A late confirmation can still
     * move the purchase to {@code VOUCHER_CREATED}.
     * Pre-pivot, funds at risk.
     */
    CLIENT_MINT_TIMEOUT("Browser mint attempt timed out; a late confirmation is still accepted", false),

    /**
     * Client-mint: browser mint attempt abandoned; no server-held token exists.
     * Pre-pivot, funds at risk and refundable.
     */
    CLIENT_MINT_ABANDONED("Browser mint attempt abandoned; no server-held token exists", false),

    /**
     * Voucher successfully created.
     * Pre-pivot: Funds at risk until merchant payment is released.
     */
    VOUCHER_CREATED("Voucher minted successfully", false),

    /**
     * Voucher creation failed.
     * Retryable (back to {@code ESCROW_HELD}) or refundable.
     */
    VOUCHER_ERROR("Voucher creation failed, will retry", false),

    /**
     * Merchant payment has been released.
     * Post-pivot.
     */
    PAYMENT_RELEASED("Merchant has been paid", false),

    /**
     * Merchant payment release failed.
     * Retryable: can return to {@code VOUCHER_CREATED}, be refunded, or be escalated
     * to {@code MANUAL_ATTENTION}.
     */
    PAYMENT_ERROR("Merchant payment failed, will retry", false),

    /**
     * Voucher burn failed during refund processing. State preserved for manual intervention.
     * <p>
     * Exit: {@code MANUAL_ATTENTION -> REFUNDED} or {@code MANUAL_ATTENTION -> REFUND_READY}
     * <p>
     * This state indicates funds may be at risk. Admin intervention required.
     */
    MANUAL_ATTENTION("Voucher burn failed during refund - requires manual intervention", false),

    /**
     * DM delivery failed but customer can still claim their token.
     * Post-pivot. Not terminal.
     */
    DELIVERY_PENDING("Token DM delivery failed, customer can claim", false),

    /**
     * Voucher successfully delivered via DM.
     * Post-pivot: Customer has received their voucher.
     */
    DELIVERED("Voucher delivered via token DM", false),

    /**
     * Refund is initiated and awaiting customer claim.
     */
    REFUND_READY("Refund available for customer to claim", false),

    /**
     * Purchase completed successfully and was not refunded.
     * Terminal state.
     */
    COMPLETED("Purchase fully complete", true),

    /**
     * Customer was refunded the escrow amount.
     * Terminal state.
     */
    REFUNDED("Customer refunded from escrow", true),

    /**
     * Customer cancelled before payment was confirmed.
     * Terminal state.
     */
    CANCELLED("Customer cancelled before payment", true),

    /**
     * Purchase expired before completion.
     * Terminal state.
     */
    EXPIRED("Purchase timed out", true),

    /**
     * Unrecoverable failure occurred.
     * Terminal state.
     */
    FAILED("Unrecoverable failure", true);

    /**
     * Descriptions are display text only; no logic branches on them.
     */
    private final String description;
    private final boolean terminal;

    /**
     * The terminal flag is true for exactly the five states whose validNextStates is empty. Keep
     * the two in step.
     */
    PurchaseState(String description, boolean terminal) {
        this.description = description;
        this.terminal = terminal;
    }

    /**
     * Returns a human-readable description of this state.
     *
     * @return the state description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns true if this is a terminal state (no outgoing transitions).
     * Terminal states cannot be transitioned out of.
     *
     * @return true if terminal
     */
    public boolean isTerminal() {
        return terminal;
    }

    /**
     * Returns true if this state allows retry transitions (voucher or payment error).
     *
     * @return true if retryable
     */
    public boolean isRetryable() {
        // Only the two error states qualify. MANUAL_ATTENTION is not retryable.
        return this == VOUCHER_ERROR || this == PAYMENT_ERROR;
    }

    /**
     * Returns true if refund may proceed from this state.
     * <p>
     * {@link #CLIENT_MINT_ABANDONED} is included: an abandoned browser mint holds no
     * server-side token, so refund must stay reachable from it.
     *
     * @return true if refund is allowed
     */
    public boolean isRefundable() {
        // This check is separate from validNextStates. CLIENT_MINTING and CLIENT_MINT_TIMEOUT are
        // excluded, so a client-mint refund is only reachable after the attempt is abandoned.
        return this == ESCROW_HELD || this == VOUCHER_ERROR || this == VOUCHER_CREATED
                || this == PAYMENT_ERROR || this == CLIENT_MINT_ABANDONED;
    }

    /**
     * Returns true if customer refund can be claimed from this state.
     *
     * @return true if refund is claimable
     */
    public boolean isRefundClaimable() {
        // Only REFUND_READY qualifies. REFUNDED is terminal and has nothing left to claim.
        return this == REFUND_READY;
    }

    /**
     * Returns true if this is a pre-pivot state, before the merchant has been paid.
     *
     * @return true if pre-pivot state
     */
    public boolean isBeforePivot() {
        // MANUAL_ATTENTION, REFUND_READY and every terminal state except COMPLETED are neither
        // before nor after the pivot. For example, REFUNDED returns false here and in
        // isAfterPivot.
        return this == INITIATED
                || this == ESCROW_PENDING
                || this == ESCROW_HELD
                || this == VOUCHER_CREATED
                || this == VOUCHER_ERROR
                || this == PAYMENT_ERROR
                || isClientMinting();
    }

    /**
     * Returns true if this is a post-pivot state where the merchant has been paid.
     *
     * @return true if post-pivot state
     */
    public boolean isAfterPivot() {
        // COMPLETED is the only terminal state counted as post-pivot.
        return this == PAYMENT_RELEASED
                || this == DELIVERY_PENDING
                || this == DELIVERED
                || this == COMPLETED;
    }

    /**
     * Returns true if funds are at risk in this state.
     *
     * @return true if funds are at risk
     */
    public boolean hasFundsAtRisk() {
        // Risk starts at ESCROW_HELD. INITIATED and ESCROW_PENDING hold no funds yet, and
        // post-pivot states are excluded.
        return this == ESCROW_HELD
                || this == VOUCHER_CREATED
                || this == VOUCHER_ERROR
                || this == PAYMENT_ERROR
                || this == MANUAL_ATTENTION
                || isClientMinting();
    }

    /**
     * Returns true for any state of the client-mint sub-flow. These states count as
     * funds-at-risk.
     *
     * @return true if the purchase is in the client-mint sub-flow
     */
    public boolean isClientMinting() {
        // ABANDONED counts as client-minting, so it inherits the pre-pivot and funds-at-risk
        // classification.
        return this == CLIENT_MINTING
                || this == CLIENT_MINT_TIMEOUT
                || this == CLIENT_MINT_ABANDONED;
    }

    /**
     * Returns the set of valid states that this state can transition to.
     * States not in this set are invalid transitions.
     *
     * @return set of valid next states (empty for terminal states)
     */
    public Set<PurchaseState> validNextStates() {
        // This switch has no default, so adding a constant without a case here fails to compile.
        return switch (this) {
            // INITIATED can skip ESCROW_PENDING and go straight to ESCROW_HELD.
            case INITIATED -> Set.of(ESCROW_PENDING, ESCROW_HELD, CANCELLED, EXPIRED);
            // ESCROW_PENDING is the only state with an edge to FAILED.
            case ESCROW_PENDING -> Set.of(ESCROW_HELD, CANCELLED, FAILED, EXPIRED);
            // CLIENT_MINTING is the client-mint branch off the escrow-held state, next to
            // the server-held mint edges (ESCROW_HELD -> VOUCHER_CREATED/VOUCHER_ERROR).
            case ESCROW_HELD -> Set.of(
                    VOUCHER_CREATED, VOUCHER_ERROR, CLIENT_MINTING, REFUNDED, REFUND_READY
            );
            // Browser mint attempt in flight: success creates the voucher, a stalled attempt
            // times out, and an unrecoverable failure is abandoned.
            case CLIENT_MINTING -> Set.of(
                    VOUCHER_CREATED, CLIENT_MINT_TIMEOUT, CLIENT_MINT_ABANDONED
            );
            // Late browser mint confirmation can still create the voucher.
            case CLIENT_MINT_TIMEOUT -> Set.of(VOUCHER_CREATED, CLIENT_MINT_ABANDONED);
            // An abandoned browser mint is resolved by refund or escalated to manual attention.
            case CLIENT_MINT_ABANDONED -> Set.of(REFUNDED, REFUND_READY, MANUAL_ATTENTION);
            // There is no edge back to ESCROW_HELD. Once a voucher exists, the only retry loop is
            // through PAYMENT_ERROR.
            case VOUCHER_CREATED -> Set.of(
                    PAYMENT_RELEASED, PAYMENT_ERROR, REFUNDED, REFUND_READY, MANUAL_ATTENTION
            );
            // Voucher error can retry or refund
            case VOUCHER_ERROR -> Set.of(ESCROW_HELD, REFUNDED, REFUND_READY);
            // Past the pivot there is no refund edge. Trouble after payment can only escalate to
            // MANUAL_ATTENTION.
            case PAYMENT_RELEASED -> Set.of(DELIVERED, DELIVERY_PENDING, MANUAL_ATTENTION);
            // Payment error exits through compensation or a manual-attention escalation.
            case PAYMENT_ERROR -> Set.of(VOUCHER_CREATED, REFUNDED, REFUND_READY, MANUAL_ATTENTION);
            // RECOVERY: Manual intervention can process refund
            case MANUAL_ATTENTION -> Set.of(REFUNDED, REFUND_READY);
            // Delivery can succeed later or be completed
            case DELIVERY_PENDING -> Set.of(DELIVERED, COMPLETED);
            case DELIVERED -> Set.of(COMPLETED, MANUAL_ATTENTION);
            // REFUND_READY leaves only through REFUNDED. It has no expiry or cancel edge.
            case REFUND_READY -> Set.of(REFUNDED);
            // Terminal states have no valid transitions
            case COMPLETED, REFUNDED, CANCELLED, EXPIRED, FAILED -> Set.of();
        };
    }

    /**
     * Checks if a transition to the target state is valid.
     *
     * @param target the state to transition to
     * @return true if the transition is valid
     */
    public boolean canTransitionTo(PurchaseState target) {
        // A null target throws NullPointerException, because Set.of sets reject null in contains.
        return validNextStates().contains(target);
    }
}
