/*
 * Stores and reads voucher purchase rows in a voucher_purchase table through JDBC, borrowing a
 * connection from the DataSource for each call and closing it with try-with-resources. A purchase
 * is inserted with whatever status the caller set. It then moves through conditional updates:
 * confirmPurchase changes only a PENDING row to CONFIRMED, markDelivered changes only a CONFIRMED
 * row to DELIVERED, and expirePendingPurchases turns PENDING rows past expires_at into EXPIRED.
 * Every read maps rows through mapResultSet into the immutable VoucherPurchase record, which a
 * nested Builder can also assemble with defaults. In every public method a SQLException is logged
 * with its SQL state and rethrown as the unchecked VoucherPurchasePersistenceException.
 */
package xyz.lanlevio.gateway.customer.persistence;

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
import java.util.StringJoiner;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Repository for persisting and retrieving voucher purchase records.
 *
 * <p>This repository handles storage of voucher purchase data using
 * PostgreSQL for persistence.
 *
 * <p>Database connections are obtained from the configured DataSource.
 *
 * @see VoucherPurchase
 */
@Repository
public class VoucherPurchaseRepository {

    /**
     * Log messages use a snake_case event key followed by key=value context, so each outcome of a
     * call has its own searchable event name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherPurchaseRepository.class);

    /**
     * This is the only instance state, and it holds no open connection. Each method opens and
     * releases its own, so no transaction spans two calls on this repository.
     */
    private final DataSource dataSource;

