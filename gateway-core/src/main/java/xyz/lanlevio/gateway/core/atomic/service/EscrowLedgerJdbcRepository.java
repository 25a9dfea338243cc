package xyz.lanlevio.gateway.core.atomic.service;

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
 * JDBC repository for persisting escrow operations to the Lightning ledger.
 *
 * <p>Tracks HOLD invoice escrow transactions:
 * <ul>
 *   <li>Creating escrows when HOLD invoices are created</li>
 *   <li>Updating escrow status when HOLD invoices are paid</li>
 *   <li>Settling escrows when tokens are delivered</li>
 *   <li>Cancelling escrows when payments fail</li>
 * </ul>
 */
@Repository("jdbcEscrowLedgerRepository")
public class EscrowLedgerJdbcRepository {

    private static final Logger log = LoggerFactory.getLogger(EscrowLedgerJdbcRepository.class);

    private final DataSource dataSource;

    public EscrowLedgerJdbcRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Saves a new escrow entry.
     *
     * @param entry the escrow entry to save
     * @return saved entry with generated ID
     */
    public EscrowEntry save(EscrowEntry entry) {
        // Only the generated id is read back. The returned entry is the input plus that id, so
        // anything the database changes or defaults on insert is not reflected. RETURNING is why
        // executeQuery is used rather than executeUpdate.
        final String sql = """
            INSERT INTO escrow_ledger (
                escrow_id, purchase_id, amount_sat, fee_sats,
                source_type, source_payment_hash, source_invoice,
                dest_payment_hash, dest_preimage,
                status, created_at, held_at, released_at, refunded_at, expires_at,
                idempotency_key, updated_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            RETURNING id
            """;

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
            // A null status is stored as PENDING. The builder already defaults to PENDING, so this
            // only matters for entries built with an explicit null status.
            stmt.setString(10, entry.status() != null ? entry.status().name() : "PENDING");
            stmt.setTimestamp(11, toTimestamp(entry.createdAt()));
            stmt.setTimestamp(12, toTimestamp(entry.heldAt()));
            stmt.setTimestamp(13, toTimestamp(entry.releasedAt()));
            stmt.setTimestamp(14, toTimestamp(entry.refundedAt()));
            stmt.setTimestamp(15, toTimestamp(entry.expiresAt()));
            stmt.setString(16, entry.idempotencyKey());
            // updated_at is always the write time, independent of the entry's own timestamps.
            stmt.setTimestamp(17, Timestamp.from(Instant.now()));

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    long id = rs.getLong("id");
                    log.info("escrow_ledger_saved escrow_id={} id={}", entry.escrowId(), id);
                    return entry.toBuilder().id(id).build();
                }
            }

            // Reached only if the insert produced no row; a failed insert raises SQLException
            // instead.
            throw new RuntimeException("INSERT RETURNING did not return an id");

        } catch (SQLException e) {
            log.error("escrow_ledger_save_failed escrow_id={} error={}",
                entry.escrowId(), e.getMessage(), e);
            // Every SQLException is rethrown unchecked with its cause kept, so callers never
            // handle a checked exception.
            throw new RuntimeException("Failed to save escrow entry", e);
        }
    }

    /**
     * Finds an escrow by its escrow ID.
     *
     * @param escrowId the escrow identifier
     * @return escrow entry if found
     */
    public Optional<EscrowEntry> findByEscrowId(String escrowId) {
        final String sql = "SELECT * FROM escrow_ledger WHERE escrow_id = ?";

        return querySingle(sql, escrowId);
    }

    /**
     * Finds an escrow by its associated purchase ID.
     *
     * @param purchaseId the purchase identifier
     * @return escrow entry if found
     */
    public Optional<EscrowEntry> findByPurchaseId(String purchaseId) {
        // If several rows share a purchase id, querySingle returns whichever row the database
        // yields first, since there is no ordering.
        final String sql = "SELECT * FROM escrow_ledger WHERE purchase_id = ?";

        return querySingle(sql, purchaseId);
    }

    /**
     * Updates escrow status to HELD.
     *
     * @param escrowId the escrow identifier
     * @return updated escrow entry, or empty if not found
     */
    public Optional<EscrowEntry> markHeld(String escrowId) {
        // Only PENDING moves to HELD. A repeated call, or one on an expired or refunded escrow,
        // updates nothing and returns empty, so empty means not found or not PENDING.
        final String sql = """
            UPDATE escrow_ledger
            SET status = 'HELD', held_at = ?, updated_at = ?
            WHERE escrow_id = ? AND status = 'PENDING'
            RETURNING *
            """;

        // One instant stamps both held_at and updated_at.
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
            }

            return Optional.empty();

        } catch (SQLException e) {
            log.error("escrow_ledger_mark_held_failed escrow_id={} error={}",
                escrowId, e.getMessage(), e);
            throw new RuntimeException("Failed to mark escrow held", e);
        }
    }

    /**
     * Updates escrow status to RELEASED (settled).
     *
     * @param escrowId the escrow identifier
     * @return updated escrow entry, or empty if not found
     */
    public Optional<EscrowEntry> markReleased(String escrowId) {
        // Moves HELD straight to RELEASED without the RELEASING claim. A row already claimed by
        // claimForRelease does not match here and returns empty.
        final String sql = """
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
            }

            return Optional.empty();

        } catch (SQLException e) {
            log.error("escrow_ledger_mark_released_failed escrow_id={} error={}",
                escrowId, e.getMessage(), e);
            throw new RuntimeException("Failed to mark escrow released", e);
        }
    }

    /**
     * Atomically claims a {@code HELD} escrow for release, moving it to {@code RELEASING}.
     *
     * <p>The {@code WHERE status = 'HELD'} predicate is the single compare-and-set
     * gate: exactly one concurrent caller transitions the row and receives
     * {@code Optional.of}; every concurrent loser sees zero updated rows and
     * receives {@code Optional.empty}. Two releases can never both succeed, and a
     * release cannot succeed on an escrow already claimed for refund.
     *
     * <p>{@code RELEASING} is a transient in-flight state. The caller must resolve it
     * promptly: {@link #markReleasedFromReleasing(String)} once the asset is
     * delivered and the preimage collected, or {@link #revertReleaseClaim(String)}
     * if any release step fails before the preimage exists. Without one of those
     * two calls the escrow stays {@code RELEASING} and is not found by
     * {@code HELD}-scoped queries such as {@link #findStuckHeld(Instant)}.
     *
     * @param escrowId the escrow identifier
     * @return the claimed entry, or empty if the escrow is unknown or not
     *         {@code HELD} (already claimed, released, refunded, or expired)
     */
    public Optional<EscrowEntry> claimForRelease(String escrowId) {
        // released_at stays unset here; it is stamped only when the claim is finalized.
        final String sql = """
            UPDATE escrow_ledger
            SET status = 'RELEASING', updated_at = ?
            WHERE escrow_id = ? AND status = 'HELD'
            RETURNING *
            """;

        Instant now = Instant.now();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setTimestamp(1, Timestamp.from(now));
            stmt.setString(2, escrowId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    EscrowEntry entry = mapRow(rs);
                    log.info("escrow_ledger_claimed_for_release escrow_id={}", escrowId);
                    return Optional.of(entry);
                }
            }

            return Optional.empty();

        } catch (SQLException e) {
            log.error("escrow_ledger_claim_for_release_failed escrow_id={} error={}",
                escrowId, e.getMessage(), e);
            throw new RuntimeException("Failed to claim escrow for release", e);
        }
    }

    /**
     * Finalizes a claimed release: {@code RELEASING → RELEASED}. Called only after
     * the asset push succeeded and the preimage was collected.
     *
     * <p>Guarded on {@code status = 'RELEASING'}: if the row has already left that
     * state the method returns empty rather than stamping it falsely, making the
     * terminal transition explicit and idempotent-safe.
     *
     * @param escrowId the escrow identifier
     * @return the settled entry, or empty if the escrow was not {@code RELEASING}
     */
    public Optional<EscrowEntry> markReleasedFromReleasing(String escrowId) {
        final String sql = """
            UPDATE escrow_ledger
            SET status = 'RELEASED', released_at = ?, updated_at = ?
            WHERE escrow_id = ? AND status = 'RELEASING'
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
            }

            return Optional.empty();

        } catch (SQLException e) {
            log.error("escrow_ledger_mark_released_failed escrow_id={} error={}",
                escrowId, e.getMessage(), e);
            throw new RuntimeException("Failed to mark escrow released", e);
        }
    }

    /**
     * Returns a claimed escrow to {@code HELD} after the asset push failed before
     * any preimage existed. This makes the escrow eligible again for
     * {@link #markReleased(String)} and {@link #findStuckHeld(Instant)} — the
     * fail-safe direction: a release that could not complete must not
     * strand the held funds.
     *
     * <p>Guarded on {@code status = 'RELEASING'} so it cannot resurrect an escrow
     * that a concurrent finalization has already settled.
     *
     * @param escrowId the escrow identifier
     * @return the reverted entry, or empty if the escrow was not {@code RELEASING}
     */
    public Optional<EscrowEntry> revertReleaseClaim(String escrowId) {
        // Only updated_at changes. held_at keeps its first value, so findStuckHeld still measures
        // from the original hold, not from the revert.
        final String sql = """
            UPDATE escrow_ledger
            SET status = 'HELD', updated_at = ?
            WHERE escrow_id = ? AND status = 'RELEASING'
            RETURNING *
            """;

        Instant now = Instant.now();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setTimestamp(1, Timestamp.from(now));
            stmt.setString(2, escrowId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    EscrowEntry entry = mapRow(rs);
                    log.warn("escrow_ledger_release_claim_reverted escrow_id={}", escrowId);
                    return Optional.of(entry);
                }
            }

            return Optional.empty();

        } catch (SQLException e) {
            log.error("escrow_ledger_revert_release_claim_failed escrow_id={} error={}",
                escrowId, e.getMessage(), e);
            throw new RuntimeException("Failed to revert escrow release claim", e);
        }
    }

    /**
     * Updates escrow status to REFUNDED (cancelled).
     *
     * @param escrowId the escrow identifier
     * @return updated escrow entry, or empty if not found or not in PENDING/HELD status
     */
    public Optional<EscrowEntry> markRefunded(String escrowId) {
        // Unlike claimForRefund, this goes straight to REFUNDED from PENDING or HELD. A row in
        // REFUNDING or RELEASING does not match.
        return updateStatus(escrowId,
            "SET status = 'REFUNDED', refunded_at = ?, updated_at = ? WHERE escrow_id = ? AND status IN ('PENDING', 'HELD')",
            true, "escrow_ledger_marked_refunded");
    }

    /**
     * Finds expired PENDING escrows that should be marked as EXPIRED.
     *
     * @return list of expired pending escrows
     */
    public List<EscrowEntry> findExpiredPending() {
        // The comparison is strict, so a row is not expired at the exact expires_at instant. Rows
        // with a null expires_at never match, because a comparison with NULL is never true in SQL.
        final String sql = "SELECT * FROM escrow_ledger WHERE status = 'PENDING' AND expires_at < ?";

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
     * Finds HELD escrows that have been held for too long (stuck).
     *
     * @param olderThan instant before which HELD escrows are considered stuck
     * @return list of stuck held escrows
     */
    public List<EscrowEntry> findStuckHeld(Instant olderThan) {
        // held_at must be strictly before olderThan, and rows with a null held_at are skipped.
        // RELEASING and REFUNDING rows are excluded until they are finalized or reverted.
        final String sql = "SELECT * FROM escrow_ledger WHERE status = 'HELD' AND held_at < ?";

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

    // ========== Atomic Claim Operations ==========

    /**
     * Atomically claims an escrow for refund, preventing TOCTOU race conditions.
     *
     * <p>Uses compare-and-set on the ledger status column: a PENDING or HELD escrow
     * is atomically transitioned to REFUNDING. The transient REFUNDING status lets a
     * failed Lightning refund be reverted to HELD for the next attempt without ever
     * opening a double-refund window — only one caller can move the row out of
     * PENDING/HELD, so exactly one concurrent refund proceeds to pay the payer.
     *
     * @param escrowId the escrow identifier
     * @return the claimed entry, or empty if not found or not in PENDING/HELD status
     */
    public Optional<EscrowEntry> claimForRefund(String escrowId) {
        // Passes false because this SQL has a single timestamp placeholder (updated_at) before the
        // escrow id.
        return updateStatus(escrowId,
            "SET status = 'REFUNDING', updated_at = ? WHERE escrow_id = ? AND status IN ('PENDING', 'HELD')",
            false, "escrow_ledger_claimed_for_refund");
    }

    /**
     * Finalizes a claimed refund: {@code REFUNDING → REFUNDED}. Called only after the
     * Lightning refund succeeded.
     *
     * <p>Guarded on {@code status = 'REFUNDING'}: if the row has already left that
     * state the method returns empty rather than stamping it falsely.
     *
     * @param escrowId the escrow identifier
     * @return the settled entry, or empty if the escrow was not {@code REFUNDING}
     */
    public Optional<EscrowEntry> markRefundedFromRefunding(String escrowId) {
        // Passes true because refunded_at and updated_at both take the same instant.
        return updateStatus(escrowId,
            "SET status = 'REFUNDED', refunded_at = ?, updated_at = ? WHERE escrow_id = ? AND status = 'REFUNDING'",
            true, "escrow_ledger_marked_refunded");
    }

    /**
     * Returns a claimed refund to {@code HELD}, or to {@code PENDING} if it was never held,
     * after the Lightning refund failed. This
     * makes the escrow eligible again for {@link #findStuckHeld(Instant)}, so the
     * payer's locked funds are not stranded behind a single failed payment attempt.
     * It is also the fail-safe direction: a failed refund must not lock funds anywhere.
     *
     * <p>Guarded on {@code status = 'REFUNDING'} so it cannot resurrect an escrow that a
     * concurrent finalization has already settled.
     *
     * @param escrowId the escrow identifier
     * @return the reverted entry, or empty if the escrow was not {@code REFUNDING}
     */
    public Optional<EscrowEntry> revertRefundClaim(String escrowId) {
        return updateStatus(escrowId,
            "SET status = CASE WHEN held_at IS NULL THEN 'PENDING' ELSE 'HELD' END, updated_at = ? WHERE escrow_id = ? AND status = 'REFUNDING'",
            false, "escrow_ledger_refund_claim_reverted");
    }

    /**
     * Expires pending escrows that are past their expiration date.
     *
     * @return number of escrows expired
     */
    public int expirePendingEscrows() {
        // Uses the same predicate as findExpiredPending, but it re-checks status at write time. A
        // row that became HELD after that read is therefore not expired. Only the count is
        // returned, not which escrows changed.
        final String sql = """
            UPDATE escrow_ledger
            SET status = 'EXPIRED', updated_at = ?
            WHERE status = 'PENDING' AND expires_at < ?
            """;

        Instant now = Instant.now();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setTimestamp(1, Timestamp.from(now));
            // One instant is both the new updated_at and the expiry cutoff.
            stmt.setTimestamp(2, Timestamp.from(now));

            int updated = stmt.executeUpdate();
            if (updated > 0) {
                log.info("escrow_ledger_expired_pending count={}", updated);
            }
            return updated;

        } catch (SQLException e) {
            log.error("escrow_ledger_expire_pending_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to expire pending escrows", e);
        }
    }

    // ========== Helper Methods ==========

    /**
     * Runs a status transition built from {@code setWhere} and returns the updated row.
     * The current time fills the first one or two parameters; the escrow id fills the last.
     */
    private Optional<EscrowEntry> updateStatus(String escrowId, String setWhere, boolean twoTimestamps, String logEvent) {
        // setWhere is concatenated into the SQL text, so it must be a fixed string from this
        // class. Values reach the statement only through placeholders.
        final String sql = "UPDATE escrow_ledger " + setWhere + " RETURNING *";

        Instant now = Instant.now();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Placeholders are bound by position: one or two timestamps first, then the escrow id.
            // twoTimestamps must match the number of timestamp placeholders in setWhere, or the id
            // lands in the wrong slot.
            int i = 1;
            stmt.setTimestamp(i++, Timestamp.from(now));
            if (twoTimestamps) {
                stmt.setTimestamp(i++, Timestamp.from(now));
            }
            stmt.setString(i, escrowId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    EscrowEntry entry = mapRow(rs);
                    log.info("{} escrow_id={}", logEvent, escrowId);
                    return Optional.of(entry);
                }
            }

            return Optional.empty();

        } catch (SQLException e) {
            // The failure event is the success event name with "_failed" appended, for example
            // escrow_ledger_marked_refunded_failed.
            log.error("{}_failed escrow_id={} error={}",
                logEvent, escrowId, e.getMessage(), e);
            throw new RuntimeException("Escrow ledger update failed: " + logEvent, e);
        }
    }

    /**
     * Binds one string parameter and maps only the first row, ignoring any others.
     */
    private Optional<EscrowEntry> querySingle(String sql, String param) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, param);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
            }

            return Optional.empty();

        } catch (SQLException e) {
            // The bound value is logged along with the SQL text.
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

    private EscrowEntry mapRow(ResultSet rs) throws SQLException {
        // Per JDBC, getLong yields 0 for a NULL id. A NULL created_at is replaced with the current
        // time by build().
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
        // Null or blank columns map to null. Any other text must match a constant name exactly, or
        // Enum.valueOf throws IllegalArgumentException. That exception is not caught here, so a
        // stored value unknown to the enum fails the whole read.
        if (value == null || value.isBlank()) return null;
        return Enum.valueOf(enumType, value);
    }

    /**
     * Null in, null out, so unset timestamps are written as SQL NULL.
     */
    private static Timestamp toTimestamp(Instant instant) {
        return instant != null ? Timestamp.from(instant) : null;
    }

    private static Instant toInstant(Timestamp timestamp) {
        return timestamp != null ? timestamp.toInstant() : null;
    }
}
