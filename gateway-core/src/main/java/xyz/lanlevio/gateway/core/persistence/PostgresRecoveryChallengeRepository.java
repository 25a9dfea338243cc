/*
 * Stores account recovery challenges and their audit events with plain SQL through Spring's
 * JdbcTemplate. save inserts a complete row, filling in the id and creation time when they are
 * absent. update later rewrites only the status, verification time and attempt fields, matching
 * rows by challenge_id rather than by id. Reads rebuild objects through map, and ts and instant
 * convert times in both directions while letting null pass through. countRecentAttempts counts one
 * nip05's challenges created since a given instant, and recordAuditLog appends one audit row per
 * call.
 */
package xyz.lanlevio.gateway.core.persistence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * PostgreSQL implementation of RecoveryChallengeRepository (tables recovery_challenges and
 * recovery_audit_log).
 */
public class PostgresRecoveryChallengeRepository implements RecoveryChallengeRepository {

    private final JdbcTemplate jdbc;

    public PostgresRecoveryChallengeRepository(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public RecoveryChallenge save(RecoveryChallenge c) {
        // A missing id gets a random UUID and a missing creation time gets the current instant.
        // Both are set on the object passed in, which is then returned, so the caller sees the
        // generated values.
        if (c.getId() == null) {
            c.setId(UUID.randomUUID());
        }
        if (c.getCreatedAt() == null) {
            c.setCreatedAt(Instant.now());
        }
        jdbc.update("""
                INSERT INTO recovery_challenges (id, nip05, pubkey_hex, challenge_id, method,
                    lightning_address, bolt11, payment_hash, amount_sats, challenge_message, status,
                    created_at, expires_at, verified_at, attempt_count, last_attempt_at, request_ip)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                c.getId(), c.getNip05(), c.getPubkeyHex(), c.getChallengeId(), c.getMethod(),
                c.getLightningAddress(), c.getBolt11(), c.getPaymentHash(), c.getAmountSats(),
                c.getChallengeMessage(), c.getStatus(), ts(c.getCreatedAt()), ts(c.getExpiresAt()),
                ts(c.getVerifiedAt()), c.getAttemptCount(), ts(c.getLastAttemptAt()), c.getRequestIp());
        return c;
    }

    @Override
    public Optional<RecoveryChallenge> findByChallengeId(String challengeId) {
        // If several rows share a challenge_id, the first one the query yields is returned. No
        // matching row gives an empty result.
        return jdbc.query("SELECT * FROM recovery_challenges WHERE challenge_id = ?",
                (rs, n) -> map(rs), challengeId).stream().findFirst();
    }

    @Override
    public void update(RecoveryChallenge c) {
        // Columns other than these four keep the values written by save. A challenge_id that
        // matches no row changes nothing and raises no error.
        jdbc.update("""
                UPDATE recovery_challenges SET status = ?, verified_at = ?, attempt_count = ?,
                    last_attempt_at = ? WHERE challenge_id = ?
                """,
                c.getStatus(), ts(c.getVerifiedAt()), c.getAttemptCount(), ts(c.getLastAttemptAt()),
                c.getChallengeId());
    }

    @Override
    public long countRecentAttempts(String nip05, Instant since) {
        Long count = jdbc.queryForObject(
                "SELECT COUNT(*) FROM recovery_challenges WHERE nip05 = ? AND created_at >= ?",
                Long.class, nip05, ts(since));
        // A null count is read as zero, so callers always get a number.
        return count == null ? 0 : count;
    }

    @Override
    public void recordAuditLog(RecoveryAuditEntry entry) {
        jdbc.update("""
                INSERT INTO recovery_audit_log (challenge_id, nip05, event_type, ip_address, user_agent, details)
                VALUES (?, ?, ?, ?, ?, ?)
                """,
                entry.challengeId(), entry.nip05(), entry.eventType(), entry.ipAddress(),
                entry.userAgent(), entry.details());
    }

    private static RecoveryChallenge map(ResultSet rs) throws SQLException {
        RecoveryChallenge c = new RecoveryChallenge();
        c.setId(rs.getObject("id", UUID.class));
        c.setNip05(rs.getString("nip05"));
        c.setPubkeyHex(rs.getString("pubkey_hex"));
        c.setChallengeId(rs.getString("challenge_id"));
        c.setMethod(rs.getString("method"));
        c.setLightningAddress(rs.getString("lightning_address"));
        c.setBolt11(rs.getString("bolt11"));
        c.setPaymentHash(rs.getString("payment_hash"));
        // Casting getObject keeps a SQL NULL amount as null. getInt for attempt_count below turns
        // NULL into 0 instead.
        c.setAmountSats((Integer) rs.getObject("amount_sats"));
        c.setChallengeMessage(rs.getString("challenge_message"));
        c.setStatus(rs.getString("status"));
        c.setCreatedAt(instant(rs.getTimestamp("created_at")));
        c.setExpiresAt(instant(rs.getTimestamp("expires_at")));
        c.setVerifiedAt(instant(rs.getTimestamp("verified_at")));
        c.setAttemptCount(rs.getInt("attempt_count"));
        c.setLastAttemptAt(instant(rs.getTimestamp("last_attempt_at")));
        c.setRequestIp(rs.getString("request_ip"));
        return c;
    }

    /**
     * Null passes through in both directions, so optional time columns such as verified_at are
     * stored and read back as SQL NULL.
     */
    private static Timestamp ts(Instant instant) {
        return instant != null ? Timestamp.from(instant) : null;
    }

    private static Instant instant(Timestamp timestamp) {
        return timestamp != null ? timestamp.toInstant() : null;
    }
}
