/*
 * Stores and reads idempotency records in the idempotency_keys table through plain JDBC. Each call
 * borrows a new connection from the DataSource and closes it with try-with-resources, so no state
 * is shared between calls. save writes a record as an upsert, findByKey reads one back through
 * mapResultSet, and the delete and count methods work on the same table. Nullable columns pass
 * through the setNullable and getNullable helpers, so SQL NULL and Java null map to each other
 * both ways. Each SQLException is rethrown as the unchecked IdempotencyPersistenceException, with
 * the key or subject in the message.
 */
package xyz.lanlevio.gateway.atomic.rest.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Repository for persisting and retrieving idempotency keys.
 */
@Repository("jdbcIdempotencyKeyRepository")
public class IdempotencyKeyRepository {

    private static final Logger log = LoggerFactory.getLogger(IdempotencyKeyRepository.class);

    private final DataSource dataSource;

    /**
     * When the key already exists, the row is overwritten with the new values except created_at,
     * which keeps the first insert time. Saving twice under one key therefore replaces the stored
     * response and expiry instead of failing.
     */
    private static final String INSERT_SQL = """
        INSERT INTO idempotency_keys (key, operation_type, subject_id, request_hash, purchase_id,
                                      response_status, response_json, created_at, expires_at)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT (key) DO UPDATE SET
            operation_type  = EXCLUDED.operation_type,
            subject_id      = EXCLUDED.subject_id,
            request_hash    = EXCLUDED.request_hash,
            purchase_id     = EXCLUDED.purchase_id,
            response_status = EXCLUDED.response_status,
            response_json   = EXCLUDED.response_json,
            expires_at      = EXCLUDED.expires_at
        """;

    private static final String FIND_BY_KEY_SQL = """
        SELECT key, operation_type, subject_id, request_hash, purchase_id,
               response_status, response_json, created_at, expires_at
        FROM idempotency_keys
        WHERE key = ?
        """;

    private static final String DELETE_BY_KEY_SQL =
        "DELETE FROM idempotency_keys WHERE key = ?";

    /**
     * The comparison is strict, so a row whose expires_at equals the cutoff survives. A NULL
     * expires_at never satisfies the comparison, so such rows are never removed by this statement.
     */
    private static final String DELETE_EXPIRED_SQL =
        "DELETE FROM idempotency_keys WHERE expires_at < ?";

    private static final String COUNT_BY_SUBJECT_SQL =
        "SELECT COUNT(*) FROM idempotency_keys WHERE subject_id = ?";

