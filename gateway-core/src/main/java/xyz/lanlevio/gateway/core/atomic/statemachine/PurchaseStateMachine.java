/*
 * Moves a voucher purchase row from its stored state to a new one, guards each move with
 * transition rules and an optimistic version check, and then records the move. Each public
 * transition overload ends in one of two workers. Each worker reads the row's current state and
 * version, validates the move, runs an UPDATE conditioned on that version, saves a history entry,
 * publishes a PurchaseStateChangedEvent and logs. The read and the update borrow separate
 * connections, so a writer that slips in between them is caught only by the version match.
 * Failures surface as the three nested unchecked exceptions or as a RuntimeException wrapping an
 * SQLException.
 */
package xyz.lanlevio.gateway.core.atomic.statemachine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * State machine for managing voucher purchase state transitions.
 */
@Component
public class PurchaseStateMachine {
    private static final Logger log = LoggerFactory.getLogger(PurchaseStateMachine.class);

    /**
     * Each database call borrows its own connection from this source and closes it through
     * try-with-resources.
     */
    private final DataSource dataSource;
    private final PurchaseStateHistoryRepository historyRepository;
    private final ApplicationEventPublisher eventPublisher;

    public PurchaseStateMachine(
            DataSource dataSource,
            PurchaseStateHistoryRepository historyRepository,
            ApplicationEventPublisher eventPublisher) {
        this.dataSource = dataSource;
        this.historyRepository = historyRepository;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Transition purchase to a new state.
     *
     * @param purchaseId   Purchase ID
     * @param transition   Transition type
     * @param triggeredBy  Who/what triggered the transition
     * @return New state after transition
     * @throws InvalidStateTransitionException if transition not allowed
     * @throws OptimisticLockException         if concurrent modification detected
     * @throws PurchaseNotFoundException       if purchase not found
     */
    public PurchaseState transition(String purchaseId, PurchaseStateTransition transition, String triggeredBy) {
        // Passes a null error and null metadata, so this form is validated by isValidTransition
        // against the stored state, not against states supplied by the caller.
        return transition(purchaseId, transition, triggeredBy, null, null);
    }

    /**
     * Delegates with a null errorMessage, so the history entry carries no error text.
     */
    public PurchaseState transition(
            String purchaseId,
            PurchaseState fromState,
            PurchaseState toState,
            PurchaseStateTransition transition,
            String triggeredBy) {
        return transition(purchaseId, fromState, toState, transition, triggeredBy, null);
    }

    public PurchaseState transition(
            String purchaseId,
            PurchaseState fromState,
            PurchaseState toState,
            PurchaseStateTransition transition,
            String triggeredBy,
            String errorMessage) {

        PurchaseStateInfo currentInfo = getCurrentStateInfo(purchaseId);

        // A null fromState skips this check and the next one, so the stored state is not compared
        // at all; the constant's declared-source check below still runs.
        if (fromState != null && currentInfo.state() != fromState) {
            throw new InvalidStateTransitionException(
                    "Expected state %s but found %s for purchase %s".formatted(fromState, currentInfo.state(), purchaseId));
        }

        // Whether the move is allowed is decided by PurchaseState's own rule set, not by the enum
        // constant.
        if (fromState != null && !fromState.canTransitionTo(toState)) {
            throw new InvalidStateTransitionException(
                    "Cannot transition from %s to %s for purchase %s".formatted(fromState, toState, purchaseId));
        }

        // Keeps the constant consistent with the explicit states. For example, PAYMENT_SENT with
        // fromState ESCROW_HELD fails here even when the row really is in ESCROW_HELD. A constant
        // with a null source or target skips that side's check, so RETRY passes both.
        if (transition.getFromState() != null && transition.getFromState() != fromState) {
            throw new InvalidStateTransitionException(
                    "Transition %s expects from=%s but got from=%s for purchase %s"
                            .formatted(transition, transition.getFromState(), fromState, purchaseId));
        }
        if (transition.getToState() != null && transition.getToState() != toState) {
            throw new InvalidStateTransitionException(
                    "Transition %s expects to=%s but got to=%s for purchase %s"
                            .formatted(transition, transition.getToState(), toState, purchaseId));
        }

        // The update is conditioned on the version read at the top, not on fromState. The history
        // and the event record the stored state, not the argument, as the source.
        executeTransition(purchaseId, currentInfo.state(), toState, currentInfo.version());

        // The key joins 'history_', the purchase id, the constant name and the first eight hex
        // characters of a random UUID, so repeated identical moves on one purchase get different
        // keys unless the random parts collide.
        String idempotencyKey = "history_" + purchaseId + "_" + transition.name() + "_"
                + UUID.randomUUID().toString().substring(0, 8);
        PurchaseStateHistory history = PurchaseStateHistory.builder()
                .purchaseId(purchaseId)
                .fromState(currentInfo.state())
                .toState(toState)
                .transitionType(transition)
                .triggeredBy(triggeredBy)
                .errorMessage(errorMessage)
                .idempotencyKey(idempotencyKey)
                .build();

        // Reached only after the update succeeds; an OptimisticLockException or SQL failure above
        // leaves no history, event or log line.
        historyRepository.save(history);

        eventPublisher.publishEvent(new PurchaseStateChangedEvent(purchaseId, currentInfo.state(), toState, transition));

        log.info("purchase_state_transition purchase_id={} from={} to={} transition={} triggered_by={}",
                purchaseId, currentInfo.state(), toState, transition.name(), triggeredBy);

        return toState;
    }

    public PurchaseState transition(
            String purchaseId,
            PurchaseStateTransition transition,
            String triggeredBy,
            Throwable error,
            Map<String, Object> metadata) {

        PurchaseStateInfo currentInfo = getCurrentStateInfo(purchaseId);

        // Validation uses the state read just above, because this overload takes no expected state
        // from the caller.
        if (!isValidTransition(currentInfo.state(), transition)) {
            throw new InvalidStateTransitionException(
                    "Invalid transition %s from state %s for purchase %s"
                            .formatted(transition, currentInfo.state(), purchaseId));
        }

        // newState always equals transition.getToState(), since executeTransition returns its
        // toState argument.
        PurchaseState newState = executeTransition(purchaseId, currentInfo.state(), transition.getToState(),
                currentInfo.version());

        String idempotencyKey = "history_" + purchaseId + "_" + transition.name() + "_"
                + UUID.randomUUID().toString().substring(0, 8);
        // The error message comes from the Throwable. A code is added only when the error
        // implements PurchaseStateHistory.CodedError; otherwise errorCode stays null.
        PurchaseStateHistory history = PurchaseStateHistory.builder()
                .purchaseId(purchaseId)
                .fromState(currentInfo.state())
                .toState(newState)
                .transitionType(transition)
                .triggeredBy(triggeredBy)
                .errorMessage(error != null ? error.getMessage() : null)
                .errorCode(error instanceof PurchaseStateHistory.CodedError coded ? coded.getCode() : null)
                .metadata(metadata)
                .idempotencyKey(idempotencyKey)
                .build();

        historyRepository.save(history);

        eventPublisher.publishEvent(
                new PurchaseStateChangedEvent(purchaseId, currentInfo.state(), newState, transition));

        log.info("purchase_state_transition purchase_id={} from={} to={} transition={} triggered_by={}",
                purchaseId, currentInfo.state(), newState, transition.name(), triggeredBy);

        return newState;
    }

    /**
     * An unknown id throws PurchaseNotFoundException; a null result means the row exists but has
     * no current_state.
     */
    public PurchaseState getCurrentState(String purchaseId) {
        return getCurrentStateInfo(purchaseId).state();
    }

    /**
     * Only reads; a concurrent transition can change the state before a later transition call,
     * which then fails its own validation or version check.
     */
    public boolean canTransition(String purchaseId, PurchaseStateTransition transition) {
        PurchaseState currentState = getCurrentState(purchaseId);
        return isValidTransition(currentState, transition);
    }

    private boolean isValidTransition(PurchaseState fromState, PurchaseStateTransition transition) {

        // INITIATE passes from a null state and also from INITIATED, so repeating it on an
        // initiated purchase passes this check.
        if (transition == PurchaseStateTransition.INITIATE) {
            return fromState == null || fromState == PurchaseState.INITIATED;
        }
        // A transition declared with a null fromState (such as MANUAL_ATTENTION_AFTER_PIVOT)
        // accepts any current state that may move to its target.
        if (transition.getFromState() != null && transition.getFromState() != fromState) {
            return false;
        }
        // Every other transition needs a non-null current state, so TIMEOUT or
        // MANUAL_ATTENTION_AFTER_PIVOT on a purchase with no state returns false. The target is
        // then checked by PurchaseState.canTransitionTo.
        return fromState != null && fromState.canTransitionTo(transition.getToState());
    }

    private PurchaseStateInfo getCurrentStateInfo(String purchaseId) {
        String sql = "SELECT current_state, version FROM voucher_purchase WHERE purchase_id = ?";

        try (Connection conn = dataSource.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, purchaseId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String stateStr = rs.getString("current_state");
                    // A null column gives a null state. A name that is not a PurchaseState makes
                    // valueOf throw IllegalArgumentException, which the SQLException catch does
                    // not wrap.
                    PurchaseState state = stateStr != null ? PurchaseState.valueOf(stateStr) : null;
                    // getInt returns 0 for SQL NULL, so a missing version reads as 0.
                    int version = rs.getInt("version");
                    return new PurchaseStateInfo(state, version);
                }
                // This is unchecked and not an SQLException, so the catch below ignores it and it
                // reaches the caller unchanged.
                throw new PurchaseNotFoundException("Purchase not found: " + purchaseId);
            }
        } catch (SQLException e) {
            log.error("get_current_state_failed purchase_id={} error={}", purchaseId, e.getMessage(), e);
            throw new RuntimeException("Failed to get current state", e);
        }
    }

    /**
     * fromState is used only in the failure log; the method always returns toState.
     */
    private PurchaseState executeTransition(String purchaseId, PurchaseState fromState, PurchaseState toState,
            int expectedVersion) {
        // Writes the same state name into both current_state and status, raises version by one and
        // stamps the change time. The version test in WHERE makes this a compare-and-set.
        String sql = """
                UPDATE voucher_purchase
                SET current_state = ?, status = ?, version = version + 1, last_state_change_at = ?
                WHERE purchase_id = ? AND version = ?
                """;

        try (Connection conn = dataSource.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, toState.name());
            stmt.setString(2, toState.name());
            stmt.setTimestamp(3, Timestamp.from(Instant.now()));
            stmt.setString(4, purchaseId);
            stmt.setInt(5, expectedVersion);

            int updated = stmt.executeUpdate();

            // Zero rows means the version changed after it was read or the row no longer exists.
            // For example, this call reads version 4, another writer sets 5, and this update then
            // matches nothing.
            if (updated == 0) {
                throw new OptimisticLockException(
                        "Concurrent modification detected for purchase %s (expected version %d)"
                                .formatted(purchaseId, expectedVersion));
            }

            return toState;
        } catch (SQLException e) {
            log.error("execute_transition_failed purchase_id={} from={} to={} error={}",
                    purchaseId, fromState, toState, e.getMessage(), e);
            throw new RuntimeException("Failed to execute state transition", e);
        }
    }

    /**
     * Keeps the state together with the version read in the same query, so the update compares
     * against exactly the version that was validated.
     */
    private record PurchaseStateInfo(PurchaseState state, int version) {
    }

    /**
     * fromState is the state read before the transition; it is null only for a purchase that had none.
     */
    public record PurchaseStateChangedEvent(
            String purchaseId,
            PurchaseState fromState,
            PurchaseState toState,
            PurchaseStateTransition transition) {
    }

    /**
     * Thrown before any write when a move fails validation.
     */
    public static class InvalidStateTransitionException extends RuntimeException {
        public InvalidStateTransitionException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by getCurrentStateInfo when no row has the given purchase id.
     */
    public static class PurchaseNotFoundException extends RuntimeException {
        public PurchaseNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when the versioned UPDATE changes no rows; the row and its history are left as they
     * were.
     */
    public static class OptimisticLockException extends RuntimeException {
        public OptimisticLockException(String message) {
            super(message);
        }
    }
}