    /**
     * Creates a VoucherPurchaseRepository with the specified DataSource.
     *
     * @param dataSource the data source for database connections (provided by Spring)
     */
    public VoucherPurchaseRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        LOGGER.info("voucher_purchase_repository initialized storage=postgresql");
    }

    /**
     * Saves a new voucher purchase record.
     *
     * @param purchase the purchase to save
     * @return the saved purchase
     */
    public VoucherPurchase save(VoucherPurchase purchase) {
        // The context string is built once and reused in the debug, info and error lines, so all
        // log entries for one save carry the same fields. The customer key is shortened by
        // truncatePubkey before it reaches the log.
        String context = buildContext(
            "purchase_id=" + purchase.purchaseId(),
            "customer=" + truncatePubkey(purchase.customerPubkey()));
        LOGGER.debug("voucher_purchase_repository save_attempt {}", context);
        // Twelve columns are written. The created_at, payment_preimage, voucher_id,
        // nutzap_event_id, token and confirmed_at columns are left out, so they get the table's
        // defaults; created_at is later read back and used for ordering.
        String sql = """
            INSERT INTO voucher_purchase (purchase_id, customer_pubkey, face_value, face_unit, face_decimals,
                amount_sats, merchant_lud16, merchant_pubkey, bolt11, payment_hash, status, expires_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The pre-incremented index numbers the placeholders 1 to 12 in the same order as the
            // column list. Adding a column means inserting one setter at the matching position so
            // the later indexes shift with it.
            int idx = 0;
            stmt.setString(++idx, purchase.purchaseId());
            stmt.setString(++idx, purchase.customerPubkey());
            stmt.setLong(++idx, purchase.faceValue());
            stmt.setString(++idx, purchase.faceUnit());
            stmt.setInt(++idx, purchase.faceDecimals());
            stmt.setLong(++idx, purchase.amountSats());
            stmt.setString(++idx, purchase.merchantLud16());
            // Only the merchant key goes through setNullableString, so a null there is written as
            // SQL NULL of type VARCHAR. The other strings are passed to setString as given.
            setNullableString(stmt, ++idx, purchase.merchantPubkey());
            stmt.setString(++idx, purchase.bolt11());
            stmt.setString(++idx, purchase.paymentHash());
            stmt.setString(++idx, purchase.status());
            // Timestamp.from throws NullPointerException when expiresAt is null. That exception is
            // not a SQLException, so it passes the catch block below unlogged.
            stmt.setTimestamp(++idx, Timestamp.from(purchase.expiresAt()));
            stmt.executeUpdate();
            LOGGER.info("voucher_purchase_repository save_success {}", context);
            // The same object the caller passed in is returned. Its createdAt is not filled from
            // the database, so a caller that needs the stored created_at must read the row back.
            return purchase;
        } catch (SQLException e) {
            LOGGER.error("voucher_purchase_repository save_failed {} sql_state={} error={}",
                context, safeSqlState(e), e.getMessage(), e);
            // Wrapping in an unchecked exception keeps throws clauses off callers, while the
            // original SQLException stays attached as the cause.
            throw new VoucherPurchasePersistenceException("Failed to save voucher purchase", e);
        }
    }

    /**
     * Finds a purchase by its ID.
     *
     * @param purchaseId the purchase ID
     * @return the purchase, or empty if not found
     */
    public Optional<VoucherPurchase> findById(String purchaseId) {
        String context = buildContext("purchase_id=" + purchaseId);
        LOGGER.debug("voucher_purchase_repository find_by_id_attempt {}", context);
        String sql = "SELECT * FROM voucher_purchase WHERE purchase_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, purchaseId);
            // The ResultSet has its own try so it is closed before the statement and connection.
            // Only the first row is read, so the result is Optional.empty exactly when no row
            // matches.
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    VoucherPurchase purchase = mapResultSet(rs);
                    LOGGER.debug("voucher_purchase_repository find_by_id_success {}", context);
                    return Optional.of(purchase);
                }
            }
            LOGGER.debug("voucher_purchase_repository find_by_id_not_found {}", context);
            return Optional.empty();
        } catch (SQLException e) {
            LOGGER.error("voucher_purchase_repository find_by_id_failed {} sql_state={} error={}",
                context, safeSqlState(e), e.getMessage(), e);
            throw new VoucherPurchasePersistenceException("Failed to find voucher purchase", e);
        }
    }

    /**
     * Finds a purchase by its LN payment hash.
     *
     * @param paymentHash the payment hash
     * @return the purchase, or empty if not found
     */
    public Optional<VoucherPurchase> findByPaymentHash(String paymentHash) {
        // The payment hash itself is kept out of every log line of this method. On success, only
        // the purchase id of the matching row is logged.
        LOGGER.debug("voucher_purchase_repository find_by_payment_hash_attempt");
        String sql = "SELECT * FROM voucher_purchase WHERE payment_hash = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, paymentHash);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first matching row is mapped and any others are ignored. With no ORDER
                // BY, which row comes first is up to the database.
                if (rs.next()) {
                    VoucherPurchase purchase = mapResultSet(rs);
                    LOGGER.debug("voucher_purchase_repository find_by_payment_hash_success purchase_id={}",
                        purchase.purchaseId());
                    return Optional.of(purchase);
                }
            }
            LOGGER.debug("voucher_purchase_repository find_by_payment_hash_not_found");
            return Optional.empty();
        } catch (SQLException e) {
            LOGGER.error("voucher_purchase_repository find_by_payment_hash_failed sql_state={} error={}",
                safeSqlState(e), e.getMessage(), e);
            throw new VoucherPurchasePersistenceException("Failed to find voucher purchase by payment hash", e);
        }
    }

    /**
     * Finds purchases by customer pubkey.
     *
     * @param customerPubkey the customer pubkey
     * @param limit max records to return
     * @param offset pagination offset
     * @return list of purchases
     */
    public List<VoucherPurchase> findByCustomerPubkey(String customerPubkey, int limit, int offset) {
        // Only the shortened key is logged, in the attempt, success and failure lines alike.
        String context = buildContext("customer=" + truncatePubkey(customerPubkey));
        LOGGER.debug("voucher_purchase_repository find_by_customer_attempt {}", context);
        // Rows come newest first by created_at, and LIMIT and OFFSET then page through them. For
        // example, limit 20 with offset 40 skips the first forty rows and returns the next twenty.
        // The values are passed through without checks, so the database decides what happens with
        // negative ones.
        String sql = """
            SELECT * FROM voucher_purchase
            WHERE customer_pubkey = ?
            ORDER BY created_at DESC
            LIMIT ? OFFSET ?
            """;

        // When nothing matches, the caller gets this empty list, never null.
        List<VoucherPurchase> results = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, customerPubkey);
            stmt.setInt(2, limit);
            stmt.setInt(3, offset);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSet(rs));
                }
            }
            LOGGER.debug("voucher_purchase_repository find_by_customer_success {} count={}",
                context, results.size());
            return results;
        } catch (SQLException e) {
            LOGGER.error("voucher_purchase_repository find_by_customer_failed {} sql_state={} error={}",
                context, safeSqlState(e), e.getMessage(), e);
            throw new VoucherPurchasePersistenceException("Failed to find voucher purchases by customer", e);
        }
    }

    /**
     * Finds purchases by merchant pubkey, newest first.
     */
    public List<VoucherPurchase> findByMerchantPubkey(String merchantPubkey, int limit, int offset) {
        // Paging and ordering work as in findByCustomerPubkey, but there is no attempt or success
        // logging. If merchantPubkey is null the bound value is SQL NULL, and "= NULL" is never
        // true in SQL, so rows stored without a merchant key are not returned here.
        String sql = """
            SELECT * FROM voucher_purchase
            WHERE merchant_pubkey = ?
            ORDER BY created_at DESC
            LIMIT ? OFFSET ?
            """;

        List<VoucherPurchase> results = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, merchantPubkey);
            stmt.setInt(2, limit);
            stmt.setInt(3, offset);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSet(rs));
                }
            }
            return results;
        } catch (SQLException e) {
            LOGGER.error("voucher_purchase_repository find_by_merchant_failed merchant={} sql_state={} error={}",
                truncatePubkey(merchantPubkey), safeSqlState(e), e.getMessage(), e);
            throw new VoucherPurchasePersistenceException("Failed to find voucher purchases by merchant", e);
        }
    }

    /**
     * Updates a purchase to confirmed status with delivery details.
     *
     * @param purchaseId the purchase ID
     * @param paymentPreimage the payment preimage
     * @param voucherId the voucher ID
     * @param nutzapEventId the delivery event ID
     * @param token the token
     * @return true if updated, false if not found or not pending
     */
    public boolean confirmPurchase(String purchaseId, String paymentPreimage,
                                   String voucherId, String nutzapEventId, String token) {
        String context = buildContext("purchase_id=" + purchaseId);
        LOGGER.debug("voucher_purchase_repository confirm_attempt {}", context);
        // The status test in the WHERE clause makes the update conditional. A second confirm, or a
        // confirm on an expired row, matches zero rows and returns false rather than overwriting
        // the stored preimage and token. The confirmed_at value comes from the database clock, not
        // from the caller.
        String sql = """
            UPDATE voucher_purchase
            SET status = 'CONFIRMED',
                payment_preimage = ?,
                voucher_id = ?,
                nutzap_event_id = ?,
                token = ?,
                confirmed_at = CURRENT_TIMESTAMP
            WHERE purchase_id = ? AND status = 'PENDING'
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            int idx = 0;
            // The preimage is bound with setString directly, while the three delivery fields may
            // be null and go through setNullableString.
            stmt.setString(++idx, paymentPreimage);
            setNullableString(stmt, ++idx, voucherId);
            setNullableString(stmt, ++idx, nutzapEventId);
            setNullableString(stmt, ++idx, token);
            stmt.setString(++idx, purchaseId);
            // A count of zero cannot tell a missing id from a row in another status. Both cases
            // log the same warning reason and return false, so callers that need the difference
            // must call findById.
            int updated = stmt.executeUpdate();
            if (updated > 0) {
                LOGGER.info("voucher_purchase_repository confirm_success {}", context);
                return true;
            }
            LOGGER.warn("voucher_purchase_repository confirm_failed {} reason=not_pending_or_not_found", context);
            return false;
        } catch (SQLException e) {
            LOGGER.error("voucher_purchase_repository confirm_failed {} sql_state={} error={}",
                context, safeSqlState(e), e.getMessage(), e);
            throw new VoucherPurchasePersistenceException("Failed to confirm voucher purchase", e);
        }
    }

    /**
     * Marks a purchase as delivered.
     *
     * @param purchaseId the purchase ID
     * @param nutzapEventId the delivery event ID
     * @return true if updated, false if not found or not confirmed
     */
    public boolean markDelivered(String purchaseId, String nutzapEventId) {
        String context = buildContext("purchase_id=" + purchaseId);
        LOGGER.debug("voucher_purchase_repository mark_delivered_attempt {}", context);
        // Only a CONFIRMED row moves to DELIVERED. The nutzap_event_id column is overwritten with
        // the new value even if confirmPurchase already stored one.
        String sql = """
            UPDATE voucher_purchase
            SET status = 'DELIVERED', nutzap_event_id = ?
            WHERE purchase_id = ? AND status = 'CONFIRMED'
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, nutzapEventId);
            stmt.setString(2, purchaseId);
            int updated = stmt.executeUpdate();
            if (updated > 0) {
                LOGGER.info("voucher_purchase_repository mark_delivered_success {}", context);
                return true;
            }
            LOGGER.warn("voucher_purchase_repository mark_delivered_failed {} reason=not_confirmed_or_not_found", context);
            return false;
        } catch (SQLException e) {
            LOGGER.error("voucher_purchase_repository mark_delivered_failed {} sql_state={} error={}",
                context, safeSqlState(e), e.getMessage(), e);
            throw new VoucherPurchasePersistenceException("Failed to mark voucher purchase as delivered", e);
        }
    }

    /**
     * Expires pending purchases that have passed their expiration time.
     *
     * @return number of expired purchases
     */
    public int expirePendingPurchases() {
        LOGGER.debug("voucher_purchase_repository expire_pending_attempt");
        // Expiry is judged against the database's CURRENT_TIMESTAMP, not the application's clock,
        // and one statement updates all overdue rows together. A row whose expires_at is NULL is
        // never matched, because the comparison is not true.
        String sql = """
            UPDATE voucher_purchase
            SET status = 'EXPIRED'
            WHERE status = 'PENDING' AND expires_at < CURRENT_TIMESTAMP
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Zero is a normal result and produces no info line, so calls that find nothing
            // overdue stay quiet. The count is returned either way.
            int updated = stmt.executeUpdate();
            if (updated > 0) {
                LOGGER.info("voucher_purchase_repository expire_pending_success count={}", updated);
            }
            return updated;
        } catch (SQLException e) {
            LOGGER.error("voucher_purchase_repository expire_pending_failed sql_state={} error={}",
                safeSqlState(e), e.getMessage(), e);
            throw new VoucherPurchasePersistenceException("Failed to expire pending purchases", e);
        }
    }

    /**
     * Maps a ResultSet row to a VoucherPurchase.
     */
    private VoucherPurchase mapResultSet(ResultSet rs) throws SQLException {
        // Columns are read by name, so their order in SELECT * does not matter, but the arguments
        // must follow the record's component order. For SQL NULL, getLong and getInt yield 0, the
        // strings stay null, and the timestamps go through getNullableInstant.
        return new VoucherPurchase(
            rs.getString("purchase_id"),
            rs.getString("customer_pubkey"),
            rs.getLong("face_value"),
            rs.getString("face_unit"),
            rs.getInt("face_decimals"),
            rs.getLong("amount_sats"),
            rs.getString("merchant_lud16"),
            rs.getString("merchant_pubkey"),
            rs.getString("bolt11"),
            rs.getString("payment_hash"),
            rs.getString("status"),
            rs.getString("payment_preimage"),
            rs.getString("voucher_id"),
            rs.getString("nutzap_event_id"),
            rs.getString("token"),
            getNullableInstant(rs, "created_at"),
            getNullableInstant(rs, "expires_at"),
            getNullableInstant(rs, "confirmed_at")
        );
    }

    /**
     * Passing Types.VARCHAR to setNull gives the driver a type for the null value, which setString
     * alone would not state.
     */
    private void setNullableString(PreparedStatement stmt, int index, String value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.VARCHAR);
        } else {
            stmt.setString(index, value);
        }
    }

    /**
     * For SQL NULL, rs.getTimestamp returns null. This check turns that into a null Instant
     * instead of calling toInstant on null.
     */
    private Instant getNullableInstant(ResultSet rs, String column) throws SQLException {
        Timestamp ts = rs.getTimestamp(column);
        return ts != null ? ts.toInstant() : null;
    }

    /**
     * Null and blank entries are dropped so no doubled spaces appear. For example,
     * ("purchase_id=p1", "", null) gives "purchase_id=p1". Entries built by concatenation, such as
     * "purchase_id=" plus a null id, read "purchase_id=null" and are kept.
     */
    private static String buildContext(String... entries) {
        StringJoiner joiner = new StringJoiner(" ");
        for (String entry : entries) {
            if (entry != null && !entry.isBlank()) {
                joiner.add(entry);
            }
        }
        return joiner.toString();
    }

    /**
     * A driver may leave the SQL state null. Substituting "n/a" keeps the sql_state log field from
     * showing the word null.
     */
    private static String safeSqlState(SQLException e) {
        String sqlState = e.getSQLState();
        return sqlState == null ? "n/a" : sqlState;
    }

    /**
     * Values longer than 16 characters become the first 8, then "...", then the last 8. A
     * 64-character key therefore logs as 19 characters. Values of 16 characters or fewer, and
     * null, come back unchanged.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
        }
        return pubkey;
    }

    /**
     * Exception thrown when voucher purchase persistence operations fail.
     */
    public static class VoucherPurchasePersistenceException extends RuntimeException {
        public VoucherPurchasePersistenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Immutable record for voucher purchase data.
     */
    public record VoucherPurchase(
        String purchaseId,
        String customerPubkey,
        long faceValue,
        String faceUnit,
        int faceDecimals,
        long amountSats,
        String merchantLud16,
        String merchantPubkey,
        String bolt11,
        String paymentHash,
        String status,
        String paymentPreimage,
        String voucherId,
        String nutzapEventId,
        String token,
        Instant createdAt,
        Instant expiresAt,
        Instant confirmedAt
    ) {
        /**
         * Builder for VoucherPurchase.
         */
        public static Builder builder() {
            // Each call returns a new builder, so builders are never shared between purchases.
            return new Builder();
        }

        /**
         * Builder class for VoucherPurchase.
         */
        public static class Builder {
            private String purchaseId;
            private String customerPubkey;
            /**
             * Numeric fields with no initializer, such as faceValue and amountSats, stay 0 if
             * their setters are never called.
             */
            private long faceValue;
            private String faceUnit;
            /**
             * This two-decimal default applies only when faceDecimals is not set. Rows read from
             * the database bypass the builder and carry their stored value.
             */
            private int faceDecimals = 2;
            private long amountSats;
            private String merchantLud16;
            private String merchantPubkey;
            private String bolt11;
            private String paymentHash;
            /**
             * PENDING is the status that confirmPurchase and expirePendingPurchases select on, so
             * a built purchase saved unchanged can later be confirmed or expired.
             */
            private String status = "PENDING";
            private String paymentPreimage;
            private String voucherId;
            private String nutzapEventId;
            private String token;
            private Instant createdAt;
            private Instant expiresAt;
            private Instant confirmedAt;

            public Builder purchaseId(String purchaseId) {
                this.purchaseId = purchaseId;
                return this;
            }

            public Builder customerPubkey(String customerPubkey) {
                this.customerPubkey = customerPubkey;
                return this;
            }

            public Builder faceValue(long faceValue) {
                this.faceValue = faceValue;
                return this;
            }

            public Builder faceUnit(String faceUnit) {
                this.faceUnit = faceUnit;
                return this;
            }

            public Builder faceDecimals(int faceDecimals) {
                this.faceDecimals = faceDecimals;
                return this;
            }

            public Builder amountSats(long amountSats) {
                this.amountSats = amountSats;
                return this;
            }

            public Builder merchantLud16(String merchantLud16) {
                this.merchantLud16 = merchantLud16;
                return this;
            }

            public Builder merchantPubkey(String merchantPubkey) {
                this.merchantPubkey = merchantPubkey;
                return this;
            }

            public Builder bolt11(String bolt11) {
                this.bolt11 = bolt11;
                return this;
            }

            public Builder paymentHash(String paymentHash) {
                this.paymentHash = paymentHash;
                return this;
            }

            public Builder status(String status) {
                this.status = status;
                return this;
            }

            public Builder paymentPreimage(String paymentPreimage) {
                this.paymentPreimage = paymentPreimage;
                return this;
            }

            public Builder voucherId(String voucherId) {
                this.voucherId = voucherId;
                return this;
            }

            public Builder nutzapEventId(String nutzapEventId) {
                this.nutzapEventId = nutzapEventId;
                return this;
            }

            public Builder token(String token) {
                this.token = token;
                return this;
            }

            public Builder createdAt(Instant createdAt) {
                this.createdAt = createdAt;
                return this;
            }

            public Builder expiresAt(Instant expiresAt) {
                this.expiresAt = expiresAt;
                return this;
            }

            public Builder confirmedAt(Instant confirmedAt) {
                this.confirmedAt = confirmedAt;
                return this;
            }

            /**
             * build performs no validation, and unset strings and instants stay null. Saving a
             * purchase built without expiresAt throws NullPointerException from Timestamp.from in
             * save.
             */
            public VoucherPurchase build() {
                return new VoucherPurchase(
                    purchaseId, customerPubkey, faceValue, faceUnit, faceDecimals,
                    amountSats, merchantLud16, merchantPubkey, bolt11, paymentHash,
                    status, paymentPreimage, voucherId, nutzapEventId, token,
                    createdAt, expiresAt, confirmedAt
                );
            }
        }
    }
}
