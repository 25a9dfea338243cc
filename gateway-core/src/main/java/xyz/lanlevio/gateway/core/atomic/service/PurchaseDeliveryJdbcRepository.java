/*
 * Stores and updates delivery-state rows in the purchase_delivery table through plain JDBC. Each
 * public method borrows its own connection from the DataSource, runs a single statement and closes
 * everything via try-with-resources, so no transaction spans two calls. A row is expected to start
 * with insertCreating; the mark and record methods only UPDATE rows matched by purchase_id and
 * return the affected-row count, where 0 means no row existed. Every public method logs a
 * SQLException and rethrows it wrapped in a RuntimeException, and the read methods build
 * PurchaseDelivery records through mapRow.
 */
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
 * Persistence boundary for {@code purchase_delivery}. Each row tracks the
 * delivery state of one {@code purchase}.
 *
 * <p>Statuses: CREATED, PENDING, DELIVERED, CLAIM_REQUIRED, CLAIMED,
 * CLAIM_EXPIRED, ERROR.
 */
@Repository
public class PurchaseDeliveryJdbcRepository {

    private static final Logger log = LoggerFactory.getLogger(PurchaseDeliveryJdbcRepository.class);

    /**
     * Values written to the status column; findPending selects rows in CREATED, PENDING or ERROR,
     * while the other statuses drop a row out of that query.
     */
    public static final String STATUS_CREATED = "CREATED";
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_DELIVERED = "DELIVERED";
    public static final String STATUS_CLAIM_REQUIRED = "CLAIM_REQUIRED";
    public static final String STATUS_CLAIMED = "CLAIMED";
    public static final String STATUS_CLAIM_EXPIRED = "CLAIM_EXPIRED";
    public static final String STATUS_ERROR = "ERROR";

    /**
     * Strings matching the channel column; insertCreating stores whatever channel string it
     * receives and does not check it against these.
     */
    public static final String CHANNEL_API_CLAIM = "api_claim";
    public static final String CHANNEL_NOSTR_DM = "nostr_dm";

    /**
     * Source of a fresh connection for every call; nothing in this class caches a connection or
     * holds state between calls.
     */
    private final DataSource dataSource;

    public PurchaseDeliveryJdbcRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Snapshot of a {@code purchase_delivery} row. {@code null} fields are nullable in SQL. */
    public record PurchaseDelivery(
            long id,
            String purchaseId,
            String deliveryType,
            String channel,
            String status,
            int attemptCount,
            Instant lastAttemptAt,
            String dmEventId,
            String relayUrls,
            Instant deliveredAt,
            String lastErrorCode,
            Instant claimExpiresAt,
            Instant nextAttemptAt,
            Instant claimedAt,
            Instant createdAt,
            Instant updatedAt) {}

