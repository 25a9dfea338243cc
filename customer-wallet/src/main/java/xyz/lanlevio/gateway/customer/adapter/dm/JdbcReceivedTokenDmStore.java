/*
 * Stores received-token DM rows in a PostgreSQL table, one row per event id, and answers voucher
 * lookups by querying that same table. Each public method borrows its own connection from the
 * DataSource. The writing methods turn off auto-commit, do their reads and writes in one
 * transaction, roll back on SQLException, and rethrow the error wrapped in a RuntimeException that
 * names the key. putIfAbsent also takes transaction-scoped advisory locks on the voucher id and
 * then the event id before reading. Rows are written through bindRow or update and read back
 * through mapRow, and all three share the column list and the relays JSON helpers.
 */
package xyz.lanlevio.gateway.customer.adapter.dm;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.dm.ReceivedTokenDm;

/**
 * PostgreSQL {@link ReceivedTokenDmStore} backed by the {@code received_token_dm} table.
 *
 * <p>The {@code relays} list is serialized to a single JSON column. The {@code token}
 * blob is not persisted; rows read back always have a {@code null} token.
 */
public final class JdbcReceivedTokenDmStore implements ReceivedTokenDmStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcReceivedTokenDmStore.class);

    /**
     * Shared by every SELECT and by insert. Its order must match the parameter order in bindRow,
     * and its 25 names must match the 25 placeholders in insert. No token column is listed, which
     * is how the blob stays out of the table.
     */
    private static final String COLUMNS =
        "event_id, sender_pubkey, amount, unit, voucher_id, face_value, face_unit, face_decimals, "
            + "token_amount, backing_strategy, issuer_id, recipient_pubkey, memo, "
            + "received_at, status, claimed_at, expires_at, relays_json, "
            + "request_id, bundle_id, bundle_total, bundle_part_index, bundle_part_count, "
            + "bundle_part_id, bundle_attempt";

    /**
     * Keeps the element type so Jackson reads relays_json as a list of strings rather than an
     * untyped list.
     */
    private static final TypeReference<List<String>> RELAYS_TYPE = new TypeReference<>() {};

    /**
     * Advisory lock key spaces for putIfAbsent. Voucher locks are always taken before event locks.
     */
    private static final int VOUCHER_LOCK_SPACE = 1;
    /**
     * Separate first keys keep a voucher lock and an event lock apart even when both ids have the
     * same text. Taking them in one fixed order means two callers never each hold one lock while
     * waiting for the other.
     */
    private static final int EVENT_LOCK_SPACE = 2;

    private final DataSource dataSource;
    private final ObjectMapper objectMapper;

    public JdbcReceivedTokenDmStore(DataSource dataSource, ObjectMapper objectMapper) {
        this.dataSource = dataSource;
        this.objectMapper = objectMapper;
        LOGGER.info("received_token_dm_store_initialized storage=postgresql");
    }

    /**
     * Example: with e1/v1 stored, a call for e2/v1 waits on the v1 lock, finds v1 owned by e1,
     * commits and returns the e1 row without inserting. A call for e1/v1 finds its own event id
     * under the voucher, so it moves on to the event check, which returns the stored e1 row. Only
     * when neither check finds a row is the record inserted and empty returned. hashtext can map
     * two different ids to one lock, which only makes unrelated callers wait for each other.
     */
    @Override
    public Optional<ReceivedTokenDm> putIfAbsent(ReceivedTokenDm received) {
        try (Connection conn = dataSource.getConnection()) {
            // With auto-commit on, each advisory lock would be released after its own statement,
            // and the checks and the insert would not share one transaction.
            conn.setAutoCommit(false);
            try {
                // Transaction-scoped locks serialize concurrent callers for the same voucher or
                // event, so the lookups below see any row a concurrent caller inserted.
                if (received.voucherId() != null && !received.voucherId().isBlank()) {
                    lockKey(conn, VOUCHER_LOCK_SPACE, received.voucherId());
                }
                lockKey(conn, EVENT_LOCK_SPACE, received.eventId());
                // Dedup by voucher_id before checking the event_id.
                if (received.voucherId() != null && !received.voucherId().isBlank()) {
                    Optional<String> existingByVoucher = findEventIdByVoucherId(conn, received.voucherId());
                    if (existingByVoucher.isPresent()
                        && !existingByVoucher.get().equals(received.eventId())) {
                        Optional<ReceivedTokenDm> existing =
                            findByEventId(conn, existingByVoucher.get());
                        // Committing ends the transaction, which releases both advisory locks.
                        conn.commit();
                        return existing;
                    }
                }
                Optional<ReceivedTokenDm> existing = findByEventId(conn, received.eventId());
                if (existing.isPresent()) {
                    conn.commit();
                    return existing;
                }
                insert(conn, received);
                conn.commit();
                return Optional.empty();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException(
                "received_token_dm putIfAbsent failed for event_id=" + received.eventId(), e);
        }
    }

    /**
     * Reads the current row, then updates or inserts in the same transaction, and returns the row
     * as it was before the write. No advisory lock is taken and the voucher is not checked, so
     * this path can store a voucher id that another row already carries.
     */
    @Override
    public Optional<ReceivedTokenDm> put(ReceivedTokenDm received) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                Optional<ReceivedTokenDm> prior = findByEventId(conn, received.eventId());
                if (prior.isPresent()) {
                    update(conn, received);
                } else {
                    insert(conn, received);
                }
                conn.commit();
                return prior;
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException(
                "received_token_dm put failed for event_id=" + received.eventId(), e);
        }
    }

    /**
     * Opens a connection just for this read and delegates to the overload that takes a connection,
     * which the transactional methods also use.
     */
    @Override
    public Optional<ReceivedTokenDm> findByEventId(String eventId) {
        try (Connection conn = dataSource.getConnection()) {
            return findByEventId(conn, eventId);
        } catch (SQLException e) {
            throw new RuntimeException(
                "received_token_dm findByEventId failed event_id=" + eventId, e);
        }
    }

    @Override
    public Optional<String> findEventIdByVoucherId(String voucherId) {
        if (voucherId == null || voucherId.isBlank()) return Optional.empty();
        try (Connection conn = dataSource.getConnection()) {
            return findEventIdByVoucherId(conn, voucherId);
        } catch (SQLException e) {
            throw new RuntimeException(
                "received_token_dm findEventIdByVoucherId failed voucher_id=" + voucherId, e);
        }
    }

    @Override
    public boolean containsKey(String eventId) {
        // Selecting a constant avoids mapping the row; any returned row means the event id exists.
        String sql = "SELECT 1 FROM received_token_dm WHERE event_id = ? LIMIT 1";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, eventId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new RuntimeException(
                "received_token_dm containsKey failed event_id=" + eventId, e);
        }
    }

    @Override
    public List<ReceivedTokenDm> listByRecipient(String recipientPubkey, String status) {
        StringBuilder sql = new StringBuilder("SELECT ").append(COLUMNS)
            .append(" FROM received_token_dm WHERE recipient_pubkey = ?");
        // The status clause and its second parameter are added together, so a null or empty status
        // lists every status for the recipient.
        boolean filterStatus = status != null && !status.isEmpty();
        if (filterStatus) {
            sql.append(" AND status = ?");
        }
        sql.append(" ORDER BY received_at DESC");

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            stmt.setString(1, recipientPubkey);
            if (filterStatus) {
                stmt.setString(2, status);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                List<ReceivedTokenDm> out = new ArrayList<>();
                while (rs.next()) {
                    out.add(mapRow(rs));
                }
                return out;
            }
        } catch (SQLException e) {
            throw new RuntimeException(
                "received_token_dm listByRecipient failed recipient=" + recipientPubkey + " status=" + status, e);
        }
    }

    /**
     * Loads the row first so the removed record can be returned. When nothing matches, it commits
     * the empty read and returns empty without running the DELETE.
     */
    @Override
    public Optional<ReceivedTokenDm> remove(String eventId) {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                Optional<ReceivedTokenDm> prior = findByEventId(conn, eventId);
                if (prior.isEmpty()) {
                    conn.commit();
                    return Optional.empty();
                }
                try (PreparedStatement stmt = conn.prepareStatement(
                        "DELETE FROM received_token_dm WHERE event_id = ?")) {
                    stmt.setString(1, eventId);
                    stmt.executeUpdate();
                }
                conn.commit();
                return prior;
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException(
                "received_token_dm remove failed event_id=" + eventId, e);
        }
    }

    @Override
    public int purgeOlderThan(Instant cutoff) {
        // The comparison is strict, so a row expiring exactly at the cutoff survives, and rows
        // without expires_at are never purged. A log line is written only when at least one row
        // was deleted.
        String sql = "DELETE FROM received_token_dm WHERE expires_at IS NOT NULL AND expires_at < ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setTimestamp(1, Timestamp.from(cutoff));
            int deleted = stmt.executeUpdate();
            if (deleted > 0) {
                LOGGER.info("received_token_dm_purge deleted={} cutoff={}", deleted, cutoff);
            }
            return deleted;
        } catch (SQLException e) {
            throw new RuntimeException("received_token_dm purge failed cutoff=" + cutoff, e);
        }
    }

    // ===== Internal helpers =====

    private static void lockKey(Connection conn, int space, String key) throws SQLException {
        // pg_advisory_xact_lock blocks until the lock on the (space, hashtext(key)) pair is free
        // and holds it until the transaction ends, so it serializes callers only while auto-commit
        // is off.
        try (PreparedStatement stmt = conn.prepareStatement("SELECT pg_advisory_xact_lock(?, hashtext(?))")) {
            stmt.setInt(1, space);
            stmt.setString(2, key);
            stmt.execute();
        }
    }

    /**
     * Runs on the caller's connection so it sees rows written earlier in the caller's transaction;
     * returns empty when no row matches.
     */
    private Optional<ReceivedTokenDm> findByEventId(Connection conn, String eventId) throws SQLException {
        String sql = "SELECT " + COLUMNS + " FROM received_token_dm WHERE event_id = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, eventId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? Optional.of(mapRow(rs)) : Optional.empty();
            }
        }
    }

    private Optional<String> findEventIdByVoucherId(Connection conn, String voucherId) throws SQLException {
        // There is no ORDER BY, so if several rows share a voucher id, the one returned is
        // whichever row the database yields first.
        String sql = "SELECT event_id FROM received_token_dm WHERE voucher_id = ? LIMIT 1";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, voucherId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? Optional.of(rs.getString(1)) : Optional.empty();
            }
        }
    }

    /**
     * bindRow fills all 25 placeholders in COLUMNS order.
     */
    private void insert(Connection conn, ReceivedTokenDm row) throws SQLException {
        String sql = "INSERT INTO received_token_dm (" + COLUMNS + ") VALUES ("
            + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            bindRow(stmt, row);
            stmt.executeUpdate();
        }
    }

    private void update(Connection conn, ReceivedTokenDm row) throws SQLException {
        // Binds the same values as bindRow except event_id, which moves to the last parameter for
        // the WHERE clause. A column added to COLUMNS has to be added here and in bindRow at the
        // same position.
        String sql = "UPDATE received_token_dm SET "
            + "sender_pubkey=?, amount=?, unit=?, voucher_id=?, face_value=?, face_unit=?, face_decimals=?, "
            + "token_amount=?, backing_strategy=?, issuer_id=?, recipient_pubkey=?, memo=?, "
            + "received_at=?, status=?, claimed_at=?, expires_at=?, relays_json=?, "
            + "request_id=?, bundle_id=?, bundle_total=?, bundle_part_index=?, bundle_part_count=?, "
            + "bundle_part_id=?, bundle_attempt=? WHERE event_id=?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            int idx = 0;
            setNullableString(stmt, ++idx, row.senderPubkey());
            // A null amount is written as 0, not NULL.
            stmt.setLong(++idx, row.amount() != null ? row.amount() : 0L);
            setNullableString(stmt, ++idx, row.unit());
            setNullableString(stmt, ++idx, row.voucherId());
            setNullableLong(stmt, ++idx, row.faceValue());
            setNullableString(stmt, ++idx, row.faceUnit());
            setNullableInt(stmt, ++idx, row.faceDecimals());
            setNullableLong(stmt, ++idx, row.tokenAmount());
            setNullableString(stmt, ++idx, row.backingStrategy());
            setNullableString(stmt, ++idx, row.issuerId());
            stmt.setString(++idx, row.recipientPubkey());
            setNullableString(stmt, ++idx, row.memo());
            // Timestamp.from throws on a null instant, so receivedAt must be set before any write.
            stmt.setTimestamp(++idx, Timestamp.from(row.receivedAt()));
            // A null status is stored as "pending".
            stmt.setString(++idx, row.status() != null ? row.status() : "pending");
            setNullableTimestamp(stmt, ++idx, row.claimedAt());
            setNullableTimestamp(stmt, ++idx, row.expiresAt());
            setNullableString(stmt, ++idx, serializeRelays(row.relays()));
            setNullableString(stmt, ++idx, row.requestId());
            setNullableString(stmt, ++idx, row.bundleId());
            setNullableLong(stmt, ++idx, row.bundleTotal());
            setNullableInt(stmt, ++idx, row.bundlePartIndex());
            setNullableInt(stmt, ++idx, row.bundlePartCount());
            setNullableString(stmt, ++idx, row.bundlePartId());
            setNullableInt(stmt, ++idx, row.bundleAttempt());
            stmt.setString(++idx, row.eventId());
            stmt.executeUpdate();
        }
    }

    /**
     * The call order here sets the parameter order for insert: each ++idx is one placeholder,
     * starting with event_id.
     */
    private void bindRow(PreparedStatement stmt, ReceivedTokenDm row) throws SQLException {
        int idx = 0;
        stmt.setString(++idx, row.eventId());
        setNullableString(stmt, ++idx, row.senderPubkey());
        stmt.setLong(++idx, row.amount() != null ? row.amount() : 0L);
        setNullableString(stmt, ++idx, row.unit());
        setNullableString(stmt, ++idx, row.voucherId());
        setNullableLong(stmt, ++idx, row.faceValue());
        setNullableString(stmt, ++idx, row.faceUnit());
        setNullableInt(stmt, ++idx, row.faceDecimals());
        setNullableLong(stmt, ++idx, row.tokenAmount());
        setNullableString(stmt, ++idx, row.backingStrategy());
        setNullableString(stmt, ++idx, row.issuerId());
        stmt.setString(++idx, row.recipientPubkey());
        setNullableString(stmt, ++idx, row.memo());
        stmt.setTimestamp(++idx, Timestamp.from(row.receivedAt()));
        stmt.setString(++idx, row.status() != null ? row.status() : "pending");
        setNullableTimestamp(stmt, ++idx, row.claimedAt());
        setNullableTimestamp(stmt, ++idx, row.expiresAt());
        setNullableString(stmt, ++idx, serializeRelays(row.relays()));
        setNullableString(stmt, ++idx, row.requestId());
        setNullableString(stmt, ++idx, row.bundleId());
        setNullableLong(stmt, ++idx, row.bundleTotal());
        setNullableInt(stmt, ++idx, row.bundlePartIndex());
        setNullableInt(stmt, ++idx, row.bundlePartCount());
        setNullableString(stmt, ++idx, row.bundlePartId());
        setNullableInt(stmt, ++idx, row.bundleAttempt());
    }

    /**
     * Null timestamps map to null instants. Numeric columns go through the nullable getters, so
     * SQL NULL stays null instead of becoming 0. Relays come back as a list, which is empty when
     * the column is NULL.
     */
    private ReceivedTokenDm mapRow(ResultSet rs) throws SQLException {
        Timestamp receivedAt = rs.getTimestamp("received_at");
        Timestamp claimedAt = rs.getTimestamp("claimed_at");
        Timestamp expiresAt = rs.getTimestamp("expires_at");
        return ReceivedTokenDm.builder()
            .eventId(rs.getString("event_id"))
            .senderPubkey(rs.getString("sender_pubkey"))
            .amount(getNullableLong(rs, "amount"))
            .unit(rs.getString("unit"))
            .voucherId(rs.getString("voucher_id"))
            .faceValue(getNullableLong(rs, "face_value"))
            .faceUnit(rs.getString("face_unit"))
            .faceDecimals(getNullableInt(rs, "face_decimals"))
            .tokenAmount(getNullableLong(rs, "token_amount"))
            .backingStrategy(rs.getString("backing_strategy"))
            .issuerId(rs.getString("issuer_id"))
            .recipientPubkey(rs.getString("recipient_pubkey"))
            .token(null)
            .memo(rs.getString("memo"))
            .receivedAt(receivedAt != null ? receivedAt.toInstant() : null)
            .status(rs.getString("status"))
            .claimedAt(claimedAt != null ? claimedAt.toInstant() : null)
            .expiresAt(expiresAt != null ? expiresAt.toInstant() : null)
            .relays(deserializeRelays(rs.getString("relays_json")))
            .requestId(rs.getString("request_id"))
            .bundleId(rs.getString("bundle_id"))
            .bundleTotal(getNullableLong(rs, "bundle_total"))
            .bundlePartIndex(getNullableInt(rs, "bundle_part_index"))
            .bundlePartCount(getNullableInt(rs, "bundle_part_count"))
            .bundlePartId(rs.getString("bundle_part_id"))
            .bundleAttempt(getNullableInt(rs, "bundle_attempt"))
            .build();
    }

    private String serializeRelays(List<String> relays) {
        // A null or empty list is stored as NULL and so reads back as an empty list. If
        // serialization throws, the failure is logged and NULL is stored, so the write still
        // succeeds without relays.
        if (relays == null || relays.isEmpty()) return null;
        try {
            return objectMapper.writeValueAsString(relays);
        } catch (Exception e) {
            LOGGER.warn("received_token_dm relays_serialize_failed error={}", e.getMessage());
            return null;
        }
    }

    private List<String> deserializeRelays(String json) {
        // Missing, blank and unparseable JSON all yield an empty immutable list, so callers never
        // get null relays; a parse failure is only logged.
        if (json == null || json.isBlank()) return List.of();
        try {
            return objectMapper.readValue(json, RELAYS_TYPE);
        } catch (Exception e) {
            LOGGER.warn("received_token_dm relays_deserialize_failed error={}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Each nullable setter writes SQL NULL with a matching JDBC type when the value is null, and
     * uses the typed setter otherwise.
     */
    private static void setNullableString(PreparedStatement stmt, int idx, String value) throws SQLException {
        if (value == null) stmt.setNull(idx, Types.VARCHAR);
        else stmt.setString(idx, value);
    }

    private static void setNullableLong(PreparedStatement stmt, int idx, Long value) throws SQLException {
        if (value == null) stmt.setNull(idx, Types.BIGINT);
        else stmt.setLong(idx, value);
    }

    private static void setNullableInt(PreparedStatement stmt, int idx, Integer value) throws SQLException {
        if (value == null) stmt.setNull(idx, Types.INTEGER);
        else stmt.setInt(idx, value);
    }

    private static void setNullableTimestamp(PreparedStatement stmt, int idx, Instant value) throws SQLException {
        if (value == null) stmt.setNull(idx, Types.TIMESTAMP);
        else stmt.setTimestamp(idx, Timestamp.from(value));
    }

    private static Long getNullableLong(ResultSet rs, String column) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is checked after the read. A NULL face_value
        // comes back as null, while a stored 0 comes back as 0.
        long v = rs.getLong(column);
        return rs.wasNull() ? null : v;
    }

    private static Integer getNullableInt(ResultSet rs, String column) throws SQLException {
        int v = rs.getInt(column);
        return rs.wasNull() ? null : v;
    }
}
