/*
 * Persists outbound webhook deliveries in the webhook_deliveries table through JDBC, each method
 * opening and closing its own connection from the DataSource. Rows are enqueued by insertPending,
 * picked up by findDue once next_attempt_at has passed and fewer than five attempts exist, and
 * then closed with markSucceeded or rescheduled with recordFailedAttempt. Both update methods only
 * touch rows whose succeeded_at is still null, so a succeeded row stays final. Each SQLException
 * is logged and rethrown as a RuntimeException.
 */
package xyz.lanlevio.gateway.atomic.rest.webhook;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Persistent queue for outbound webhook deliveries.
 *
 * <p>Each delivery is stored as a row; due rows are polled, and after an
 * attempt the row is either marked succeeded or scheduled for its next
 * attempt at the caller-supplied time.
 *
 * <p>This class is only the persistence layer for that queue; it does not
 * perform the HTTP calls.
 */
@Repository
public class JdbcWebhookDeliveryQueueRepository {

    private static final Logger log = LoggerFactory.getLogger(JdbcWebhookDeliveryQueueRepository.class);

    private final DataSource dataSource;

    public JdbcWebhookDeliveryQueueRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Immutable snapshot of one delivery row; lastStatus, lastError and succeededAt stay null
     * until an attempt records them.
     */
    public record WebhookDeliveryRecord(
        UUID id,
        UUID webhookId,
        String targetUrl,
        String payloadJson,
        String headersJson,
        int attemptCount,
        Instant nextAttemptAt,
        Integer lastStatus,
        String lastError,
        Instant succeededAt,
        Instant createdAt,
        Instant updatedAt
    ) {
        /** Convenience: create a fresh row in PENDING state with attempt=0. */
        public static WebhookDeliveryRecord pending(
            UUID webhookId, String targetUrl, String payloadJson,
            String headersJson, Instant firstAttemptAt
        ) {
            // createdAt and updatedAt share one timestamp, and a null headersJson becomes an empty
            // JSON object.
            var now = Instant.now();
            return new WebhookDeliveryRecord(
                UUID.randomUUID(),
                webhookId, targetUrl, payloadJson, headersJson != null ? headersJson : "{}",
                0, firstAttemptAt, null, null, null, now, now
            );
        }

        public boolean isSucceeded() { return succeededAt != null; }
        /**
         * The limit of 5 matches the attempt_count bound used by findDue, so an exhausted row is
         * never returned by findDue.
         */
        public boolean isExhausted() {
            return succeededAt == null && attemptCount >= 5;
        }
    }