    public IdempotencyKeyRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Saves an idempotency key (upsert semantics).
     */
    public void save(IdempotencyKey entry) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(INSERT_SQL)) {

            ps.setString(1, entry.idempotencyKey());
            setNullableString(ps, 2, entry.operationType());
            setNullableString(ps, 3, entry.subjectId());
            setNullableString(ps, 4, entry.requestHash());
            setNullableString(ps, 5, entry.purchaseId());
            // The status is an Integer, and routing it through setNullableInt stores NULL for a
            // missing value instead of unboxing it and throwing.
            setNullableInt(ps, 6, entry.responseStatus());
            setNullableString(ps, 7, entry.responseBody());
            // createdAt must be non-null because Timestamp.from throws on null. Only expiresAt is
            // allowed to be null, and it is then written as SQL NULL.
            ps.setTimestamp(8, Timestamp.from(entry.createdAt()));
            ps.setTimestamp(9, entry.expiresAt() != null ? Timestamp.from(entry.expiresAt()) : null);

            ps.executeUpdate();
            log.debug("idempotency_key_saved key={}", entry.idempotencyKey());

        } catch (SQLException e) {
            throw new IdempotencyPersistenceException(
                "Failed to save idempotency key: " + entry.idempotencyKey(), e);
        }
    }

    /**
     * Finds an idempotency key by its primary key.
     */
    public Optional<IdempotencyKey> findByKey(String key) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(FIND_BY_KEY_SQL)) {

            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // ON CONFLICT (key) requires key to be unique, so at most one row can match and
                // only the first row is read.
                if (rs.next()) {
                    return Optional.of(mapResultSet(rs));
                }
            }
            return Optional.empty();

        } catch (SQLException e) {
            throw new IdempotencyPersistenceException(
                "Failed to find idempotency key: " + key, e);
        }
    }

    /**
     * Deletes an idempotency key by its primary key.
     */
    public void deleteByKey(String key) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(DELETE_BY_KEY_SQL)) {

            ps.setString(1, key);
            // deleted is 0 when no row matched, so a missing key is not treated as an error.
            int deleted = ps.executeUpdate();
            log.debug("idempotency_key_deleted key={} rows={}", key, deleted);

        } catch (SQLException e) {
            throw new IdempotencyPersistenceException(
                "Failed to delete idempotency key: " + key, e);
        }
    }

    /**
     * Deletes all expired idempotency keys.
     */
    public int deleteExpired() {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(DELETE_EXPIRED_SQL)) {

            // The cutoff comes from the application clock rather than the database clock, so any
            // skew between the two shifts which rows count as expired.
            ps.setTimestamp(1, Timestamp.from(Instant.now()));
            int deleted = ps.executeUpdate();
            // This logs at info level on every call, even when no rows were deleted.
            log.info("idempotency_keys_expired_cleanup deleted={}", deleted);
            return deleted;

        } catch (SQLException e) {
            throw new IdempotencyPersistenceException("Failed to delete expired idempotency keys", e);
        }
    }

    /**
     * Counts idempotency keys by subject ID.
     */
    public long countBySubject(String subjectId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(COUNT_BY_SUBJECT_SQL)) {

            ps.setString(1, subjectId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // COUNT(*) without GROUP BY yields exactly one row, so the 0 fallback below is
                    // reached only if the driver returns no row.
                    return rs.getLong(1);
                }
            }
            return 0;

        } catch (SQLException e) {
            throw new IdempotencyPersistenceException(
                "Failed to count idempotency keys for subject: " + subjectId, e);
        }
    }

    /**
     * Columns are read by name, so the order in FIND_BY_KEY_SQL does not matter. Both timestamps
     * go through getNullableInstant, so a NULL column stays null in the record.
     */
    private IdempotencyKey mapResultSet(ResultSet rs) throws SQLException {
        return IdempotencyKey.builder()
            .idempotencyKey(rs.getString("key"))
            .operationType(rs.getString("operation_type"))
            .subjectId(rs.getString("subject_id"))
            .requestHash(rs.getString("request_hash"))
            .purchaseId(rs.getString("purchase_id"))
            .responseStatus(getNullableInt(rs, "response_status"))
            .responseBody(rs.getString("response_json"))
            .createdAt(getNullableInstant(rs, "created_at"))
            .expiresAt(getNullableInstant(rs, "expires_at"))
            .build();
    }

    private void setNullableString(PreparedStatement ps, int index, String value) throws SQLException {
        if (value != null) {
            ps.setString(index, value);
        } else {
            // setNull is given a SQL type so the driver knows how to bind the NULL parameter.
            ps.setNull(index, Types.VARCHAR);
        }
    }

    private void setNullableInt(PreparedStatement ps, int index, Integer value) throws SQLException {
        if (value != null) {
            ps.setInt(index, value);
        } else {
            ps.setNull(index, Types.INTEGER);
        }
    }

    private Integer getNullableInt(ResultSet rs, String column) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull has to be checked right after the read to tell
        // the two apart. For example, a NULL response_status comes back as null, while a stored 0
        // comes back as 0.
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private Instant getNullableInstant(ResultSet rs, String column) throws SQLException {
        Timestamp ts = rs.getTimestamp(column);
        return ts != null ? ts.toInstant() : null;
    }

    /**
     * Exception thrown when idempotency key persistence fails.
     */
    public static class IdempotencyPersistenceException extends RuntimeException {
        /**
         * The cause keeps the original SQLException, so its message and stack trace stay available
         * to callers and logs.
         */
        public IdempotencyPersistenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