    /**
     * Insert the {@code purchase_delivery} row in status CREATED with
     * {@code attempt_count = 0}.
     */
    public void insertCreating(String purchaseId, String channel, String deliveryType, Instant claimExpiresAt) {
        // next_attempt_at is not named here, so findPending only picks this row up if the column
        // default or a later update gives it a time not after NOW().
        String sql = """
                INSERT INTO purchase_delivery
                    (purchase_id, delivery_type, channel, status, attempt_count,
                     claim_expires_at, created_at, updated_at)
                VALUES (?, ?, ?, ?, 0, ?, NOW(), NOW())
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, purchaseId);
            stmt.setString(2, deliveryType);
            stmt.setString(3, channel);
            stmt.setString(4, STATUS_CREATED);
            // A missing expiry is bound as a typed SQL NULL, because Timestamp.from(null) would
            // throw a NullPointerException instead.
            if (claimExpiresAt != null) {
                stmt.setTimestamp(5, Timestamp.from(claimExpiresAt));
            } else {
                stmt.setNull(5, java.sql.Types.TIMESTAMP_WITH_TIMEZONE);
            }
            stmt.executeUpdate();
            log.debug("purchase_delivery_inserted purchase_id={} channel={}", purchaseId, channel);
        } catch (SQLException e) {
            log.error("purchase_delivery_insert_failed purchase_id={} error={}", purchaseId, e.getMessage(), e);
            throw new RuntimeException("Failed to insert purchase_delivery row", e);
        }
    }

    /** Look up the latest delivery row for a purchase. Returns empty if no row yet. */
    public Optional<PurchaseDelivery> findByPurchaseId(String purchaseId) {
        // Several rows may share a purchase_id; ordering by id descending with LIMIT 1 returns the
        // newest, e.g. rows with ids 4 and 9 yield id 9, though the update methods below change
        // all of them.
        String sql = "SELECT * FROM purchase_delivery WHERE purchase_id = ? ORDER BY id DESC LIMIT 1";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, purchaseId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            log.error("purchase_delivery_find_failed purchase_id={} error={}", purchaseId, e.getMessage(), e);
            throw new RuntimeException("Failed to query purchase_delivery", e);
        }
    }

    /**
     * Find rows pending delivery.
     * Filters on {@code status IN (CREATED, PENDING, ERROR)}
     * AND {@code next_attempt_at <= NOW()}.
     *
     * @param limit max rows to return
     */
    public List<PurchaseDelivery> findPending(int limit) {
        // Oldest due rows come first, and rows with a NULL next_attempt_at are excluded outright;
        // with limit 2 and due rows at 10:00, 10:05 and 10:07, only the 10:00 and 10:05 rows are
        // returned.
        String sql = """
                SELECT * FROM purchase_delivery
                WHERE status IN (?, ?, ?)
                  AND next_attempt_at IS NOT NULL
                  AND next_attempt_at <= NOW()
                ORDER BY next_attempt_at ASC
                LIMIT ?
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, STATUS_CREATED);
            stmt.setString(2, STATUS_PENDING);
            stmt.setString(3, STATUS_ERROR);
            stmt.setInt(4, limit);
            try (ResultSet rs = stmt.executeQuery()) {
                List<PurchaseDelivery> out = new ArrayList<>();
                while (rs.next()) {
                    out.add(mapRow(rs));
                }
                return out;
            }
        } catch (SQLException e) {
            log.error("purchase_delivery_find_pending_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to query pending purchase_delivery rows", e);
        }
    }

    /** Mark a row as DELIVERED with the DM event ID and relay URLs. */
    public int markDelivered(String purchaseId, String dmEventId, String relayUrls) {
        // Unlike markClaimRequired and recordAttempt, this leaves attempt_count unchanged, and it
        // updates every row for the purchase, so the return value can exceed 1.
        String sql = """
                UPDATE purchase_delivery
                SET status = ?, dm_event_id = ?, relay_urls = ?, delivered_at = NOW(),
                    last_attempt_at = NOW(), updated_at = NOW()
                WHERE purchase_id = ?
                """;
        // A SQLException is logged and rethrown as a RuntimeException, so callers see no checked
        // exception and no partial result.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, STATUS_DELIVERED);
            stmt.setString(2, dmEventId);
            stmt.setString(3, relayUrls);
            stmt.setString(4, purchaseId);
            int updated = stmt.executeUpdate();
            log.info("purchase_delivery_marked_delivered purchase_id={} rows={}", purchaseId, updated);
            return updated;
        } catch (SQLException e) {
            log.error("purchase_delivery_mark_delivered_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);
            throw new RuntimeException("Failed to mark delivery delivered", e);
        }
    }

    /**
     * Mark a row as CLAIM_REQUIRED — the buyer must claim via the API.
     * Increments {@code attempt_count}.
     */
    public int markClaimRequired(String purchaseId) {
        // Moving to CLAIM_REQUIRED also counts as an attempt, e.g. attempt_count 1 becomes 2, and
        // the row leaves the findPending status set.
        String sql = """
                UPDATE purchase_delivery
                SET status = ?, attempt_count = attempt_count + 1,
                    last_attempt_at = NOW(), updated_at = NOW()
                WHERE purchase_id = ?
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, STATUS_CLAIM_REQUIRED);
            stmt.setString(2, purchaseId);
            int updated = stmt.executeUpdate();
            log.info("purchase_delivery_marked_claim_required purchase_id={} rows={}", purchaseId, updated);
            return updated;
        } catch (SQLException e) {
            log.error("purchase_delivery_mark_claim_required_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);
            throw new RuntimeException("Failed to mark delivery claim-required", e);
        }
    }

    /** Mark a row as CLAIMED at the given time. */
    public int markClaimed(String purchaseId, Instant claimedAt) {
        // Only status, claimed_at and updated_at change here; last_attempt_at and attempt_count
        // keep their previous values.
        String sql = """
                UPDATE purchase_delivery
                SET status = ?, claimed_at = ?, updated_at = NOW()
                WHERE purchase_id = ?
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, STATUS_CLAIMED);
            // claimedAt must not be null: Timestamp.from would throw a NullPointerException, which
            // is not a SQLException and so escapes the catch below unwrapped.
            stmt.setTimestamp(2, Timestamp.from(claimedAt));
            stmt.setString(3, purchaseId);
            int updated = stmt.executeUpdate();
            log.info("purchase_delivery_marked_claimed purchase_id={} at={} rows={}", purchaseId, claimedAt, updated);
            return updated;
        } catch (SQLException e) {
            log.error("purchase_delivery_mark_claimed_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);
            throw new RuntimeException("Failed to mark delivery claimed", e);
        }
    }

    /**
     * Record a delivery attempt failure — sets status ERROR, increments
     * attempt_count and stamps the symbolic error code.
     */
    public int recordAttempt(String purchaseId, String errorCode) {
        // ERROR keeps the row in the findPending status set, but this update does not touch
        // next_attempt_at, so when it is retried depends on whatever value that column already
        // holds or is given later.
        String sql = """
                UPDATE purchase_delivery
                SET status = ?, attempt_count = attempt_count + 1,
                    last_attempt_at = NOW(), last_error_code = ?, updated_at = NOW()
                WHERE purchase_id = ?
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, STATUS_ERROR);
            stmt.setString(2, errorCode);
            stmt.setString(3, purchaseId);
            int updated = stmt.executeUpdate();
            log.warn("purchase_delivery_attempt_recorded purchase_id={} error_code={} rows={}",
                    purchaseId, errorCode, updated);
            return updated;
        } catch (SQLException e) {
            log.error("purchase_delivery_record_attempt_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);
            throw new RuntimeException("Failed to record delivery attempt", e);
        }
    }

    /**
     * Columns are read by name, so the order of columns returned by SELECT * does not matter; a
     * NULL attempt_count would come back as 0 because getInt maps SQL NULL to zero.
     */
    private static PurchaseDelivery mapRow(ResultSet rs) throws SQLException {
        return new PurchaseDelivery(
                rs.getLong("id"),
                rs.getString("purchase_id"),
                rs.getString("delivery_type"),
                rs.getString("channel"),
                rs.getString("status"),
                rs.getInt("attempt_count"),
                toInstant(rs.getTimestamp("last_attempt_at")),
                rs.getString("dm_event_id"),
                rs.getString("relay_urls"),
                toInstant(rs.getTimestamp("delivered_at")),
                rs.getString("last_error_code"),
                toInstant(rs.getTimestamp("claim_expires_at")),
                toInstant(rs.getTimestamp("next_attempt_at")),
                toInstant(rs.getTimestamp("claimed_at")),
                toInstant(rs.getTimestamp("created_at")),
                toInstant(rs.getTimestamp("updated_at")));
    }

    /**
     * Keeps nullable timestamp columns null in the record instead of failing on ts.toInstant().
     */
    private static Instant toInstant(Timestamp ts) {
        return ts == null ? null : ts.toInstant();
    }
}