    /**
     * Inserts a pending row, using the record's id or a new random one.
     * Returns the id for traceability.
     */
    public UUID insertPending(WebhookDeliveryRecord record) {
        // The insert always starts attempt_count at 0 and lets the database stamp created_at and
        // updated_at, so those fields of the record are ignored.
        var id = record.id() != null ? record.id() : UUID.randomUUID();
        var sql = """
            INSERT INTO webhook_deliveries
                (id, webhook_id, target_url, payload, headers,
                 attempt_count, next_attempt_at, created_at, updated_at)
            VALUES (?, ?, ?, ?, ?, 0, ?, NOW(), NOW())
            """;
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(sql)) {
            stmt.setObject(1, id);
            stmt.setObject(2, record.webhookId());
            stmt.setString(3, record.targetUrl());
            // The JSON strings are bound with Types.OTHER rather than as plain strings, leaving
            // the database to convert them to the payload and headers column types.
            stmt.setObject(4, record.payloadJson(), Types.OTHER);
            stmt.setObject(5, record.headersJson() != null ? record.headersJson() : "{}", Types.OTHER);
            // nextAttemptAt must not be null: Timestamp.from throws a NullPointerException, which
            // the SQLException handler below does not catch.
            stmt.setTimestamp(6, Timestamp.from(record.nextAttemptAt()));
            stmt.executeUpdate();
            log.info("webhook_delivery_enqueued id={} webhook_id={} next_attempt_at={}",
                id, record.webhookId(), record.nextAttemptAt());
            // The id is returned even when the record carried its own, so callers can always rely
            // on the return value.
            return id;
        } catch (SQLException e) {
            log.error("webhook_delivery_enqueue_failed webhook_id={} error={}",
                record.webhookId(), e.getMessage(), e);
            throw new RuntimeException("Failed to enqueue webhook delivery", e);
        }
    }

    public Optional<WebhookDeliveryRecord> findById(UUID id) {
        var sql = "SELECT * FROM webhook_deliveries WHERE id = ?";
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(sql)) {
            stmt.setObject(1, id);
            try (var rs = stmt.executeQuery()) {
                // Only the first matching row is mapped; no row gives an empty Optional.
                if (rs.next()) return Optional.of(mapRow(rs));
                return Optional.empty();
            }
        } catch (SQLException e) {
            log.error("webhook_delivery_find_failed id={} error={}", id, e.getMessage(), e);
            throw new RuntimeException("Failed to query webhook_deliveries", e);
        }
    }

    /**
     * Returns up to {@code batchSize} rows that are due for attempt:
     * not yet succeeded, fewer than 5 attempts, and {@code next_attempt_at <= now}.
     */
    public List<WebhookDeliveryRecord> findDue(Instant now, int batchSize) {
        var sql = """
            SELECT * FROM webhook_deliveries
            WHERE succeeded_at IS NULL
              AND attempt_count < ?
              AND next_attempt_at <= ?
            ORDER BY next_attempt_at ASC
            LIMIT ?
            """;
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(sql)) {
            // The bound 5 is the same limit isExhausted checks. Rows come back earliest scheduled
            // first, so with batchSize 50 and 120 due rows the 50 with the oldest next_attempt_at
            // are returned and the rest wait for a later poll.
            stmt.setInt(1, 5);
            stmt.setTimestamp(2, Timestamp.from(now));
            stmt.setInt(3, batchSize);
            try (var rs = stmt.executeQuery()) {
                var out = new ArrayList<WebhookDeliveryRecord>();
                while (rs.next()) out.add(mapRow(rs));
                return out;
            }
        } catch (SQLException e) {
            log.error("webhook_delivery_find_due_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to query due webhook_deliveries", e);
        }
    }

    /**
     * Lists delivery rows for a given webhook subscription, newest first.
     */
    public List<WebhookDeliveryRecord> findByWebhookId(UUID webhookId, int limit, int offset) {
        // Orders by created_at rather than by next attempt, so limit 20 with offset 40 returns the
        // 41st to 60th most recently enqueued rows.
        var sql = """
            SELECT * FROM webhook_deliveries
            WHERE webhook_id = ?
            ORDER BY created_at DESC
            LIMIT ? OFFSET ?
            """;
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(sql)) {
            stmt.setObject(1, webhookId);
            stmt.setInt(2, limit);
            stmt.setInt(3, offset);
            try (var rs = stmt.executeQuery()) {
                var out = new ArrayList<WebhookDeliveryRecord>();
                while (rs.next()) out.add(mapRow(rs));
                return out;
            }
        } catch (SQLException e) {
            log.error("webhook_delivery_find_by_webhook_failed webhook_id={} error={}",
                webhookId, e.getMessage(), e);
            throw new RuntimeException("Failed to query webhook_deliveries by webhook_id", e);
        }
    }

    /**
     * Marks a row as succeeded. Idempotent (calling twice is a no-op the
     * second time).
     */
    public int markSucceeded(UUID id, int httpStatus, Instant succeededAt) {
        // The attempt counter is incremented in SQL, and the succeeded_at IS NULL guard makes a
        // second call update zero rows, which the returned count reports.
        var sql = """
            UPDATE webhook_deliveries
            SET attempt_count = attempt_count + 1,
                last_status = ?,
                last_error = NULL,
                succeeded_at = ?,
                updated_at = NOW()
            WHERE id = ? AND succeeded_at IS NULL
            """;
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, httpStatus);
            stmt.setTimestamp(2, Timestamp.from(succeededAt));
            stmt.setObject(3, id);
            var updated = stmt.executeUpdate();
            log.info("webhook_delivery_marked_succeeded id={} http_status={} rows={}",
                id, httpStatus, updated);
            return updated;
        } catch (SQLException e) {
            log.error("webhook_delivery_mark_succeeded_failed id={} error={}",
                id, e.getMessage(), e);
            throw new RuntimeException("Failed to mark webhook delivery succeeded", e);
        }
    }

    /**
     * Records a failed attempt: sets {@code attempt_count} to the given value,
     * stores the last HTTP status (null when not positive) and error, and sets
     * {@code next_attempt_at} to the caller-supplied time.
     */
    public int recordFailedAttempt(UUID id, int httpStatus, String errorMessage, int newAttemptCount, Instant nextAttemptAt) {
        // Truncate error to avoid bloating the row.
        var truncated = errorMessage == null ? null :
            (errorMessage.length() > 1024 ? errorMessage.substring(0, 1024) : errorMessage);
        // Unlike markSucceeded, attempt_count is set to the caller's value rather than
        // incremented; passing 5 or more takes the row out of findDue for good.
        var sql = """
            UPDATE webhook_deliveries
            SET attempt_count = ?,
                last_status = ?,
                last_error = ?,
                next_attempt_at = ?,
                updated_at = NOW()
            WHERE id = ? AND succeeded_at IS NULL
            """;
        try (var conn = dataSource.getConnection();
             var stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, newAttemptCount);
            if (httpStatus > 0) stmt.setInt(2, httpStatus);
            else stmt.setNull(2, Types.INTEGER);
            // The stored error is at most 1024 characters, so a 3000-character message keeps only
            // its first 1024.
            stmt.setString(3, truncated);
            stmt.setTimestamp(4, Timestamp.from(nextAttemptAt));
            stmt.setObject(5, id);
            // Returns 0 when the id is unknown or the row has already succeeded, so a late failure
            // report cannot overwrite a success.
            var updated = stmt.executeUpdate();
            log.warn("webhook_delivery_attempt_failed id={} attempt_count={} http_status={} next_attempt_at={} rows={}",
                id, newAttemptCount, httpStatus, nextAttemptAt, updated);
            return updated;
        } catch (SQLException e) {
            log.error("webhook_delivery_record_attempt_failed id={} error={}",
                id, e.getMessage(), e);
            throw new RuntimeException("Failed to record webhook delivery attempt", e);
        }
    }

    private static WebhookDeliveryRecord mapRow(ResultSet rs) throws SQLException {
        // Columns are read by name, so the SELECT * queries do not depend on column order;
        // last_status is read with getObject so a SQL NULL stays null instead of becoming 0.
        return new WebhookDeliveryRecord(
            (UUID) rs.getObject("id"),
            (UUID) rs.getObject("webhook_id"),
            rs.getString("target_url"),
            rs.getString("payload"),
            rs.getString("headers"),
            rs.getInt("attempt_count"),
            toInstant(rs.getTimestamp("next_attempt_at")),
            (Integer) rs.getObject("last_status"),
            rs.getString("last_error"),
            toInstant(rs.getTimestamp("succeeded_at")),
            toInstant(rs.getTimestamp("created_at")),
            toInstant(rs.getTimestamp("updated_at"))
        );
    }

    private static Instant toInstant(Timestamp ts) {
        // Nullable timestamp columns such as succeeded_at map to null instead of throwing.
        return ts == null ? null : ts.toInstant();
    }
}
