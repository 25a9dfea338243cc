package xyz.lanlevio.gateway.customer.persistence;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Locale;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Atomic per-(issuer, day, unit) cumulative-issuance budget ledger.
 * {@link #reserve} performs the check-and-update as a single upsert guarded
 * by the ceiling; concurrent reserves cannot over-issue. Rows are created on
 * first issuance; the row for a new day starts empty, so day rollover is implicit.
 */
@Repository
public class IssuanceBudgetRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(IssuanceBudgetRepository.class);

    private final DataSource dataSource;

    public IssuanceBudgetRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Reserve {@code amountMinor} of issuance capacity for {@code (issuerId, day, unit)}
     * if doing so keeps the cumulative total at or below {@code ceilingMinor}.
     *
     * @return {@code true} if reserved (the ledger row now includes the amount);
     *         {@code false} if the ceiling would be exceeded (nothing written)
     */
    public boolean reserve(String issuerId, LocalDate day, String unit, long amountMinor, long ceilingMinor) {
        // Zero is accepted: it inserts a zero row or leaves the total unchanged, and returns true
        // while the existing total is within the ceiling.
        if (amountMinor < 0) {
            throw new IllegalArgumentException("amount must be non-negative");
        }
        // A single request can't exceed the ceiling; also covers the case where
        // a brand-new row with amount > ceiling would bypass the ON CONFLICT predicate.
        if (amountMinor > ceilingMinor) {
            return false;
        }
        // UPSERT guarded by ceiling. Two cases:
        //   1. (issuer, day, unit) has no row → INSERT issued_minor=amount; succeeds
        //      iff amount <= ceiling (already checked above).
        //   2. Row exists → ON CONFLICT predicate `existing + amount <= ceiling` decides.
        //      EXCLUDED.issued_minor refers to the value proposed in this statement.
        String sql = """
                INSERT INTO issuance_budget (issuer_id, budget_day, face_unit, issued_minor, updated_at)
                VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)
                ON CONFLICT (issuer_id, budget_day, face_unit) DO UPDATE
                   SET issued_minor = issuance_budget.issued_minor + EXCLUDED.issued_minor,
                       updated_at = CURRENT_TIMESTAMP
                 WHERE issuance_budget.issued_minor + EXCLUDED.issued_minor <= ?
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // reserve and release normalise the issuer and unit the same way so that both address
            // the same row, e.g. " sat " and "SAT" share a budget. A null unit maps to an empty
            // string.
            stmt.setString(1, issuerId.toLowerCase(Locale.ROOT));
            // The caller chooses the day, so the day boundary follows whatever clock and zone the
            // caller used.
            stmt.setDate(2, Date.valueOf(day));
            stmt.setString(3, normalise(unit));
            stmt.setLong(4, amountMinor);
            stmt.setLong(5, ceilingMinor);
            // The update count is 1 for an insert or a guarded update, and 0 when the conflict
            // WHERE fails. With a ceiling of 1000 and 800 already issued, reserving 150 stores 950
            // and returns true. Reserving 300 writes nothing and returns false.
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            LOGGER.error("issuance_budget reserve_failed issuer={} error={}", truncate(issuerId), e.getMessage());
            // Throws instead of returning false, so a caller can distinguish "over budget" from
            // "ledger unavailable".
            throw new IllegalStateException("issuance budget unavailable", e);
        }
    }

    /**
     * Best-effort accounting correction: gives back {@code amountMinor} of a
     * previous reservation, never dropping the total below zero. Releases
     * cannot fail the calling request; a SQL error here is logged but
     * swallowed.
     */
    public void release(String issuerId, LocalDate day, String unit, long amountMinor) {
        // If no row exists for the key, nothing is updated or created. A release larger than the
        // total clamps at zero, e.g. 500 minus 800 stores 0.
        String sql = """
                UPDATE issuance_budget
                   SET issued_minor = GREATEST(issued_minor - ?, 0), updated_at = CURRENT_TIMESTAMP
                 WHERE issuer_id = ? AND budget_day = ? AND face_unit = ?
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, amountMinor);
            stmt.setString(2, issuerId.toLowerCase(Locale.ROOT));
            stmt.setDate(3, Date.valueOf(day));
            stmt.setString(4, normalise(unit));
            stmt.executeUpdate();
        } catch (SQLException e) {
            LOGGER.warn("issuance_budget release_failed issuer={} error={}", truncate(issuerId), e.getMessage());
        }
    }

    private static String normalise(String unit) {
        return unit == null ? "" : unit.trim().toUpperCase(Locale.ROOT);
    }

    private static String truncate(String pubkey) {
        // Values of 16 characters or more keep their first 16 characters plus "...", e.g. a
        // 64-character key is logged as 19 characters. Shorter values are returned unchanged, and
        // null becomes "null".
        return pubkey != null && pubkey.length() >= 16 ? pubkey.substring(0, 16) + "..." : String.valueOf(pubkey);
    }
}
