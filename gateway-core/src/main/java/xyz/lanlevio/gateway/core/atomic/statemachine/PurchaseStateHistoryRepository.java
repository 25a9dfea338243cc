/*
 * Stores and reads the audit log of purchase state transitions in the purchase_state_history table
 * through plain JDBC. save writes one PurchaseStateHistory row, storing enums by constant name and
 * metadata as JSON text cast to jsonb, and relies on ON CONFLICT over idempotency_key so a
 * repeated key inserts nothing. The finders run per-purchase queries and turn rows back into
 * records through mapRow, which reverses those encodings. Each method borrows its own connection
 * and wraps SQL or JSON failures in a RuntimeException after logging them.
 */
package xyz.lanlevio.gateway.core.atomic.statemachine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Repository for persisting and retrieving purchase state history.
 * All state transitions are logged here for audit trail purposes.
 */
@Repository
public class PurchaseStateHistoryRepository {

    private static final Logger log = LoggerFactory.getLogger(PurchaseStateHistoryRepository.class);

    /**
     * Each public method takes a fresh connection from this pool and releases it through
     * try-with-resources, so no connection outlives a call.
     */
    private final DataSource dataSource;
    /**
     * Shared by save and mapRow, so metadata written as JSON is read back by the same mapper into
     * a Map.
     */
    private final ObjectMapper objectMapper;

    public PurchaseStateHistoryRepository(DataSource dataSource, ObjectMapper objectMapper) {
        this.dataSource = dataSource;
        this.objectMapper = objectMapper;
    }

    /**
     * Persists a state transition to the history table.
     * Idempotent: if a record with the same idempotency key exists, the insert is skipped.
     *
     * @param history the state history record to persist
     * @return the persisted record with generated ID, or the given record unchanged if duplicate
     */
    public PurchaseStateHistory save(PurchaseStateHistory history) {
        // RETURNING id yields a row only when the insert happens; on an idempotency-key conflict
        // DO NOTHING suppresses the insert and no row comes back, which is how the method tells
        // the two cases apart.
        String sql = """
            INSERT INTO purchase_state_history (
                purchase_id, from_state, to_state, transition_type,
                triggered_by, error_message, error_code, metadata,
                created_at, idempotency_key
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?::jsonb, ?, ?)
            ON CONFLICT (idempotency_key) DO NOTHING
            RETURNING id
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, history.purchaseId());
            // fromState may be null for the first entry of a purchase and is then stored as SQL
            // NULL; toState on the next line has no such guard and must be set.
            stmt.setString(2, history.fromState() != null ? history.fromState().name() : null);
            stmt.setString(3, history.toState().name());
            stmt.setString(4, history.transitionType() != null ? history.transitionType().name() : null);
            stmt.setString(5, history.triggeredBy());
            stmt.setString(6, history.errorMessage());
            stmt.setString(7, history.errorCode());
            // A null map stays SQL NULL rather than the JSON text null; otherwise the serialized
            // string is cast by the ?::jsonb placeholder.
            stmt.setString(8, history.metadata() != null ? objectMapper.writeValueAsString(history.metadata()) : null);
            // createdAt must be non-null here; records made through the builder default it to
            // Instant.now(), but a record constructed directly with a null timestamp fails at this
            // call.
            stmt.setTimestamp(9, Timestamp.from(history.createdAt()));
            stmt.setString(10, history.idempotencyKey());

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    long id = rs.getLong(1);
                    log.debug("state_history_saved purchase_id={} transition={} from={} to={}",
                            history.purchaseId(), history.transitionType(),
                            history.fromState(), history.toState());
                    // Records are immutable, so a new one is built that copies every input field
                    // and adds only the generated id.
                    return new PurchaseStateHistory(
                            id,
                            history.purchaseId(),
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
                }
            }

            // Duplicate idempotency key - return the given record
            log.debug("state_history_duplicate purchase_id={} idempotency_key={}",
                    history.purchaseId(), history.idempotencyKey());
            // On a duplicate the input comes back with whatever id it already carried, so callers
            // get no generated id from it; the earlier row stays unchanged.
            return history;

        } catch (SQLException | JsonProcessingException e) {
            // Only SQLException and JsonProcessingException are wrapped; a null toState or
            // createdAt surfaces as the NullPointerException raised above.
            log.error("state_history_save_failed purchase_id={} error={}", history.purchaseId(), e.getMessage(), e);
            throw new RuntimeException("Failed to save state history", e);
        }
    }

    /**
     * Retrieves all state history entries for a purchase, ordered by creation time.
     *
     * @param purchaseId the purchase ID
     * @return list of state history entries
     */
    public List<PurchaseStateHistory> findByPurchaseId(String purchaseId) {
        // Rows sharing the same created_at have no further ordering, so their relative order in
        // the list is left to the database.
        String sql = """
            SELECT * FROM purchase_state_history
            WHERE purchase_id = ?
            ORDER BY created_at ASC
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, purchaseId);

