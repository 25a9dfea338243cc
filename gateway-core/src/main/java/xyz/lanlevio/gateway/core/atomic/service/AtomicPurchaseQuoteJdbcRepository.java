/*
 * Stores and reads purchase quotes in the atomic_purchase_quote table through plain JDBC, with
 * each method borrowing its own connection from the DataSource and closing it through
 * try-with-resources. save and mapRow mirror each other column by column, except that the record's
 * amountSats lives in the sats_amount column. A quote leaves ACTIVE either through consume, which
 * succeeds only while the row is still ACTIVE, or through markExpired and markExpiredBefore, which
 * set EXPIRED. Every SQLException is logged and rethrown as an unchecked RuntimeException that
 * keeps the original as its cause.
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
 * JDBC repository for atomic_purchase_quote table.
 */
@Repository("jdbcAtomicPurchaseQuoteRepository")
public class AtomicPurchaseQuoteJdbcRepository {

    private static final Logger log = LoggerFactory.getLogger(AtomicPurchaseQuoteJdbcRepository.class);

    private final DataSource dataSource;

    public AtomicPurchaseQuoteJdbcRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Quote data record.
     */
    public record AtomicPurchaseQuote(
        String quoteId,
        String merchantId,
        String merchantPubkey,
        String merchantLud16,
        long faceValue,
        String faceUnit,
        int faceDecimals,
        long amountSats,
        String paymentMethod,
        Integer voucherValidityDays,
        String status,
        Instant createdAt,
        Instant expiresAt,
        String consumedByPurchaseId,
        Instant consumedAt
    ) {
        /**
         * Status checks compare against the same uppercase literals the SQL writes, so a status in
         * any other case, or null, makes all three return false.
         */
        public boolean isActive() { return "ACTIVE".equals(status); }
        public boolean isConsumed() { return "CONSUMED".equals(status); }
        public boolean isExpired() { return "EXPIRED".equals(status); }
    }

    /**
     * Save a new quote.
     */
    public void save(AtomicPurchaseQuote quote) {
        // The column order here fixes parameter indexes 1 to 15 below; adding a column means
        // renumbering every later setter and updating mapRow to match.
        String sql = """
            INSERT INTO atomic_purchase_quote (
                quote_id, merchant_id, merchant_pubkey, merchant_lud16,
                face_value, face_unit, face_decimals, sats_amount,
                payment_method, voucher_validity_days,
                status, created_at, expires_at,
                consumed_by_purchase_id, consumed_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, quote.quoteId());
            stmt.setString(2, quote.merchantId());
            stmt.setString(3, quote.merchantPubkey());
            stmt.setString(4, quote.merchantLud16());
            stmt.setLong(5, quote.faceValue());
            stmt.setString(6, quote.faceUnit());
            stmt.setInt(7, quote.faceDecimals());
            stmt.setLong(8, quote.amountSats());
            stmt.setString(9, quote.paymentMethod());
            // voucherValidityDays is the only nullable number, so it goes through setNullableInt
            // instead of setInt, which would fail unboxing a null.
            setNullableInt(stmt, 10, quote.voucherValidityDays());
            stmt.setString(11, quote.status());
            // toTimestamp passes null through, so a quote not yet consumed stores NULL in
            // consumed_at instead of failing.
            stmt.setTimestamp(12, toTimestamp(quote.createdAt()));
            stmt.setTimestamp(13, toTimestamp(quote.expiresAt()));
            stmt.setString(14, quote.consumedByPurchaseId());
            stmt.setTimestamp(15, toTimestamp(quote.consumedAt()));

            stmt.executeUpdate();

            log.info("atomic_purchase_quote_saved quote_id={}", quote.quoteId());

        } catch (SQLException e) {
            log.error("atomic_purchase_quote_save_failed quote_id={} error={}",
                    quote.quoteId(), e.getMessage(), e);
            // Callers get an unchecked exception and do not have to declare SQLException; the
            // cause keeps the driver's error for diagnosis.
            throw new RuntimeException("Failed to save atomic purchase quote", e);
        }
    }

    /**
     * Find quote by ID.
     */
    public Optional<AtomicPurchaseQuote> findById(String quoteId) {
        // SELECT * is safe against table column order because mapRow reads every value by column
        // name.
        String sql = "SELECT * FROM atomic_purchase_quote WHERE quote_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, quoteId);

            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first matching row is mapped, so findById relies on quote_id
                // identifying a single row.
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
            }

            return Optional.empty();

        } catch (SQLException e) {
            log.error("atomic_purchase_quote_find_by_id_failed quote_id={} error={}",
                    quoteId, e.getMessage(), e);
            throw new RuntimeException("Failed to find atomic purchase quote", e);
        }
    }

    /**
     * Mark quote as consumed (atomic).
     *
     * Returns true if quote was successfully consumed, false if it was not found or not ACTIVE.
     */
    public boolean consume(String quoteId, String purchaseId, Instant now) {
        // Putting status = 'ACTIVE' in the WHERE clause makes the check and the change a single
        // statement, so a quote cannot be moved from CONSUMED or EXPIRED back to CONSUMED, and
        // consumed_by_purchase_id is written only once.
        String sql = """
            UPDATE atomic_purchase_quote
            SET status = 'CONSUMED', consumed_by_purchase_id = ?, consumed_at = ?
            WHERE quote_id = ? AND status = 'ACTIVE'
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, purchaseId);
            // now must be non-null; Timestamp.from throws NullPointerException on null.
            stmt.setTimestamp(2, Timestamp.from(now));
            stmt.setString(3, quoteId);

