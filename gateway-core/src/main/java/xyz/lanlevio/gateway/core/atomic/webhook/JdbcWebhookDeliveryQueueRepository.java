/*
 * Stores outgoing webhook deliveries as rows of the webhook_deliveries table so that retries
 * survive restarts. insertPending adds a row with attempt_count 0. findDue picks the row up once
 * next_attempt_at has passed and its attempt count is still below the cap; markSucceeded then
 * closes it, or recordFailedAttempt reschedules it. Both update methods touch only rows whose
 * succeeded_at is still NULL, so a success is final. Each method borrows its own connection from
 * the DataSource, runs one statement and closes everything through try-with-resources, logging any
 * SQLException and rethrowing it as a RuntimeException.
 */
package xyz.lanlevio.gateway.core.atomic.webhook;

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
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * JDBC implementation of the durable webhook delivery queue.
 */
@Repository
public class JdbcWebhookDeliveryQueueRepository {

    private static final Logger log = LoggerFactory.getLogger(JdbcWebhookDeliveryQueueRepository.class);

    private final DataSource dataSource;

    public JdbcWebhookDeliveryQueueRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * In-memory image of one row: mapRow fills each component from the column of the same name,
     * and isSucceeded and isExhausted derive the row's state from succeededAt and attemptCount.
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
        /**
         * Builds a not-yet-attempted delivery with a random id, zero attempts and headers
         * defaulting to an empty JSON object. firstAttemptAt becomes nextAttemptAt, so passing the
         * current time makes the row due on the next findDue poll.
         */
        public static WebhookDeliveryRecord pending(UUID webhookId, String targetUrl,
                                                    String payloadJson, String headersJson,
                                                    Instant firstAttemptAt) {
            Instant now = Instant.now();
            return new WebhookDeliveryRecord(
                    UUID.randomUUID(), webhookId, targetUrl, payloadJson,
                    headersJson != null ? headersJson : "{}",
                    0, firstAttemptAt, null, null, null, now, now
            );
        }