            List<PurchaseStateHistory> results = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
            }

            // An unknown purchase id yields an empty list, not an error.
            return results;

        } catch (SQLException e) {
            log.error("state_history_find_failed purchase_id={} error={}", purchaseId, e.getMessage(), e);
            throw new RuntimeException("Failed to find state history", e);
        }
    }

    /**
     * Retrieves the most recent state history entry for a purchase.
     *
     * @param purchaseId the purchase ID
     * @return the latest state history entry, or empty if none exists
     */
    public Optional<PurchaseStateHistory> findLatestByPurchaseId(String purchaseId) {
        // Newest first with LIMIT 1; if two entries share the latest created_at, which one is
        // returned is not fixed.
        String sql = """
            SELECT * FROM purchase_state_history
            WHERE purchase_id = ?
            ORDER BY created_at DESC
            LIMIT 1
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, purchaseId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
            }

            return Optional.empty();

        } catch (SQLException e) {
            log.error("state_history_find_latest_failed purchase_id={} error={}", purchaseId, e.getMessage(), e);
            throw new RuntimeException("Failed to find latest state history", e);
        }
    }

    /**
     * Retrieves all error entries for a purchase.
     *
     * @param purchaseId the purchase ID
     * @return list of error entries
     */
    public List<PurchaseStateHistory> findErrorsByPurchaseId(String purchaseId) {
        // The filter mirrors isErrorTransition on the record: a row counts as an error when either
        // the message or the code is present.
        String sql = """
            SELECT * FROM purchase_state_history
            WHERE purchase_id = ? AND (error_message IS NOT NULL OR error_code IS NOT NULL)
            ORDER BY created_at ASC
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, purchaseId);

            List<PurchaseStateHistory> results = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
            }

            return results;

        } catch (SQLException e) {
            log.error("state_history_find_errors_failed purchase_id={} error={}", purchaseId, e.getMessage(), e);
            throw new RuntimeException("Failed to find error history", e);
        }
    }

    /**
     * Returns the number of transitions into MANUAL_ATTENTION since the given instant.
     *
     * @param since lower bound (inclusive) for the reporting window
     * @return manual-attention transition count from state history
     */
    public int countManualAttentionSince(Instant since) {
        // Counts across all purchases, matching to_state against the enum constant name that save
        // writes with name(), so a renamed MANUAL_ATTENTION constant would no longer match stored
        // rows.
        String sql = """
            SELECT COUNT(*) FROM purchase_state_history
            WHERE to_state = 'MANUAL_ATTENTION' AND created_at >= ?
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // The bound is inclusive through >=, so a transition recorded at exactly the since
            // instant is counted.
            stmt.setTimestamp(1, Timestamp.from(since));
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return 0;
                }
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("state_history_count_manual_attention_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to count manual attention cases", e);
        }
    }

    /**
     * Reverses the encodings of save: enum names go back through valueOf, which throws
     * IllegalArgumentException if a stored name matches no current constant, while a null
     * from_state or transition_type becomes null.
     */
    private PurchaseStateHistory mapRow(ResultSet rs) throws SQLException {
        Map<String, Object> metadata = null;
        String metadataJson = rs.getString("metadata");
        if (metadataJson != null) {
            try {
                // With the raw Map.class target Jackson builds its default types: nested objects
                // as maps, arrays as lists, and numbers as Integer, Long or Double depending on
                // the value.
                metadata = objectMapper.readValue(metadataJson, Map.class);
            } catch (JsonProcessingException e) {
                // A malformed metadata value is logged and the row is still returned with metadata
                // null, so one bad JSON column does not fail a whole history read.
                log.warn("Failed to parse metadata JSON: {}", metadataJson);
            }
        }

        String fromStateStr = rs.getString("from_state");
        String toStateStr = rs.getString("to_state");
        String transitionTypeStr = rs.getString("transition_type");

        // createdAt is set explicitly, so the builder's now() default never replaces the stored
        // time; a NULL created_at column would throw on toInstant.
        return PurchaseStateHistory.builder()
                .id(rs.getLong("id"))
                .purchaseId(rs.getString("purchase_id"))
                .fromState(fromStateStr != null ? PurchaseState.valueOf(fromStateStr) : null)
                .toState(PurchaseState.valueOf(toStateStr))
                .transitionType(transitionTypeStr != null ? PurchaseStateTransition.valueOf(transitionTypeStr) : null)
                .triggeredBy(rs.getString("triggered_by"))
                .errorMessage(rs.getString("error_message"))
                .errorCode(rs.getString("error_code"))
                .metadata(metadata)
                .createdAt(rs.getTimestamp("created_at").toInstant())
                .idempotencyKey(rs.getString("idempotency_key"))
                .build();
    }
}
