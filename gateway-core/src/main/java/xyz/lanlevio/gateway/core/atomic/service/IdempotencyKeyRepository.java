/*
 * Stores and reads idempotency records in the idempotency_keys table through plain JDBC, borrowing
 * a fresh connection from the DataSource for each call and closing it with try-with-resources.
 * save upserts by key. findByKey turns a row back into an IdempotencyKey through mapResultSet and
 * the nullable helpers, and the delete and count methods act on key, expiry time or subject. Every
 * SQLException is rethrown as the unchecked IdempotencyPersistenceException, with the key or
 * subject in the message. The injected DataSource is the only state kept between calls.
 */
package xyz.lanlevio.gateway.core.atomic.service;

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
 * JDBC repository for idempotency key storage.
 * <p>
 * Provides operations to persist and retrieve idempotency records
 * for request deduplication.
 */
@Repository("jdbcIdempotencyKeyRepository")
public class IdempotencyKeyRepository {

    private static final Logger log = LoggerFactory.getLogger(IdempotencyKeyRepository.class);

    /**
     * On a duplicate key the upsert rewrites every column except key and created_at, so a repeated
     * save replaces the cached response and expiry but keeps the first creation time; ON CONFLICT
     * (key) needs a unique constraint or index on key.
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

    /**
     * mapResultSet reads these columns by name, so the names here must stay in step with it;
     * response_json becomes responseBody.
     */
    private static final String FIND_BY_KEY_SQL = """
            SELECT key, operation_type, subject_id, request_hash, purchase_id,
                   response_status, response_json, created_at, expires_at
            FROM idempotency_keys
            WHERE key = ?
            """;

    private static final String DELETE_BY_KEY_SQL = "DELETE FROM idempotency_keys WHERE key = ?";

    /**
     * The strict less-than keeps a row whose expires_at equals the cutoff, and rows with a NULL
     * expires_at never match, so entries saved without an expiry are never removed here.
     */
    private static final String DELETE_EXPIRED_SQL = "DELETE FROM idempotency_keys WHERE expires_at < ?";

    /**
     * A null subject matches no rows because SQL equality with NULL is never true, so
     * countBySubject(null) yields 0.
     */
    private static final String COUNT_BY_SUBJECT_SQL = "SELECT COUNT(*) FROM idempotency_keys WHERE subject_id = ?";

    private final DataSource dataSource;

    public IdempotencyKeyRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Saves or updates an idempotency key entry.
     *
     * @param entry The entry to save
     */
    public void save(IdempotencyKey entry) {
        // Each call takes its own connection and statement and closes both on exit, even when the
        // statement fails.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(INSERT_SQL)) {

            // Parameter positions 1 to 9 must follow the column order in INSERT_SQL; only the key
            // is bound without a null check.
            ps.setString(1, entry.idempotencyKey());
            setNullableString(ps, 2, entry.operationType());
            setNullableString(ps, 3, entry.subjectId());
            setNullableString(ps, 4, entry.requestHash());
            setNullableString(ps, 5, entry.purchaseId());
            setNullableInt(ps, 6, entry.responseStatus());
            setNullableString(ps, 7, entry.responseBody());
            // Timestamp.from needs a non-null createdAt; entries made through
            // IdempotencyKey.builder() always have one because build() defaults it to now.
            ps.setTimestamp(8, Timestamp.from(entry.createdAt()));
            // A null expiry is stored as SQL NULL, and such rows are then skipped by
            // deleteExpired.
            ps.setTimestamp(9, entry.expiresAt() != null ? Timestamp.from(entry.expiresAt()) : null);

            ps.executeUpdate();
            log.debug("idempotency_key_saved key={}", entry.idempotencyKey());

        } catch (SQLException e) {
            throw new IdempotencyPersistenceException("Failed to save idempotency key: " + entry.idempotencyKey(), e);
        }
    }

    /**
     * Finds an idempotency entry by key.
     *
     * @param key The idempotency key
     * @return Optional containing the entry if found
     */
    public Optional<IdempotencyKey> findByKey(String key) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(FIND_BY_KEY_SQL)) {

            ps.setString(1, key);

            try (ResultSet rs = ps.executeQuery()) {
                // The key is the conflict target of the upsert, so at most one row can come back.
                if (rs.next()) {
                    return Optional.of(mapResultSet(rs));
                }
                return Optional.empty();
            }

        } catch (SQLException e) {
            throw new IdempotencyPersistenceException("Failed to find idempotency key: " + key, e);
        }
    }

    /**
     * Deletes an idempotency entry by key.
     *
     * @param key The idempotency key
     */
    public void deleteByKey(String key) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(DELETE_BY_KEY_SQL)) {

            ps.setString(1, key);
            int deleted = ps.executeUpdate();
            // A missing key is not an error; rows is simply 0.
            log.debug("idempotency_key_deleted key={} rows={}", key, deleted);

        } catch (SQLException e) {
            throw new IdempotencyPersistenceException("Failed to delete idempotency key: " + key, e);
        }
    }

    /**
     * Deletes all expired idempotency entries.
     *
     * @return The number of entries deleted
     */
    public int deleteExpired() {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(DELETE_EXPIRED_SQL)) {

            // The cutoff comes from the application clock, the same clock IdempotencyKey.isExpired
            // compares against, not from the database's clock.
            ps.setTimestamp(1, Timestamp.from(Instant.now()));
            int deleted = ps.executeUpdate();
            log.info("idempotency_keys_expired_cleanup deleted={}", deleted);
            return deleted;

        } catch (SQLException e) {
            throw new IdempotencyPersistenceException("Failed to delete expired idempotency keys", e);
        }
    }

    /**
     * Counts idempotency entries for a given subject.
     *
     * @param subjectId The subject ID
     * @return The count of entries
     */
    public long countBySubject(String subjectId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(COUNT_BY_SUBJECT_SQL)) {

            ps.setString(1, subjectId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                // COUNT(*) returns a row even when nothing matches, so this fallback only covers
                // an empty result set.
                return 0;
            }

        } catch (SQLException e) {
            throw new IdempotencyPersistenceException("Failed to count idempotency keys for subject: " + subjectId, e);
        }
    }

    /**
     * build() replaces a null created_at with the current time, so a row stored with NULL
     * created_at comes back stamped with the read time.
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

    /**
     * getInt returns 0 for SQL NULL, so wasNull must be checked immediately after it: a stored 0
     * comes back as 0, while a NULL status comes back as null.
     */
    private Integer getNullableInt(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private Instant getNullableInstant(ResultSet rs, String column) throws SQLException {
        Timestamp ts = rs.getTimestamp(column);
        return ts != null ? ts.toInstant() : null;
    }

    /**
     * Exception thrown when idempotency persistence fails.
     */
    public static class IdempotencyPersistenceException extends RuntimeException {
        public IdempotencyPersistenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
