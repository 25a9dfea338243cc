/*
 * Enumerates the states of a token send, each with a description and a terminal flag, and groups
 * them with fixed-membership predicates. validNextStates gives the allowed successors of each
 * state, and canTransitionTo checks a target against that set; the five terminal states have none.
 * The pivot predicates split states by whether the DM has been published.
 */
package xyz.lanlevio.gateway.core.atomic.statemachine;

import java.util.Set;

/**
 * State of a token send workflow.
 *
 * <p>Forward path: {@code INITIATED -> SPLITTING -> TOKEN_HELD -> DM_SENT -> COMPLETED}.</p>
 */
public enum SendState {
    INITIATED("Send request accepted, awaiting processing", false),
    SPLITTING("Token split in progress on mint", false),
    SPLIT_ERROR("Token split failed (retryable)", false),
    TOKEN_HELD("Split succeeded; server holds send_token", false),
    DM_SENT("DM published to recipient's relays", false),
    DM_ERROR("DM delivery failed (retryable)", false),
    DM_RETRY_PENDING("Awaiting scheduled DM retry", false),
    RECLAIM_READY("All retries exhausted; sender can reclaim send_token", false),
    COMPLETED("Send fully complete", true),
    RECLAIMED("Send_token reclaimed by sender", true),
    CANCELLED("Cancelled before split", true),
    FAILED("Unrecoverable failure", true),
    EXPIRED("Timed out", true);

    private final String description;
    /**
     * True for exactly the five end states, the same five that get an empty successor set in
     * validNextStates.
     */
    private final boolean terminal;

    SendState(String description, boolean terminal) {
        this.description = description;
        this.terminal = terminal;
    }

    public String getDescription() {
        return description;
    }

    public boolean isTerminal() {
        return terminal;
    }

    /** True for failure states that may be retried. */
    public boolean isRetryable() {
        return this == SPLIT_ERROR || this == DM_ERROR || this == DM_RETRY_PENDING;
    }

    /**
     * The same four states as hasTokenAtRisk, and each of them lists RECLAIMED among its next
     * states.
     */
    public boolean isReclaimable() {
        return this == DM_ERROR
                || this == DM_RETRY_PENDING
                || this == RECLAIM_READY
                || this == TOKEN_HELD;
    }

    /**
     * RECLAIMED, CANCELLED, FAILED and EXPIRED are neither before nor after the pivot, so both
     * predicates return false for them.
     */
    public boolean isBeforePivot() {
        return this == INITIATED
                || this == SPLITTING
                || this == SPLIT_ERROR
                || this == TOKEN_HELD
                || this == DM_ERROR
                || this == DM_RETRY_PENDING
                || this == RECLAIM_READY;
    }

    /**
     * True once the DM carrying the token has been published to the recipient.
     */
    public boolean isAfterPivot() {
        return this == DM_SENT || this == COMPLETED;
    }

    public boolean hasTokenAtRisk() {
        return this == TOKEN_HELD
                || this == DM_ERROR
                || this == DM_RETRY_PENDING
                || this == RECLAIM_READY;
    }

    /**
     * The switch covers all thirteen constants, so adding a constant without a case fails to
     * compile. Retries loop back: SPLIT_ERROR returns to SPLITTING, and DM_ERROR and
     * DM_RETRY_PENDING return to TOKEN_HELD.
     */
    public Set<SendState> validNextStates() {
        return switch (this) {
            case INITIATED -> Set.of(SPLITTING, CANCELLED, EXPIRED);
            case SPLITTING -> Set.of(TOKEN_HELD, SPLIT_ERROR, FAILED);
            case SPLIT_ERROR -> Set.of(SPLITTING, FAILED);
            case TOKEN_HELD -> Set.of(DM_SENT, DM_ERROR, RECLAIMED);
            case DM_SENT -> Set.of(COMPLETED);
            case DM_ERROR -> Set.of(DM_RETRY_PENDING, TOKEN_HELD, RECLAIMED);
            case DM_RETRY_PENDING -> Set.of(TOKEN_HELD, RECLAIM_READY, RECLAIMED);
            case RECLAIM_READY -> Set.of(RECLAIMED, EXPIRED);
            case COMPLETED, RECLAIMED, CANCELLED, FAILED, EXPIRED -> Set.of();
        };
    }

    /**
     * Sets from Set.of reject null in contains, so a null target throws NullPointerException
     * instead of returning false.
     */
    public boolean canTransitionTo(SendState target) {
        return validNextStates().contains(target);
    }
}
