/*
 * Stores and reads the audit trail of send state transitions in the send_state_history table over
 * plain JDBC. save inserts one record and returns a copy carrying the id that the database
 * generated; the two finders load rows for a send and turn each one back into a SendStateHistory
 * through mapRow. Enum fields are stored by their name() and rebuilt with valueOf, and metadata
 * goes through Jackson as jsonb text. Any SQLException or JSON write failure is logged and
 * rethrown as an unchecked RuntimeException.
 */
package xyz.lanlevio.gateway.core.atomic.statemachine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Repository for persisting immutable send state transition history.
 */
@Repository
public class SendStateHistoryRepository {

    private static final Logger log = LoggerFactory.getLogger(SendStateHistoryRepository.class);

    /**
     * Each method opens its own connection in try-with-resources and closes it before returning,
     * so separate calls do not share a connection or transaction.
     */
    private final DataSource dataSource;
    /**
     * Turns the metadata map into a JSON string for the ?::jsonb parameter on insert, and parses
     * that column back into a Map on read.
     */
    private final ObjectMapper objectMapper;

    public SendStateHistoryRepository(DataSource dataSource, ObjectMapper objectMapper) {
        this.dataSource = dataSource;
        this.objectMapper = objectMapper;
    }

    /**
     * Records a state transition in the history table.
     *
     * @param history The state transition record
     * @return The saved history with generated ID
     */
    public SendStateHistory save(SendStateHistory history) {
        // When a non-null idempotency_key matches an existing row, nothing is inserted and
        // RETURNING yields no row, which sends save into the duplicate branch. Rows whose key is
        // null are outside the conflict target, so they are always inserted.
        String sql = """
            INSERT INTO send_state_history (
                send_id, from_state, to_state, transition_type,
                triggered_by, error_message, error_code, metadata,
                created_at, idempotency_key
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?::jsonb, ?, ?)
            ON CONFLICT (idempotency_key) WHERE idempotency_key IS NOT NULL DO NOTHING
            RETURNING id
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, history.sendId());
            // A null fromState is written as SQL NULL, as happens for a first transition that has
            // no source state; transitionType is handled the same way.
            stmt.setString(2, history.fromState() != null ? history.fromState().name() : null);
            // toState has no null guard. A null value throws a NullPointerException, which the
            // catch below does not wrap.
            stmt.setString(3, history.toState().name());
            stmt.setString(4, history.transitionType() != null ? history.transitionType().name() : null);
            stmt.setString(5, history.triggeredBy());
            stmt.setString(6, history.errorMessage());
            stmt.setString(7, history.errorCode());
            stmt.setString(8, history.metadata() != null
                    ? objectMapper.writeValueAsString(history.metadata())
                    : null);
            // createdAt must be set, because Timestamp.from throws on a null Instant.
            stmt.setTimestamp(9, Timestamp.from(history.createdAt()));
            stmt.setString(10, history.idempotencyKey());

            // executeQuery is used rather than executeUpdate because the RETURNING clause produces
            // a result set.
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    long id = rs.getLong(1);
                    log.debug("send_state_history_saved send_id={} transition={} from={} to={}",
                            history.sendId(), history.transitionType(), history.fromState(), history.toState());
                    return new SendStateHistory(
                            id,
                            history.sendId(),
                            history.fromState(),
                            history.toState(),
                            history.transitionType(),
                            history.triggeredBy(),
                            history.errorMessage(),
                            history.errorCode(),
                            history.metadata(),
                            history.createdAt(),
                            history.idempotencyKey()
                    );
                } else {
                    // Idempotent - record already exists
                    log.debug("send_state_history_duplicate send_id={} idempotency_key={}",
                            history.sendId(), history.idempotencyKey());
                    // The caller gets its own record back unchanged, not the stored row, and it
                    // carries no id from this insert.
                    return history;
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            log.error("send_state_history_save_failed send_id={} error={}",
                    history.sendId(), e.getMessage(), e);
            // JSON and SQL failures both surface as the same unchecked exception, with the
            // original kept as the cause.
            throw new RuntimeException("Failed to save send state history", e);
        }
    }

    /**
     * Finds all state transitions for a send.
     *
     * @param sendId The send identifier
     * @return List of state transitions, ordered by creation time
     */
    public List<SendStateHistory> findBySendId(String sendId) {
        // SELECT * is safe here because mapRow reads every column by name, not by position.
        String sql = """
            SELECT * FROM send_state_history
            WHERE send_id = ?
            ORDER BY created_at ASC
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, sendId);
            List<SendStateHistory> results = new ArrayList<>();

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
            }

            // Returns an empty list when the send has no history rows.
            return results;
        } catch (SQLException e) {
            log.error("send_state_history_find_failed send_id={} error={}", sendId, e.getMessage(), e);
            throw new RuntimeException("Failed to find send state history", e);
        }
    }

    /**
     * Gets the most recent state transition for a send.
     *
     * @param sendId The send identifier
     * @return The latest state transition, if any
     */
    public Optional<SendStateHistory> findLatestBySendId(String sendId) {
        // Only the row with the newest created_at is returned, so a later row with an older
        // timestamp would not be seen as the latest.
        String sql = """
            SELECT * FROM send_state_history
            WHERE send_id = ?
            ORDER BY created_at DESC
            LIMIT 1
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, sendId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
            }

            // An empty Optional means no history exists for this send id.
            return Optional.empty();
        } catch (SQLException e) {
            log.error("send_state_history_find_latest_failed send_id={} error={}",
                    sendId, e.getMessage(), e);
            throw new RuntimeException("Failed to find latest send state history", e);
        }
    }

    private SendStateHistory mapRow(ResultSet rs) throws SQLException {
        // metadata stays null both when the column is NULL and when its JSON cannot be parsed; a
        // parse failure is only logged as a warning, so the row still loads.
        Map<String, Object> metadata = null;
        String metadataJson = rs.getString("metadata");
        if (metadataJson != null) {
            try {
                metadata = objectMapper.readValue(metadataJson, Map.class);
            } catch (JsonProcessingException e) {
                log.warn("Failed to parse metadata JSON: {}", metadataJson);
            }
        }

        String fromStateStr = rs.getString("from_state");
        String toStateStr = rs.getString("to_state");
        String transitionTypeStr = rs.getString("transition_type");

        // valueOf throws IllegalArgumentException for a stored name that matches no enum constant.
        // to_state is passed without a null check, so a NULL to_state throws NullPointerException,
        // and a NULL created_at fails in toInstant the same way.
        return SendStateHistory.builder()
                .id(rs.getLong("id"))
                .sendId(rs.getString("send_id"))
                .fromState(fromStateStr != null ? SendState.valueOf(fromStateStr) : null)
                .toState(SendState.valueOf(toStateStr))
                .transitionType(transitionTypeStr != null ? SendStateTransition.valueOf(transitionTypeStr) : null)
                .triggeredBy(rs.getString("triggered_by"))
                .errorMessage(rs.getString("error_message"))
                .errorCode(rs.getString("error_code"))
                .metadata(metadata)
                .createdAt(rs.getTimestamp("created_at").toInstant())
                .idempotencyKey(rs.getString("idempotency_key"))
                .build();
    }
}
