package xyz.lanlevio.gateway.core.atomic.statemachine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * State machine for managing Atomic Send lifecycle transitions.
 *
 * <p>Enforces valid state transitions, persists state changes,
 * and publishes state change events.
 *
 * <h2>State Machine Design</h2>
 * <p>The state machine uses optimistic locking (version column) to prevent
 * lost updates from concurrent modifications. Each transition:
 * <ol>
 *   <li>Validates the transition is allowed from current state</li>
 *   <li>Executes database transition with version check</li>
 *   <li>Records history for audit trail</li>
 *   <li>Publishes event for downstream processing</li>
 * </ol>
 *
 * @see SendState
 * @see SendStateTransition
 * @see SendStateHistoryRepository
 */
@Component
public class SendStateMachine {

    private static final Logger log = LoggerFactory.getLogger(SendStateMachine.class);

    private final DataSource dataSource;
    private final SendStateHistoryRepository historyRepository;
    private final ApplicationEventPublisher eventPublisher;

    public SendStateMachine(
            DataSource dataSource,
            SendStateHistoryRepository historyRepository,
            ApplicationEventPublisher eventPublisher) {
        this.dataSource = dataSource;
        this.historyRepository = historyRepository;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Executes a state transition using predefined transition types.
     * Validates the transition and updates the send state.
     *
     * @param sendId The send identifier
     * @param transition The transition to execute
     * @param actor Who is triggering the transition
     * @return The new state after transition
     * @throws InvalidStateTransitionException if transition is not valid
     * @throws OptimisticLockException if concurrent modification detected
     * @throws SendNotFoundException if send not found
     */
    public SendState transition(String sendId, SendStateTransition transition, TransitionActor actor) {
        return transition(sendId, transition, actor, null);
    }

    /**
     * Executes a state transition with an error message.
     *
     * @param sendId The send identifier
     * @param transition The transition to execute
     * @param actor Who is triggering the transition
     * @param errorMessage Error details if applicable
     * @return The new state after transition
     */
    public SendState transition(String sendId, SendStateTransition transition,
                                TransitionActor actor, String errorMessage) {

        // Get current state and version
        SendStateInfo currentInfo = getCurrentStateInfo(sendId);

        // Validate transition is allowed from this state
        if (!isValidTransition(currentInfo.state(), transition)) {
            // This also rejects TIMEOUT and RETRY. Their source is null, so isValidTransition
            // never accepts them, and they are accepted only by the explicit-state overload.
            throw new InvalidStateTransitionException(
                    "Invalid transition %s from state %s for send %s".formatted(
                            transition, currentInfo.state(), sendId));
        }

        // If another writer changes the send between the read above and the update,
        // OptimisticLockException is thrown before any history row or event is produced.
        SendState newState = transition.getToState();

        // Execute the transition with optimistic locking
        executeTransition(sendId, currentInfo.state(), newState, currentInfo.version());

        // Record history
        recordHistory(sendId, currentInfo.state(), newState, transition,
                actor.name(), errorMessage);

        // Publish event
        eventPublisher.publishEvent(
                new SendStateChangedEvent(sendId, currentInfo.state(), newState, transition));

        log.info("send_state_transition send_id={} from={} to={} transition={} actor={}",
                sendId, currentInfo.state(), newState, transition.name(), actor);

        return newState;
    }

    /**
     * Executes a custom state transition with explicit from/to states.
     *
     * @param sendId The send identifier
     * @param fromState Expected current state
     * @param toState Target state
     * @param transition The transition type for tracking
     * @param actor Who is triggering the transition
     * @return The new state after transition
     */
    public SendState transition(String sendId, SendState fromState, SendState toState,
                                SendStateTransition transition, TransitionActor actor) {
        return transition(sendId, fromState, toState, transition, actor, null);
    }

    /**
     * Executes a custom state transition with explicit from/to states and error message.
     *
     * @param sendId The send identifier
     * @param fromState Expected current state
     * @param toState Target state
     * @param transition The transition type for tracking
     * @param actor Who is triggering the transition
     * @param errorMessage Error details if applicable
     * @return The new state after transition
     */
    public SendState transition(String sendId, SendState fromState, SendState toState,
                                SendStateTransition transition, TransitionActor actor,
                                String errorMessage) {

        // Get current state and version
        SendStateInfo currentInfo = getCurrentStateInfo(sendId);

        // Verify expected current state
        if (fromState != null && currentInfo.state() != fromState) {
            // Reached only with a non-null fromState. A null fromState skips this check and the
            // next one, so any target is written as long as the version still matches.
            throw new InvalidStateTransitionException(
                    "Expected state %s but found %s for send %s".formatted(
                            fromState, currentInfo.state(), sendId));
        }

        // Validate transition is allowed
        if (fromState != null && !fromState.canTransitionTo(toState)) {
            // toState is checked against fromState, not against the transition argument. The
            // transition is only recorded in history and the event.
            throw new InvalidStateTransitionException(
                    "Cannot transition from %s to %s for send %s".formatted(
                            fromState, toState, sendId));
        }

        // Execute the transition with optimistic locking
        executeTransition(sendId, currentInfo.state(), toState, currentInfo.version());

        // Record history
        recordHistory(sendId, currentInfo.state(), toState, transition, actor.name(), errorMessage);

        // Publish event
        eventPublisher.publishEvent(
                new SendStateChangedEvent(sendId, currentInfo.state(), toState, transition));

        // History and the event record the state read from the database as the previous state,
        // even when fromState is null.
        log.info("send_state_transition send_id={} from={} to={} transition={} actor={}",
                sendId, currentInfo.state(), toState, transition.name(), actor);

        return toState;
    }

    /**
     * Returns the current state of a send.
     *
     * @param sendId The send identifier
     * @return Current state, or null if not yet initiated
     * @throws SendNotFoundException if send not found
     */
    public SendState getCurrentState(String sendId) {
        return getCurrentStateInfo(sendId).state();
    }

    /**
     * Checks if a transition is valid from the current state.
     */
    private boolean isValidTransition(SendState fromState, SendStateTransition transition) {
        // Handle INITIATE transition specially (null -> INITIATED)
        if (transition == SendStateTransition.INITIATE) {
            // INITIATE is accepted only when the row exists but current_state is null.
            return fromState == null;
        }
        // The transition must start from the current state
        if (transition.getFromState() != fromState) {
            return false;
        }
        // Even with a matching non-null source, the pair must still pass
        // SendState.canTransitionTo.
        return fromState != null && fromState.canTransitionTo(transition.getToState());
    }

    /**
     * Gets the current state and version from database.
     */
    private SendStateInfo getCurrentStateInfo(String sendId) {
        String sql = "SELECT current_state, version FROM voucher_send WHERE send_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, sendId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String stateStr = rs.getString("current_state");
                    // A null column becomes a null state, which is what INITIATE requires. An
                    // unknown name throws IllegalArgumentException, which the catch below does not
                    // wrap.
                    SendState state = stateStr != null ? SendState.valueOf(stateStr) : null;
                    // This version is passed back as the expected version for the update.
                    int version = rs.getInt("version");
                    return new SendStateInfo(state, version);
                }
            }
        } catch (SQLException e) {
            log.error("get_current_state_failed send_id={} error={}", sendId, e.getMessage(), e);
            throw new RuntimeException("Failed to get current state", e);
        }

        // Reached only when the query returned no row, since SQL errors are rethrown before this.
        throw new SendNotFoundException("Send not found: " + sendId);
    }

    /**
     * Executes the state transition with optimistic locking.
     */
    private SendState executeTransition(String sendId, SendState fromState,
                                        SendState toState, int expectedVersion) {
        // Example: the state was read with version 3. The update sets version 4 only if the row
        // still holds 3, otherwise it matches no row. The status column receives the same name as
        // current_state.
        String sql = """
            UPDATE voucher_send
            SET current_state = ?, status = ?, version = version + 1, last_state_change_at = ?
            WHERE send_id = ? AND version = ?
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, toState.name());
            // Also update the status field to match the new state
            stmt.setString(2, toState.name());
            // Uses the application host's clock, not the database's.
            stmt.setTimestamp(3, Timestamp.from(Instant.now()));
            stmt.setString(4, sendId);
            stmt.setInt(5, expectedVersion);

            int updated = stmt.executeUpdate();
            // Zero rows also results when the send was deleted after the read, and that case is
            // reported the same way.
            if (updated == 0) {
                throw new OptimisticLockException(
                        "Concurrent modification detected for send %s (expected version %d)".formatted(
                                sendId, expectedVersion));
            }

            return toState;
        } catch (SQLException e) {
            log.error("execute_transition_failed send_id={} from={} to={} error={}",
                    sendId, fromState, toState, e.getMessage(), e);
            throw new RuntimeException("Failed to execute state transition", e);
        }
    }

    /**
     * Records the state transition in history.
     */
    private void recordHistory(String sendId, SendState fromState, SendState toState,
                               SendStateTransition transition, String triggeredBy,
                               String errorMessage) {
        // Example: "history_s1_START_SPLIT_" followed by the first 8 characters of a random UUID.
        // Because the suffix is random, each call yields a different key, so repeated calls for
        // the same transition each insert their own row.
        String idempotencyKey = "history_" + sendId + "_" + transition.name() + "_" +
                UUID.randomUUID().toString().substring(0, 8);

        SendStateHistory history = SendStateHistory.builder()
                .sendId(sendId)
                .fromState(fromState)
                .toState(toState)
                .transitionType(transition)
                .triggeredBy(triggeredBy)
                .errorMessage(errorMessage)
                .idempotencyKey(idempotencyKey)
                .build();

        // The returned record, with its generated id, is not used.
        historyRepository.save(history);
    }

    // ============================================================
    // Inner types
    // ============================================================

    /**
     * Holds current send state and version for optimistic locking.
     */
    private record SendStateInfo(SendState state, int version) {}

    // ============================================================
    // Exceptions
    // ============================================================

    /**
     * Thrown when a state transition is not valid from the current state.
     */
    public static class InvalidStateTransitionException extends RuntimeException {
        public InvalidStateTransitionException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a send is not found.
     */
    public static class SendNotFoundException extends RuntimeException {
        public SendNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when concurrent modification is detected.
     */
    public static class OptimisticLockException extends RuntimeException {
        public OptimisticLockException(String message) {
            super(message);
        }
    }

    // ============================================================
    // Event types
    // ============================================================

    /**
     * Event published when send state changes.
     *
     * @param sendId The send identifier
     * @param fromState Previous state
     * @param toState New state
     * @param transition Transition that caused the change
     */
    public record SendStateChangedEvent(
            String sendId,
            SendState fromState,
            SendState toState,
            SendStateTransition transition
    ) {}
}