            int updated = stmt.executeUpdate();

            // An update count of 0 covers both an unknown quote_id and a quote that is already
            // CONSUMED or EXPIRED; the warning log does not tell them apart, and neither does the
            // false return.
            if (updated > 0) {
                log.info("atomic_purchase_quote_consumed quote_id={} purchase_id={}",
                        quoteId, purchaseId);
                return true;
            } else {
                log.warn("atomic_purchase_quote_consume_failed quote_id={} purchase_id={} (not ACTIVE)",
                        quoteId, purchaseId);
                return false;
            }

        } catch (SQLException e) {
            log.error("atomic_purchase_quote_consume_failed quote_id={} error={}",
                    quoteId, e.getMessage(), e);
            throw new RuntimeException("Failed to consume atomic purchase quote", e);
        }
    }

    /**
     * Mark quote as expired.
     */
    public void markExpired(String quoteId, Instant now) {
        // This update has no status condition, and an unknown quote_id just yields updated=0 in
        // the log rather than an exception.
        String sql = "UPDATE atomic_purchase_quote SET status = 'EXPIRED' WHERE quote_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, quoteId);

            int updated = stmt.executeUpdate();

            log.info("atomic_purchase_quote_expired quote_id={} updated={}", quoteId, updated);

        } catch (SQLException e) {
            log.error("atomic_purchase_quote_expire_failed quote_id={} error={}",
                    quoteId, e.getMessage(), e);
            throw new RuntimeException("Failed to expire atomic purchase quote", e);
        }
    }

    /**
     * Bulk expire ACTIVE quotes whose expiry is before the given time, up to the limit.
     */
    public int markExpiredBefore(Instant now, int limit) {
        // The subquery selects at most limit ACTIVE rows with expires_at strictly before now, and
        // the outer update expires exactly those; rows with a NULL expires_at never match the
        // comparison. With limit 100 and 250 overdue quotes, successive calls return 100, 100, 50,
        // then 0.
        String sql = """
            UPDATE atomic_purchase_quote SET status = 'EXPIRED'
            WHERE quote_id IN (
                SELECT quote_id FROM atomic_purchase_quote
                WHERE status = 'ACTIVE' AND expires_at < ?
                LIMIT ?
            )
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(now));
            stmt.setInt(2, limit);

            int updated = stmt.executeUpdate();

            if (updated > 0) {
                log.info("atomic_purchase_quote_bulk_expired count={}", updated);
            }

            // A result equal to limit means more overdue quotes may still be ACTIVE; a smaller
            // result means this pass found them all.
            return updated;

        } catch (SQLException e) {
            log.error("atomic_purchase_quote_bulk_expire_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to bulk-expire atomic purchase quotes", e);
        }
    }

    // --- Mapping helpers ---

    private AtomicPurchaseQuote mapRow(ResultSet rs) throws SQLException {
        // Argument order must follow the record's components; nullable columns go through
        // getNullableInt and toInstant so SQL NULL becomes Java null.
        return new AtomicPurchaseQuote(
            rs.getString("quote_id"),
            rs.getString("merchant_id"),
            rs.getString("merchant_pubkey"),
            rs.getString("merchant_lud16"),
            rs.getLong("face_value"),
            rs.getString("face_unit"),
            rs.getInt("face_decimals"),
            rs.getLong("sats_amount"),
            rs.getString("payment_method"),
            getNullableInt(rs, "voucher_validity_days"),
            rs.getString("status"),
            toInstant(rs.getTimestamp("created_at")),
            toInstant(rs.getTimestamp("expires_at")),
            rs.getString("consumed_by_purchase_id"),
            toInstant(rs.getTimestamp("consumed_at"))
        );
    }

    private static Timestamp toTimestamp(Instant instant) {
        return instant != null ? Timestamp.from(instant) : null;
    }

    private static Instant toInstant(Timestamp timestamp) {
        return timestamp != null ? timestamp.toInstant() : null;
    }

    /**
     * ResultSet.getInt returns 0 for SQL NULL, so wasNull is what separates a stored 0 (returns 0)
     * from a missing value (returns null).
     */
    private static Integer getNullableInt(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * setNull with Types.INTEGER gives the driver an explicit SQL type for the NULL, which plain
     * setObject(null) does not provide.
     */
    private static void setNullableInt(PreparedStatement stmt, int index, Integer value) throws SQLException {
        if (value != null) {
            stmt.setInt(index, value);
        } else {
            stmt.setNull(index, Types.INTEGER);
        }
    }
}