        public boolean isSucceeded() { return succeededAt != null; }
        /**
         * The cap must match the attempt_count bound in findDue. If they differ, rows reported as
         * exhausted could still be picked up, or rows could be dropped early.
         */
        public boolean isExhausted() {
            // If MAX_ATTEMPTS were 5, a row with 5 failed attempts is exhausted here and is also
            // skipped by findDue's attempt_count < 5 filter.
            return succeededAt == null && attemptCount >= WebhookRetryPolicy.MAX_ATTEMPTS;
        }
    }

    /**
     * Insert a fresh pending delivery. Idempotency is the caller's concern -
     * enqueuing the same event twice creates two rows, each retried
     * independently.
     */
    public UUID insertPending(WebhookDeliveryRecord record) {
        // A null id is replaced by a fresh random one; otherwise the caller's id is kept.
        UUID id = record.id() != null ? record.id() : UUID.randomUUID();
        // attempt_count is written as 0 and both timestamps come from the database clock, so the
        // record's attemptCount, createdAt and updatedAt are not stored.
        String sql = """
                INSERT INTO webhook_deliveries
                    (id, webhook_id, target_url, payload, headers,
                     attempt_count, next_attempt_at, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, 0, ?, NOW(), NOW())
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setObject(1, id);
            stmt.setObject(2, record.webhookId());
            stmt.setString(3, record.targetUrl());
            // Payload and headers are bound as Types.OTHER so the driver sends the JSON text
            // untyped and the database converts it to the column's type instead of treating it as
            // varchar.
            stmt.setObject(4, record.payloadJson(), Types.OTHER);
            stmt.setObject(5, record.headersJson() != null ? record.headersJson() : "{}", Types.OTHER);
            // nextAttemptAt must be non-null: Timestamp.from throws NullPointerException before
            // any SQL runs, and the catch below handles only SQLException.
            stmt.setTimestamp(6, Timestamp.from(record.nextAttemptAt()));
            stmt.executeUpdate();
            log.info("webhook_delivery_enqueued id={} webhook_id={} next_attempt_at={}",
                    id, record.webhookId(), record.nextAttemptAt());
            return id;
        } catch (SQLException e) {
            log.error("webhook_delivery_enqueue_failed webhook_id={} error={}",
                    record.webhookId(), e.getMessage(), e);
            throw new RuntimeException("Failed to enqueue webhook delivery", e);
        }
    }

    public Optional<WebhookDeliveryRecord> findById(UUID id) {
        String sql = "SELECT * FROM webhook_deliveries WHERE id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setObject(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return Optional.of(mapRow(rs));
                return Optional.empty();
            }
        } catch (SQLException e) {
            log.error("webhook_delivery_find_failed id={} error={}", id, e.getMessage(), e);
            throw new RuntimeException("Failed to query webhook_deliveries", e);
        }
    }

    /**
     * Find deliveries whose next_attempt_at has passed, ordering by oldest
     * first. Never returns rows where succeeded_at IS NOT NULL.
     */
    public List<WebhookDeliveryRecord> findDue(Instant now, int batchSize) {
        String sql = """
                SELECT * FROM webhook_deliveries
                WHERE succeeded_at IS NULL
                  AND attempt_count < ?
                  AND next_attempt_at <= ?
                ORDER BY next_attempt_at ASC
                LIMIT ?
                """;
        // With now at 1000 s and batchSize 50, a row due at 990 with 2 attempts is returned ahead
        // of one due at 995. A row due at 1010, or one already succeeded, is left out, and at most
        // 50 rows come back.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // Attempt cap; it must equal the cap in isExhausted.
            stmt.setInt(1, WebhookRetryPolicy.MAX_ATTEMPTS);
            stmt.setTimestamp(2, Timestamp.from(now));
            stmt.setInt(3, batchSize);
            try (ResultSet rs = stmt.executeQuery()) {
                List<WebhookDeliveryRecord> out = new ArrayList<>();
                while (rs.next()) out.add(mapRow(rs));
                return out;
            }
        } catch (SQLException e) {
            log.error("webhook_delivery_find_due_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to query due webhook_deliveries", e);
        }
    }

    public List<WebhookDeliveryRecord> findByWebhookId(UUID webhookId, int limit, int offset) {
        // Newest-created first. Offset counts skipped rows, so limit 10 with offset 10 returns the
        // 11th to 20th most recent deliveries of the webhook.
        String sql = """
                SELECT * FROM webhook_deliveries
                WHERE webhook_id = ?
                ORDER BY created_at DESC
                LIMIT ? OFFSET ?
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setObject(1, webhookId);
            stmt.setInt(2, limit);
            stmt.setInt(3, offset);
            try (ResultSet rs = stmt.executeQuery()) {
                List<WebhookDeliveryRecord> out = new ArrayList<>();
                while (rs.next()) out.add(mapRow(rs));
                return out;
            }
        } catch (SQLException e) {
            log.error("webhook_delivery_find_by_webhook_failed webhook_id={} error={}",
                    webhookId, e.getMessage(), e);
            throw new RuntimeException("Failed to query webhook_deliveries by webhook_id", e);
        }
    }

    public int markSucceeded(UUID id, int httpStatus, Instant succeededAt) {
        // Counts the successful attempt itself by incrementing attempt_count in SQL, and clears
        // any error left by earlier failures.
        String sql = """
                UPDATE webhook_deliveries
                SET attempt_count = attempt_count + 1,
                    last_status = ?,
                    last_error = NULL,
                    succeeded_at = ?,
                    updated_at = NOW()
                WHERE id = ? AND succeeded_at IS NULL
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, httpStatus);
            stmt.setTimestamp(2, Timestamp.from(succeededAt));
            stmt.setObject(3, id);
            // Because of the succeeded_at IS NULL guard, a second call for the same id updates 0
            // rows. A result of 0 also means the id does not exist, and the return value does not
            // distinguish the two cases.
            int updated = stmt.executeUpdate();
            log.info("webhook_delivery_marked_succeeded id={} http_status={} rows={}",
                    id, httpStatus, updated);
            return updated;
        } catch (SQLException e) {
            log.error("webhook_delivery_mark_succeeded_failed id={} error={}", id, e.getMessage(), e);
            throw new RuntimeException("Failed to mark webhook delivery succeeded", e);
        }
    }

    /**
     * newAttemptCount is stored as given, not incremented, so the caller derives it, for example
     * turning a record's attemptCount of 2 into 3. Once it reaches MAX_ATTEMPTS, findDue stops
     * returning the row.
     */
    public int recordFailedAttempt(UUID id, int httpStatus, String errorMessage,
                                   int newAttemptCount, Instant nextAttemptAt) {
        // Error text is capped at 1024 characters: a 1500-character message keeps only its first
        // 1024, and null stays null.
        String truncated = errorMessage == null ? null
                : (errorMessage.length() > 1024 ? errorMessage.substring(0, 1024) : errorMessage);
        // The succeeded_at IS NULL guard keeps a late failure report from overwriting a row that
        // another attempt has already marked succeeded.
        String sql = """
                UPDATE webhook_deliveries
                SET attempt_count = ?,
                    last_status = ?,
                    last_error = ?,
                    next_attempt_at = ?,
                    updated_at = NOW()
                WHERE id = ? AND succeeded_at IS NULL
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, newAttemptCount);
            // Any status of zero or below is treated as having no HTTP response.
            if (httpStatus > 0) {
                stmt.setInt(2, httpStatus);
            } else {
                // Network errors etc. don't have an HTTP status; record NULL.
                stmt.setNull(2, Types.INTEGER);
            }
            stmt.setString(3, truncated);
            stmt.setTimestamp(4, Timestamp.from(nextAttemptAt));
            stmt.setObject(5, id);
            int updated = stmt.executeUpdate();
            log.warn("webhook_delivery_attempt_failed id={} attempt_count={} http_status={} next_attempt_at={} rows={}",
                    id, newAttemptCount, httpStatus, nextAttemptAt, updated);
            return updated;
        } catch (SQLException e) {
            log.error("webhook_delivery_record_attempt_failed id={} error={}", id, e.getMessage(), e);
            throw new RuntimeException("Failed to record webhook delivery attempt", e);
        }
    }

    private static WebhookDeliveryRecord mapRow(ResultSet rs) throws SQLException {
        // UUID columns are read with getObject and cast, which relies on the driver returning
        // java.util.UUID. last_status also uses getObject, so a NULL stays null instead of
        // becoming the 0 that getInt would give.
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

    /**
     * Nullable columns such as succeeded_at map to a null Instant instead of failing.
     */
    private static Instant toInstant(Timestamp ts) {
        return ts == null ? null : ts.toInstant();
    }
}
