/*
 * Stores and reads recovery challenges and their audit events in PostgreSQL through plain JDBC,
 * taking a fresh connection from the DataSource for each call and closing it with
 * try-with-resources. save inserts a row and copies the database-assigned id and created_at back
 * onto the passed object. update later matches rows by that id, so a challenge must be saved or
 * loaded before it can be updated. findByChallengeId rebuilds objects column by column via
 * mapResultSet, and countRecentAttempts counts rows per identity created after a given instant.
 * SQL failures are logged with their SQL state and rethrown as RecoveryPersistenceException,
 * except in recordAuditLog.
 */
package xyz.lanlevio.gateway.customer.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PostgreSQL implementation of RecoveryChallengeRepository.
 */
public class PostgresRecoveryChallengeRepository implements RecoveryChallengeRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresRecoveryChallengeRepository.class);

    /**
     * Each method takes its own connection from this source, so no connection or transaction is
     * shared between calls; two calls such as save then update commit separately.
     */
    private final DataSource dataSource;

    public PostgresRecoveryChallengeRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        LOGGER.info("recovery_challenge_repository initialized storage=postgresql");
    }

    /**
     * Inserts one row and reads back id and created_at through RETURNING; the same object passed
     * in is mutated and returned.
     */
    @Override
    public RecoveryChallenge save(RecoveryChallenge challenge) {
        LOGGER.debug("recovery_challenge_repository save_attempt nip05={} method={}",
            challenge.getNip05(), challenge.getMethod());

        // The twelve placeholders follow the column list in order; columns left out, such as id,
        // created_at, attempt_count and verified_at, get whatever the table assigns.
        String sql = """
            INSERT INTO recovery_challenges (
                nip05, pubkey_hex, challenge_id, method,
                lightning_address, bolt11, payment_hash, amount_sats,
                challenge_message, status, expires_at, request_ip
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            RETURNING id, created_at
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // idx is pre-incremented before each bind, so the binds run 1 to 12 and must stay in
            // the same order as the column list; adding a column means adding its bind at the
            // matching position.
            int idx = 0;
            stmt.setString(++idx, challenge.getNip05());
            stmt.setString(++idx, challenge.getPubkeyHex());
            stmt.setString(++idx, challenge.getChallengeId());
            stmt.setString(++idx, challenge.getMethod());
            // Optional fields go through the nullable helpers so a null Java value is bound as SQL
            // NULL with an explicit type: a lightning challenge leaves challengeMessage null, and
            // a signature challenge leaves the address, bolt11, payment hash and amount null.
            setNullableString(stmt, ++idx, challenge.getLightningAddress());
            setNullableString(stmt, ++idx, challenge.getBolt11());
            setNullableString(stmt, ++idx, challenge.getPaymentHash());
            setNullableInt(stmt, ++idx, challenge.getAmountSats());
            setNullableString(stmt, ++idx, challenge.getChallengeMessage());
            stmt.setString(++idx, challenge.getStatus());
            // expiresAt must be set, since Timestamp.from(null) throws NullPointerException, which
            // the SQLException handler below does not catch.
            stmt.setTimestamp(++idx, Timestamp.from(challenge.getExpiresAt()));
            setNullableString(stmt, ++idx, challenge.getRequestIp());

            // executeQuery is used instead of executeUpdate because the RETURNING clause makes the
            // insert produce a result set.
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // The id column is read as text and parsed, so it must render as a standard
                    // UUID string.
                    challenge.setId(UUID.fromString(rs.getString("id")));
                    challenge.setCreatedAt(rs.getTimestamp("created_at").toInstant());
                }
            }

            LOGGER.info("recovery_challenge_repository save_success challenge_id={} nip05={}",
                challenge.getChallengeId(), challenge.getNip05());
            return challenge;

        } catch (SQLException e) {
            // The exception is passed after all placeholders are filled, so SLF4J treats it as the
            // throwable and logs its stack trace.
            LOGGER.error("recovery_challenge_repository save_failed nip05={} sql_state={} error={}",
                challenge.getNip05(), safeSqlState(e), e.getMessage(), e);
            // Wrapping in an unchecked exception lets the interface methods stay free of throws
            // clauses.
            throw new RecoveryPersistenceException("Failed to save recovery challenge", e);
        }
    }

    /**
     * SELECT * fetches every column and mapResultSet picks them by name, so columns added later
     * are ignored. Only the first matching row is used, and an empty Optional means no row
     * matched.
     */
    @Override
    public Optional<RecoveryChallenge> findByChallengeId(String challengeId) {
        LOGGER.debug("recovery_challenge_repository find_by_challenge_id challenge_id={}", challengeId);

        String sql = "SELECT * FROM recovery_challenges WHERE challenge_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, challengeId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    RecoveryChallenge challenge = mapResultSet(rs);
                    LOGGER.debug("recovery_challenge_repository find_by_challenge_id_success challenge_id={}",
                        challengeId);
                    return Optional.of(challenge);
                }
            }

            LOGGER.debug("recovery_challenge_repository find_by_challenge_id_not_found challenge_id={}",
                challengeId);
            return Optional.empty();

        } catch (SQLException e) {
            LOGGER.error("recovery_challenge_repository find_by_challenge_id_failed challenge_id={} sql_state={} error={}",
                challengeId, safeSqlState(e), e.getMessage(), e);
            throw new RecoveryPersistenceException("Failed to find recovery challenge", e);
        }
    }

    /**
     * Writes only the four mutable state columns and matches by database id, not challengeId. When
     * no row matches, only a warning is logged and the caller gets no exception.
     */
    @Override
    public void update(RecoveryChallenge challenge) {
        LOGGER.debug("recovery_challenge_repository update challenge_id={}", challenge.getChallengeId());

        String sql = """
            UPDATE recovery_challenges SET
                status = ?,
                verified_at = ?,
                attempt_count = ?,
                last_attempt_at = ?
            WHERE id = ?
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            int idx = 0;
            stmt.setString(++idx, challenge.getStatus());
            setNullableTimestamp(stmt, ++idx, challenge.getVerifiedAt());
            // attemptCount is a primitive int, so it is always bound as a number; it has no null
            // case.
            stmt.setInt(++idx, challenge.getAttemptCount());
            setNullableTimestamp(stmt, ++idx, challenge.getLastAttemptAt());
            // The UUID is bound with setObject so the PostgreSQL driver sends it as a uuid value,
            // not text.
            stmt.setObject(++idx, challenge.getId());

            int updated = stmt.executeUpdate();

            if (updated > 0) {
                LOGGER.debug("recovery_challenge_repository update_success challenge_id={}",
                    challenge.getChallengeId());
            } else {
                LOGGER.warn("recovery_challenge_repository update_not_found challenge_id={}",
                    challenge.getChallengeId());
            }

        } catch (SQLException e) {
            LOGGER.error("recovery_challenge_repository update_failed challenge_id={} sql_state={} error={}",
                challenge.getChallengeId(), safeSqlState(e), e.getMessage(), e);
            throw new RecoveryPersistenceException("Failed to update recovery challenge", e);
        }
    }

    /**
     * Counts challenge rows whose created_at is strictly after since; it does not sum
     * attempt_count. For example, since set to one hour ago counts the challenges issued for that
     * nip05 within the last hour. COUNT(*) returns one row even when nothing matches, so the final
     * return 0 is only a fallback.
     */
    @Override
    public long countRecentAttempts(String nip05, Instant since) {
        LOGGER.debug("recovery_challenge_repository count_recent_attempts nip05={}", nip05);

        String sql = "SELECT COUNT(*) FROM recovery_challenges WHERE nip05 = ? AND created_at > ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, nip05);
            // since must be non-null for the same reason as expiresAt in save.
            stmt.setTimestamp(2, Timestamp.from(since));

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    long count = rs.getLong(1);
                    LOGGER.debug("recovery_challenge_repository count_recent_attempts nip05={} count={}",
                        nip05, count);
                    return count;
                }
            }

            return 0;

        } catch (SQLException e) {
            LOGGER.error("recovery_challenge_repository count_recent_attempts_failed nip05={} sql_state={} error={}",
                nip05, safeSqlState(e), e.getMessage(), e);
            throw new RecoveryPersistenceException("Failed to count recent attempts", e);
        }
    }

    /**
     * Inserts one audit row. The SQL casts details to jsonb, so details must be valid JSON text or
     * null; invalid JSON fails the insert and ends in the handler below.
     */
    @Override
    public void recordAuditLog(RecoveryAuditEntry entry) {
        LOGGER.debug("recovery_challenge_repository record_audit nip05={} event={}",
            entry.nip05(), entry.eventType());

        String sql = """
            INSERT INTO recovery_audit_log (challenge_id, nip05, event_type, ip_address, user_agent, details)
            VALUES (?, ?, ?, ?, ?, ?::jsonb)
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            int idx = 0;
            // challengeId may be null for events not tied to a challenge; the helper binds it as
            // an untyped NULL.
            setNullableUuid(stmt, ++idx, entry.challengeId());
            stmt.setString(++idx, entry.nip05());
            stmt.setString(++idx, entry.eventType());
            setNullableString(stmt, ++idx, entry.ipAddress());
            setNullableString(stmt, ++idx, entry.userAgent());
            setNullableString(stmt, ++idx, entry.details());

            stmt.executeUpdate();

            LOGGER.debug("recovery_challenge_repository record_audit_success nip05={} event={}",
                entry.nip05(), entry.eventType());

        } catch (SQLException e) {
            // The caller gets no signal of this failure, so a lost audit row is visible only
            // through this log line.
            LOGGER.error("recovery_challenge_repository record_audit_failed nip05={} event={} sql_state={} error={}",
                entry.nip05(), entry.eventType(), safeSqlState(e), e.getMessage(), e);
            // Audit failures are logged only, not rethrown
        }
    }

    /**
     * Rebuilds a challenge from the current row by column name. Nullable integer and timestamp
     * columns go through the helpers, so SQL NULL stays null instead of turning into 0 or failing
     * in toInstant.
     */
    private RecoveryChallenge mapResultSet(ResultSet rs) throws SQLException {
        RecoveryChallenge challenge = new RecoveryChallenge();
        challenge.setId(UUID.fromString(rs.getString("id")));
        challenge.setNip05(rs.getString("nip05"));
        challenge.setPubkeyHex(rs.getString("pubkey_hex"));
        challenge.setChallengeId(rs.getString("challenge_id"));
        challenge.setMethod(rs.getString("method"));
        challenge.setLightningAddress(rs.getString("lightning_address"));
        challenge.setBolt11(rs.getString("bolt11"));
        challenge.setPaymentHash(rs.getString("payment_hash"));
        challenge.setAmountSats(getNullableInt(rs, "amount_sats"));
        challenge.setChallengeMessage(rs.getString("challenge_message"));
        challenge.setStatus(rs.getString("status"));
        challenge.setCreatedAt(getNullableInstant(rs, "created_at"));
        challenge.setExpiresAt(getNullableInstant(rs, "expires_at"));
        challenge.setVerifiedAt(getNullableInstant(rs, "verified_at"));
        // attempt_count is read with plain getInt, so a NULL there becomes 0.
        challenge.setAttemptCount(rs.getInt("attempt_count"));
        challenge.setLastAttemptAt(getNullableInstant(rs, "last_attempt_at"));
        challenge.setRequestIp(rs.getString("request_ip"));
        return challenge;
    }

    /**
     * Passing an explicit type code with setNull tells the driver the parameter type even though
     * no value is sent.
     */
    private void setNullableString(PreparedStatement stmt, int idx, String value) throws SQLException {
        if (value == null) {
            stmt.setNull(idx, Types.VARCHAR);
        } else {
            stmt.setString(idx, value);
        }
    }

    private void setNullableInt(PreparedStatement stmt, int idx, Integer value) throws SQLException {
        if (value == null) {
            stmt.setNull(idx, Types.INTEGER);
        } else {
            stmt.setInt(idx, value);
        }
    }

    private void setNullableTimestamp(PreparedStatement stmt, int idx, Instant instant) throws SQLException {
        if (instant == null) {
            stmt.setNull(idx, Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(idx, Timestamp.from(instant));
        }
    }

    private void setNullableUuid(PreparedStatement stmt, int idx, UUID value) throws SQLException {
        if (value == null) {
            // UUID has no dedicated java.sql.Types constant, so OTHER is given as the type of the
            // null.
            stmt.setNull(idx, Types.OTHER);
        } else {
            stmt.setObject(idx, value);
        }
    }

    /**
     * getInt returns 0 for SQL NULL, and wasNull tells the two apart: a NULL column yields null,
     * while a stored 0 yields 0.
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
     * getSQLState can be null, so "n/a" keeps the sql_state log field filled.
     */
    private static String safeSqlState(SQLException e) {
        String sqlState = e.getSQLState();
        return sqlState == null ? "n/a" : sqlState;
    }

    /**
     * Unchecked, so repository callers are not forced to catch it; the original SQLException stays
     * available as the cause.
     */
    public static class RecoveryPersistenceException extends RuntimeException {
        public RecoveryPersistenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
