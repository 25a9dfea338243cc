package xyz.lanlevio.gateway.atomic.rest.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * JDBC repository for escrow_ledger table.
 *
 * <p>This repository provides operations for managing escrow entries.
 * Escrow entries move through the states PENDING -> HELD -> RELEASED,
 * PENDING or HELD -> REFUNDED, and PENDING -> EXPIRED. A release or refund
 * passes through RELEASING or REFUNDING while its payment is in flight.
 *
 * @see EscrowEntry
 */
@Repository("jdbcEscrowLedgerRepository")
public class EscrowLedgerJdbcRepository {

    private static final Logger log = LoggerFactory.getLogger(EscrowLedgerJdbcRepository.class);

    private final DataSource dataSource;

    /**
     * Constructs a new EscrowLedgerJdbcRepository with the given DataSource.
     *
     * @param dataSource the DataSource for database connections
     */
    public EscrowLedgerJdbcRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Saves (inserts) a new escrow entry.
     *
     * @param entry the escrow entry to save
     * @return the saved entry with the generated ID set
     * @throws RuntimeException if the database operation fails
     */
    public EscrowEntry save(EscrowEntry entry) {
        // RETURNING makes the INSERT produce a result set, which is why executeQuery is used
        // rather than executeUpdate.
        String sql = """
            INSERT INTO escrow_ledger (
                escrow_id, purchase_id, amount_sat, fee_sats,
                source_type, source_payment_hash, source_invoice,
                dest_payment_hash, dest_preimage,
                status, created_at, held_at, released_at, refunded_at, expires_at,
                idempotency_key, updated_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            RETURNING id
            """;

        // Each method opens and closes its own connection. Nothing in this class groups several
        // calls into one transaction.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, entry.escrowId());
            stmt.setString(2, entry.purchaseId());
            stmt.setLong(3, entry.amountSats());
            stmt.setLong(4, entry.feeSats());
            stmt.setString(5, entry.sourceType() != null ? entry.sourceType().name() : null);
            stmt.setString(6, entry.sourcePaymentHash());
            stmt.setString(7, entry.sourceInvoice());
            stmt.setString(8, entry.destPaymentHash());
            stmt.setString(9, entry.destPreimage());
            // A null status is stored as PENDING, so new entries enter the state machine at its
            // start.
            stmt.setString(10, entry.status() != null ? entry.status().name() : "PENDING");
            stmt.setTimestamp(11, toTimestamp(entry.createdAt()));
            stmt.setTimestamp(12, toTimestamp(entry.heldAt()));
            stmt.setTimestamp(13, toTimestamp(entry.releasedAt()));
            stmt.setTimestamp(14, toTimestamp(entry.refundedAt()));
            stmt.setTimestamp(15, toTimestamp(entry.expiresAt()));
            stmt.setString(16, entry.idempotencyKey());
            // updated_at is always set to the insert time and is never read back by mapRow.
            stmt.setTimestamp(17, Timestamp.from(Instant.now()));

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    long id = rs.getLong("id");
                    log.info("escrow_ledger_saved escrow_id={} id={}", entry.escrowId(), id);
                    // The returned entry is the caller's input plus the new id. It is not reread,
                    // so any value the database fills in itself is not reflected.
                    return entry.toBuilder().id(id).build();
                }
                // This is reached only if the statement succeeded yet produced no row.
                throw new RuntimeException("INSERT RETURNING did not return an id");
            }

        } catch (SQLException e) {
            log.error("escrow_ledger_save_failed escrow_id={} error={}",
                    entry.escrowId(), e.getMessage(), e);
            // Every SQLException is rethrown unchecked, so a constraint violation and a lost
            // connection look the same to callers except through the cause.
            throw new RuntimeException("Failed to save escrow entry", e);
        }
    }

    /**
     * Finds an escrow entry by escrow ID.
     *
     * @param escrowId the escrow identifier
     * @return the escrow entry if found, empty otherwise
     */
    public Optional<EscrowEntry> findByEscrowId(String escrowId) {
        String sql = "SELECT * FROM escrow_ledger WHERE escrow_id = ?";
        return querySingle(sql, escrowId);
    }

    /**
     * Finds an escrow entry by purchase ID.
     *
     * <p>If several entries share the purchase ID, the first row returned
     * by the database is used.
     *
     * @param purchaseId the purchase identifier
     * @return an escrow entry for this purchase, if any
     */
    public Optional<EscrowEntry> findByPurchaseId(String purchaseId) {
        String sql = "SELECT * FROM escrow_ledger WHERE purchase_id = ?";
        return querySingle(sql, purchaseId);
    }

    /**
     * Marks an escrow entry as HELD.
     *
     * @param escrowId the escrow identifier
     * @return the updated escrow entry if found and was PENDING, empty otherwise
     */
    public Optional<EscrowEntry> markHeld(String escrowId) {
        // The status check in the WHERE clause makes the move atomic. If two callers race, only
        // the one whose UPDATE matches the PENDING row gets it back. An empty result means either
        // no such escrow or a status other than PENDING, and the two cases cannot be told apart
        // here.
        String sql = """
            UPDATE escrow_ledger
            SET status = 'HELD', held_at = ?, updated_at = ?
            WHERE escrow_id = ? AND status = 'PENDING'
            RETURNING *
            """;

        // A single instant keeps held_at and updated_at identical for the transition.
        Instant now = Instant.now();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(now));
            stmt.setTimestamp(2, Timestamp.from(now));
            stmt.setString(3, escrowId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    EscrowEntry entry = mapRow(rs);
                    log.info("escrow_ledger_marked_held escrow_id={}", escrowId);
                    return Optional.of(entry);
                }
                return Optional.empty();
            }

        } catch (SQLException e) {
            log.error("escrow_ledger_mark_held_failed escrow_id={} error={}",
                    escrowId, e.getMessage(), e);
            throw new RuntimeException("Failed to mark escrow held", e);
        }
    }

    /**
     * Marks an escrow entry as RELEASED.
     *
     * @param escrowId the escrow identifier
     * @return the updated escrow entry if found and was HELD, empty otherwise
     */
    public Optional<EscrowEntry> markReleased(String escrowId) {
        // Only HELD rows match, so a PENDING entry can never jump straight to RELEASED. Calling
        // this again after success returns empty instead of overwriting released_at.
        String sql = """
            UPDATE escrow_ledger
            SET status = 'RELEASED', released_at = ?, updated_at = ?
            WHERE escrow_id = ? AND status = 'HELD'
            RETURNING *
            """;

        Instant now = Instant.now();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(now));
            stmt.setTimestamp(2, Timestamp.from(now));
            stmt.setString(3, escrowId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    EscrowEntry entry = mapRow(rs);
                    log.info("escrow_ledger_marked_released escrow_id={}", escrowId);
                    return Optional.of(entry);
                }
                return Optional.empty();
            }

        } catch (SQLException e) {
            log.error("escrow_ledger_mark_released_failed escrow_id={} error={}",
                    escrowId, e.getMessage(), e);
            throw new RuntimeException("Failed to mark escrow released", e);
        }
    }

    /**
     * Marks an escrow entry as REFUNDED.
     *
     * <p>Applies to entries that are PENDING or HELD.
     *
     * @param escrowId the escrow identifier
     * @return the updated escrow entry if found, empty otherwise
     */
    public Optional<EscrowEntry> markRefunded(String escrowId) {
        // An already REFUNDED, RELEASED or EXPIRED row does not match, so a repeated refund
        // returns empty and leaves refunded_at as first written.
        String sql = """
            UPDATE escrow_ledger
            SET status = 'REFUNDED', refunded_at = ?, updated_at = ?
            WHERE escrow_id = ? AND status IN ('PENDING', 'HELD')
            RETURNING *
            """;

        Instant now = Instant.now();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(now));
            stmt.setTimestamp(2, Timestamp.from(now));
            stmt.setString(3, escrowId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    EscrowEntry entry = mapRow(rs);
                    log.info("escrow_ledger_marked_refunded escrow_id={}", escrowId);
                    return Optional.of(entry);
                }
                return Optional.empty();
            }

        } catch (SQLException e) {
            log.error("escrow_ledger_mark_refunded_failed escrow_id={} error={}",
                    escrowId, e.getMessage(), e);
            throw new RuntimeException("Failed to mark escrow refunded", e);
        }
    }

    /**
     * Moves an escrow entry from one status to another if it is still in the first.
     *
     * <p>A release or refund claims a HELD entry with it (RELEASING or REFUNDING) before paying,
     * so of two concurrent calls only one gets the row and pays; the claim then moves on to
     * RELEASED or REFUNDED, stamping released_at or refunded_at, or back to HELD when the payment
     * failed.
     *
     * @param escrowId the escrow identifier
     * @param from the status the entry must be in
     * @param to the new status
     * @return the updated escrow entry if found and in {@code from}, empty otherwise
     */
    public Optional<EscrowEntry> moveStatus(String escrowId, EscrowEntry.EscrowStatus from,
                                            EscrowEntry.EscrowStatus to) {
        String sql = """
            UPDATE escrow_ledger
            SET status = ?, released_at = COALESCE(?, released_at),
                refunded_at = COALESCE(?, refunded_at), updated_at = ?
            WHERE escrow_id = ? AND status = ?
            RETURNING *
            """;

        Instant now = Instant.now();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, to.name());
            stmt.setTimestamp(2, to == EscrowEntry.EscrowStatus.RELEASED ? Timestamp.from(now) : null);
            stmt.setTimestamp(3, to == EscrowEntry.EscrowStatus.REFUNDED ? Timestamp.from(now) : null);
            stmt.setTimestamp(4, Timestamp.from(now));
            stmt.setString(5, escrowId);
            stmt.setString(6, from.name());

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    EscrowEntry entry = mapRow(rs);
                    log.info("escrow_ledger_moved escrow_id={} from={} to={}", escrowId, from, to);
                    return Optional.of(entry);
                }
                return Optional.empty();
            }

        } catch (SQLException e) {
            log.error("escrow_ledger_move_failed escrow_id={} from={} to={} error={}",
                    escrowId, from, to, e.getMessage(), e);
            throw new RuntimeException("Failed to move escrow status", e);
        }
    }

    /**
     * Finds all PENDING escrow entries that have expired.
     *
     * @return list of expired pending escrow entries
     */
    public List<EscrowEntry> findExpiredPending() {
        // The comparison is strict and uses its own clock reading. A row whose expires_at equals
        // now is not returned, and a row with NULL expires_at never matches.
        String sql = "SELECT * FROM escrow_ledger WHERE status = 'PENDING' AND expires_at < ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(Instant.now()));

            try (ResultSet rs = stmt.executeQuery()) {
                return mapRows(rs);
            }

        } catch (SQLException e) {
            log.error("escrow_ledger_find_expired_pending_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to find expired pending escrows", e);
        }
    }

    /**
     * Finds all HELD entries that were held before the given instant.
     *
     * @param olderThan the instant before which payments are considered stuck
     * @return list of stuck held escrow entries
     */
    public List<EscrowEntry> findStuckHeld(Instant olderThan) {
        // The cutoff is exclusive: an entry held exactly at olderThan is not returned.
        String sql = "SELECT * FROM escrow_ledger WHERE status = 'HELD' AND held_at < ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(olderThan));

            try (ResultSet rs = stmt.executeQuery()) {
                return mapRows(rs);
            }

        } catch (SQLException e) {
            log.error("escrow_ledger_find_stuck_held_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to find stuck held escrows", e);
        }
    }

    /**
     * Marks all expired PENDING entries as EXPIRED.
     *
     * <p>This is a bulk update operation.
     *
     * @return the number of entries updated
     */
    public int expirePendingEscrows() {
        // Only PENDING rows expire. HELD rows stay HELD however old they are, and findStuckHeld is
        // the way to list them.
        String sql = """
            UPDATE escrow_ledger
            SET status = 'EXPIRED', updated_at = ?
            WHERE status = 'PENDING' AND expires_at < ?
            """;

        // One instant serves as both the cutoff and updated_at. It is read separately from
        // findExpiredPending, so the rows one method lists may differ from the rows the other
        // updates.
        Instant now = Instant.now();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(now));
            stmt.setTimestamp(2, Timestamp.from(now));

            int updated = stmt.executeUpdate();
            // A run that expires nothing logs nothing.
            if (updated > 0) {
                log.info("escrow_ledger_expired_pending count={}", updated);
            }
            return updated;

        } catch (SQLException e) {
            log.error("escrow_ledger_expire_pending_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to expire pending escrows", e);
        }
    }

    /**
     * Only the first row is mapped. The queries have no ORDER BY, so when several rows match,
     * which one is returned is up to the database.
     */
    private Optional<EscrowEntry> querySingle(String sql, String param) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, param);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
                return Optional.empty();
            }

        } catch (SQLException e) {
            // The bound parameter is written to the error log along with the SQL text.
            log.error("escrow_ledger_query_failed sql={} param={} error={}",
                    sql, param, e.getMessage(), e);
            throw new RuntimeException("Failed to query escrow ledger", e);
        }
    }

    private List<EscrowEntry> mapRows(ResultSet rs) throws SQLException {
        List<EscrowEntry> results = new ArrayList<>();
        while (rs.next()) {
            results.add(mapRow(rs));
        }
        return results;
    }

    /**
     * getLong yields 0 for a NULL amount or fee, so a missing value cannot be told apart from
     * zero.
     */
    private EscrowEntry mapRow(ResultSet rs) throws SQLException {
        return EscrowEntry.builder()
                .id(rs.getLong("id"))
                .escrowId(rs.getString("escrow_id"))
                .purchaseId(rs.getString("purchase_id"))
                .amountSats(rs.getLong("amount_sat"))
                .feeSats(rs.getLong("fee_sats"))
                .sourceType(parseEnum(rs.getString("source_type"), EscrowEntry.EscrowSourceType.class))
                .sourcePaymentHash(rs.getString("source_payment_hash"))
                .sourceInvoice(rs.getString("source_invoice"))
                .destPaymentHash(rs.getString("dest_payment_hash"))
                .destPreimage(rs.getString("dest_preimage"))
                .status(parseEnum(rs.getString("status"), EscrowEntry.EscrowStatus.class))
                .createdAt(toInstant(rs.getTimestamp("created_at")))
                .heldAt(toInstant(rs.getTimestamp("held_at")))
                .releasedAt(toInstant(rs.getTimestamp("released_at")))
                .refundedAt(toInstant(rs.getTimestamp("refunded_at")))
                .expiresAt(toInstant(rs.getTimestamp("expires_at")))
                .idempotencyKey(rs.getString("idempotency_key"))
                .build();
    }

    private static <E extends Enum<E>> E parseEnum(String value, Class<E> enumType) {
        // NULL and blank strings both map to null.
        if (value == null || value.isBlank()) {
            return null;
        }
        // Enum.valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
        // That exception is not a SQLException, so it escapes the catch blocks unwrapped.
        return Enum.valueOf(enumType, value);
    }

    private static Timestamp toTimestamp(Instant instant) {
        return instant != null ? Timestamp.from(instant) : null;
    }

    private static Instant toInstant(Timestamp timestamp) {
        return timestamp != null ? timestamp.toInstant() : null;
    }
}
