package xyz.lanlevio.gateway.core.atomic.statemachine;

/**
 * Defines valid state transitions for the Atomic Send lifecycle.
 *
 * <p>Each transition specifies the allowed source state, target state,
 * and a description. Invalid transitions will be rejected
 * by the state machine.
 *
 * <h2>Transition Rules</h2>
 * <ol>
 *   <li>Transitions must match a defined source->target state pair</li>
 *   <li>Recovery transitions (retry, reclaim) are special cases</li>
 * </ol>
 *
 * @see SendState
 * @see SendStateMachine
 */
public enum SendStateTransition {

    /**
     * Initialize a new send.
     */
    INITIATE(null, SendState.INITIATED, "Send initiated"),

    /**
     * Begin token split operation.
     */
    START_SPLIT(SendState.INITIATED, SendState.SPLITTING, "Token split started"),

    /**
     * Token split completed successfully.
     */
    SPLIT_COMPLETED(SendState.SPLITTING, SendState.TOKEN_HELD, "Token split succeeded"),

    /**
     * DM published to recipient.
     */
    DM_PUBLISHED(SendState.TOKEN_HELD, SendState.DM_SENT, "DM published to recipient"),

    /**
     * Send completed successfully.
     */
    FINALIZE(SendState.DM_SENT, SendState.COMPLETED, "Send completed"),

    /**
     * Token split failed.
     */
    SPLIT_FAILED(SendState.SPLITTING, SendState.SPLIT_ERROR, "Token split failed"),

    /**
     * Retry token split after failure.
     */
    SPLIT_RETRY(SendState.SPLIT_ERROR, SendState.SPLITTING, "Retrying token split"),

    /**
     * Give up on splitting after max retries.
     */
    SPLIT_GIVE_UP(SendState.SPLIT_ERROR, SendState.FAILED, "Split retries exhausted"),

    /**
     * DM delivery failed.
     */
    DM_FAILED(SendState.TOKEN_HELD, SendState.DM_ERROR, "DM delivery failed"),

    /**
     * Schedule DM retry after failure.
     */
    DM_SCHEDULE_RETRY(SendState.DM_ERROR, SendState.DM_RETRY_PENDING, "DM retry scheduled"),

    /**
     * Retry DM delivery.
     */
    DM_RETRY(SendState.DM_RETRY_PENDING, SendState.TOKEN_HELD, "Retrying DM delivery"),

    /**
     * Retry DM delivery from error.
     */
    DM_RETRY_FROM_ERROR(SendState.DM_ERROR, SendState.TOKEN_HELD, "Retrying DM delivery from error"),

    /**
     * Max DM retries exhausted.
     */
    DM_RETRIES_EXHAUSTED(SendState.DM_RETRY_PENDING, SendState.RECLAIM_READY, "DM retries exhausted"),

    /**
     * Sender manually reclaims from TOKEN_HELD.
     */
    RECLAIM_FROM_TOKEN_HELD(SendState.TOKEN_HELD, SendState.RECLAIMED, "Send token reclaimed by sender"),

    /**
     * Sender manually reclaims from DM_ERROR (before DM published).
     */
    RECLAIM_FROM_DM_ERROR(SendState.DM_ERROR, SendState.RECLAIMED, "Send token reclaimed after DM error"),

    /**
     * Sender reclaims from DM_RETRY_PENDING.
     */
    RECLAIM_FROM_DM_RETRY(SendState.DM_RETRY_PENDING, SendState.RECLAIMED, "Send token reclaimed from retry pending"),

    /**
     * Sender reclaims via RECLAIM_READY state.
     */
    RECLAIM_FROM_READY(SendState.RECLAIM_READY, SendState.RECLAIMED, "Send token reclaimed"),

    /**
     * User cancels send that hasn't started processing.
     */
    CANCEL(SendState.INITIATED, SendState.CANCELLED, "Cancelled by sender"),

    /**
     * Send expires before processing.
     */
    EXPIRE_INITIATED(SendState.INITIATED, SendState.EXPIRED, "Send expired before processing"),

    /**
     * Timeout from RECLAIM_READY.
     */
    EXPIRE_RECLAIM_READY(SendState.RECLAIM_READY, SendState.EXPIRED, "Reclaim window expired"),

    /**
     * Generic timeout transition for recovery jobs (-> EXPIRED).
     */
    TIMEOUT(null, SendState.EXPIRED, "Send timed out (recovery job)"),

    /**
     * Generic retry transition for recovery jobs.
     */
    RETRY(null, null, "Retry attempt (recovery job)");

    /**
     * Null for INITIATE, TIMEOUT and RETRY. RETRY also has a null toState.
     */
    private final SendState fromState;
    private final SendState toState;
    private final String description;

    SendStateTransition(SendState fromState, SendState toState, String description) {
        this.fromState = fromState;
        this.toState = toState;
        this.description = description;
    }

    /**
     * Returns the required source state for this transition.
     * Returns null for INITIATE and the generic recovery transitions.
     */
    public SendState getFromState() {
        return fromState;
    }

    /**
     * Returns the target state for this transition.
     */
    public SendState getToState() {
        return toState;
    }

    /**
     * Returns a human-readable description of this transition.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Checks if this transition is valid from the given state.
     */
    public boolean isValidFrom(SendState currentState) {
        // INITIATE applies only before any state exists. TIMEOUT and RETRY have no fixed source and
        // apply from any state.
        if (this == INITIATE) {
            return currentState == null;
        }
        if (fromState == null) {
            return true;
        }
        return fromState == currentState;
    }

    /**
     * Checks if this transition is a compensation/rollback transition.
     */
    public boolean isCompensation() {
        // Only the four RECLAIM_* transitions count. CANCEL and the expiry transitions do not.
        return this == RECLAIM_FROM_TOKEN_HELD
            || this == RECLAIM_FROM_DM_ERROR
            || this == RECLAIM_FROM_DM_RETRY
            || this == RECLAIM_FROM_READY;
    }

    /**
     * Checks if this transition is a retry attempt.
     */
    public boolean isRetry() {
        // The generic RETRY constant and DM_SCHEDULE_RETRY are not counted as retries.
        return this == SPLIT_RETRY
            || this == DM_RETRY
            || this == DM_RETRY_FROM_ERROR;
    }

    /**
     * Checks if this transition crosses the pivot point (irreversible).
     */
    public boolean crossesPivot() {
        // Only DM_PUBLISHED counts, the step from TOKEN_HELD to DM_SENT.
        return this == DM_PUBLISHED;
    }

    /**
     * Finds the transition that goes from the given source state to the given target state.
     *
     * @param from The source state
     * @param to The target state
     * @return The matching transition, or null if none found
     */
    public static SendStateTransition findTransition(SendState from, SendState to) {
        // Scans in declaration order and returns the first match. Every declared source/target
        // pair is unique, so order would matter only if a duplicate were added. Examples: (null,
        // INITIATED) gives INITIATE, (null, EXPIRED) gives TIMEOUT, and (null, null) gives RETRY.
        for (SendStateTransition t : values()) {
            if (t.fromState == from && t.toState == to) {
                return t;
            }
        }
        // No declared pair matches, for example (COMPLETED, RECLAIMED).
        return null;
    }
}
