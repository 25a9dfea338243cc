/*
 * Stores and updates delivery records in the purchase_delivery table through plain JDBC on the
 * injected DataSource, one borrowed and closed connection per call, so no two calls share a
 * transaction. A row starts as CREATED through insertCreating, is read back by findByPurchaseId or
 * picked up as due work by findPending, and then moves to DELIVERED, CLAIM_REQUIRED, CLAIMED or
 * ERROR through the mark and record methods. All update methods match on purchase_id alone and
 * return the affected-row count, so callers can tell from zero that no row existed. Every read is
 * turned into a PurchaseDelivery by mapRow, which maps SQL NULL timestamps to null.
 */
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
 * CRUD over {@code purchase_delivery}.
 *
 * <p>The implementation is hand-rolled JDBC against the injected {@link DataSource}.
 * Any {@link SQLException} is logged and rethrown wrapped in a {@link RuntimeException}.</p>
 */
@Repository
public class PurchaseDeliveryJdbcRepository {

    private static final Logger log = LoggerFactory.getLogger(PurchaseDeliveryJdbcRepository.class);

    /**
     * Status values written as text into the status column; findPending binds CREATED, PENDING and
     * ERROR from these constants, so renaming one also changes which rows are treated as due work.
     */
    public static final String STATUS_CREATED = "CREATED";
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_DELIVERED = "DELIVERED";
    public static final String STATUS_CLAIM_REQUIRED = "CLAIM_REQUIRED";
    public static final String STATUS_CLAIMED = "CLAIMED";
    public static final String STATUS_CLAIM_EXPIRED = "CLAIM_EXPIRED";
    public static final String STATUS_ERROR = "ERROR";

    /**
     * Channel values; the delivery service passes CHANNEL_API_CLAIM both as the channel and as the
     * delivery type when it creates a row.
     */
    public static final String CHANNEL_API_CLAIM = "api_claim";
    public static final String CHANNEL_NOSTR_DM = "nostr_dm";

    private final DataSource dataSource;

    public PurchaseDeliveryJdbcRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * One purchase_delivery row with every column; nullable timestamp columns come back as null
     * Instants, and attempt_count comes back as 0 when the column is NULL.
     */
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
        Instant updatedAt
    ) {
    }

    /**
     * Insert the initial CREATED row for {@code purchaseId}.
     *
     * @throws RuntimeException (wrapping {@link SQLException}) if the insert fails.
     */
    public void insertCreating(String purchaseId, String channel, String deliveryType, Instant claimExpiresAt) {
        // attempt_count starts at 0 and next_attempt_at is left to the column default; findPending
        // skips rows whose next_attempt_at is NULL.
        final String sql = """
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
            // A null expiry is written as SQL NULL, which DeliveryInfo.isClaimExpired later reads
            // as a window that never expires.
            if (claimExpiresAt != null) {
                stmt.setTimestamp(5, Timestamp.from(claimExpiresAt));
            } else {
                stmt.setNull(5, java.sql.Types.TIMESTAMP_WITH_TIMEZONE);
            }
            stmt.executeUpdate();

            log.debug("purchase_delivery_inserted purchase_id={} channel={}", purchaseId, channel);

        } catch (SQLException e) {
            // Passing the exception as the last argument makes SLF4J log its stack trace as well
            // as the message.
            log.error("purchase_delivery_insert_failed purchase_id={} error={}", purchaseId, e.getMessage(), e);
            throw new RuntimeException("Failed to insert purchase_delivery row", e);
        }
    }

    /**
     * Fetch the most-recent delivery row for {@code purchaseId}. Returns
     * {@link Optional#empty()} if no row exists yet.
     */
    public Optional<PurchaseDelivery> findByPurchaseId(String purchaseId) {
        // Nothing here stops several rows sharing a purchase_id, so the highest id is taken as the
        // current one.
        final String sql = "SELECT * FROM purchase_delivery WHERE purchase_id = ? ORDER BY id DESC LIMIT 1";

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
     * Fetch up to {@code limit} delivery rows that are due for another attempt. Only rows with
     * {@code status IN ('CREATED','PENDING','ERROR')} and {@code next_attempt_at <= NOW()}
     * are returned. Ordered by {@code next_attempt_at ASC} so old work runs first.
     */
    public List<PurchaseDelivery> findPending(int limit) {
        // With limit 10 and 25 due rows, only the 10 with the earliest next_attempt_at come back;
        // a row due in the future or with a NULL next_attempt_at is left out whatever its status.
        final String sql = """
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
            // limit goes straight into LIMIT without checks; any range limits come from the
            // database.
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

    /**
     * Moves every row with this purchase_id to DELIVERED and stamps delivered_at and
     * last_attempt_at, but leaves attempt_count as it was; DELIVERED is not among findPending's
     * statuses, so the row stops being retried.
     */
    public int markDelivered(String purchaseId, String dmEventId, String relayUrls) {
        final String sql = """
            UPDATE purchase_delivery
            SET status = ?, dm_event_id = ?, relay_urls = ?, delivered_at = NOW(),
                last_attempt_at = NOW(), updated_at = NOW()
            WHERE purchase_id = ?
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, STATUS_DELIVERED);
            stmt.setString(2, dmEventId);
            stmt.setString(3, relayUrls);
            stmt.setString(4, purchaseId);

            // 0 means no row matched; the count is logged and returned rather than treated as an
            // error.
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
     * Counts the attempt and sets CLAIM_REQUIRED, which findPending does not select, so the row
     * waits for a claim instead of being retried.
     */
    public int markClaimRequired(String purchaseId) {
        final String sql = """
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

    /**
     * Sets only status and claimed_at; Timestamp.from fails on a null claimedAt before the
     * statement runs.
     */
    public int markClaimed(String purchaseId, Instant claimedAt) {
        final String sql = """
            UPDATE purchase_delivery
            SET status = ?, claimed_at = ?, updated_at = NOW()
            WHERE purchase_id = ?
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, STATUS_CLAIMED);
            stmt.setTimestamp(2, Timestamp.from(claimedAt));
            stmt.setString(3, purchaseId);

            // The delivery service logs a warning when this returns 0.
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
     * Sets ERROR and adds one to attempt_count; ERROR is among findPending's statuses, so the row
     * stays eligible for another attempt once next_attempt_at is due. Two failures in a row leave
     * attempt_count 2 higher and last_error_code holding the second code.
     */
    public int recordAttempt(String purchaseId, String errorCode) {
        final String sql = """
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
     * Reads columns by name, so a renamed column fails here with SQLException; the order of
     * arguments must follow the record's component order.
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
            toInstant(rs.getTimestamp("updated_at"))
        );
    }

    /**
     * ResultSet.getTimestamp returns null for SQL NULL, which is passed through rather than
     * converted.
     */
    private static Instant toInstant(Timestamp ts) {
        return ts == null ? null : ts.toInstant();
    }
}
