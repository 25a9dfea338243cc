/*
 * Stores and queries voucher_send rows over plain JDBC, turning each result row into the
 * VoucherSend record through mapRow and writing a record back column by column in save. Each
 * public method takes its own connection from the DataSource and runs one statement, or one short
 * transaction. Most methods log a SQLException and rethrow it as RuntimeException. Lookups serve
 * conflict and idempotency checks and the background workers (retry, reclaim, stalled DM, expiry
 * and orphaned swaps). Single-column updates share executeUpdate and never touch version. A second
 * table, voucher_send_pre_swap_blinding, holds per-output blinding data, written in one
 * transaction that guardReplace protects with a row lock. A lease column and an attempt counter on
 * voucher_send coordinate orphan recovery between workers.
 */
package xyz.lanlevio.gateway.core.atomic.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * JDBC repository implementation for voucher_send entities, using plain JDBC.
 */
@Repository("jdbcVoucherSendRepository")
public class VoucherSendJdbcRepository {

    /**
     * Events are logged as snake_case names followed by key=value pairs, and the SQLException is
     * passed last so SLF4J prints its stack trace. findBySenderPubkey shortens sender keys through
     * truncatePubkey before logging them.
     */
    private static final Logger log = LoggerFactory.getLogger(VoucherSendJdbcRepository.class);

    // Terminal states: no further processing
    private static final List<String> TERMINAL_STATES =
            List.of("COMPLETED", "RECLAIMED", "CANCELLED", "FAILED", "EXPIRED");

    // States eligible for retry worker processing
    private static final List<String> RETRYABLE_STATES =
            List.of("SPLIT_ERROR", "DM_ERROR", "DM_RETRY_PENDING");

    // ── Blocking state exclusions for same-voucher conflict detection ──
    // voucher_id participates in a blocking state when it is referenced by a voucher_send
    // row whose current_state is NOT in this list. DM_ERROR is not in the list, so a
    // voucher in DM_ERROR still blocks a new send.
    private static final List<String> BLOCKS_NEW_SEND_EXCLUSIONS = List.of(
            "COMPLETED", "RECLAIMED", "CANCELLED", "FAILED", "EXPIRED", "RECLAIM_READY"
    );

    /**
     * Every method borrows a fresh connection from this source and closes it before returning, so
     * no connection or transaction spans two calls. Only writePreSwapBlinding and
     * incrementOrphanRecoveryAttempts run more than one statement on a single connection.
     */
    private final DataSource dataSource;

    /**
     * Spring injects the DataSource through this sole constructor. Nothing is checked here, so a
     * null source only fails at the first method that opens a connection.
     */
    public VoucherSendJdbcRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Domain record representing a row in the voucher_send table.
     */
    public record VoucherSend(
            Long id,
            String sendId,
            String senderPubkey,
            String recipientPubkey,
            String sourceToken,
            long amount,
            Long faceValue,
            String faceUnit,
            Integer faceDecimals,
            String voucherId,
            String memo,
            String paymentRequestId,
            String issuerId,
            String backingStrategy,
            String sendToken,
            String keepToken,
            Long keepFaceValue,
            String status,
            String currentState,
            int version,
            int retryCount,
            String lastErrorCode,
            Instant nextRetryAt,
            Instant expiresAt,
            Instant lastStateChangeAt,
            String idempotencyKey,
            String requestHash,
            String tokenFingerprint,
            String dmEventId,
            Instant createdAt,
            Instant updatedAt,
            Instant completedAt,
            boolean fullSend,
            Instant voucherExpiresAt,
            // Multi-part send: bundleId groups the rows, bundleTotal is the whole send,
            // bundlePartIndex/bundlePartCount the slice this row carries.
            String bundleId,
            Long bundleTotal,
            Integer bundlePartIndex,
            Integer bundlePartCount,
            String bundlePartId,
            Integer bundleAttempt,
            String sentVoucherId,
            // Serialized witnesses of the spent input.
            String witnesses) {

        /**
         * Returns a new mutable Builder. Unset reference fields stay null, and the primitive ones
         * (amount, version, retryCount, fullSend) default to 0 or false.
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Plain mutable holder with no synchronization. Each setter returns the same instance so
         * calls chain, and build() can be called repeatedly, each call capturing the values set so
         * far.
         */
        public static class Builder {
            /**
             * Database-side key. save() never binds it, so a value set here has no effect on
             * insert and is only filled in when mapRow reads a row back.
             */
            private Long id;
            private String sendId;
            private String senderPubkey;
            private String recipientPubkey;
            private String sourceToken;
            /**
             * Primitive, so a builder that never sets amount produces 0, and save() writes 0
             * rather than NULL.
             */
            private long amount;
            private Long faceValue;
            private String faceUnit;
            private Integer faceDecimals;
            private String voucherId;
            private String memo;
            private String paymentRequestId;
            private String issuerId;
            private String backingStrategy;
            private String sendToken;
            private String keepToken;
            private Long keepFaceValue;
            private String status;
            private String currentState;
            /**
             * Defaults to 0 when unset. guardReplace compares the stored version column against an
             * expected value, so the version written on insert is the starting point for that
             * check.
             */
            private int version;
            /**
             * Starts at whatever is set here; incrementRetryCount later adds one inside SQL rather
             * than through this field.
             */
            private int retryCount;
            private String lastErrorCode;
            private Instant nextRetryAt;
            private Instant expiresAt;
            private Instant lastStateChangeAt;
            private String idempotencyKey;
            private String requestHash;
            private String tokenFingerprint;
            private String dmEventId;
            private Instant createdAt;
            private Instant updatedAt;
            private Instant completedAt;
            /**
             * Maps to the is_full_send column; it defaults to false when the builder never sets
             * it.
             */
            private boolean fullSend;
            private Instant voucherExpiresAt;
            private String bundleId;
            private Long bundleTotal;
            private Integer bundlePartIndex;
            private Integer bundlePartCount;
            private String bundlePartId;
            private Integer bundleAttempt;
            /**
             * save() does not write sent_voucher_id; only updateSplitResult sets that column, and
             * mapRow reads it back into this component.
             */
            private String sentVoucherId;
            private String witnesses;

            /**
             * Each setter stores its argument as given, with no null, blank or range check, and
             * returns this for chaining.
             */
            public Builder id(Long id) { this.id = id; return this; }
            public Builder sendId(String sendId) { this.sendId = sendId; return this; }
            public Builder senderPubkey(String senderPubkey) { this.senderPubkey = senderPubkey; return this; }
            public Builder recipientPubkey(String recipientPubkey) { this.recipientPubkey = recipientPubkey; return this; }
            public Builder sourceToken(String sourceToken) { this.sourceToken = sourceToken; return this; }
            public Builder amount(long amount) { this.amount = amount; return this; }
            public Builder faceValue(Long faceValue) { this.faceValue = faceValue; return this; }
            public Builder faceUnit(String faceUnit) { this.faceUnit = faceUnit; return this; }
            public Builder faceDecimals(Integer faceDecimals) { this.faceDecimals = faceDecimals; return this; }
            public Builder voucherId(String voucherId) { this.voucherId = voucherId; return this; }
            public Builder memo(String memo) { this.memo = memo; return this; }
            public Builder paymentRequestId(String paymentRequestId) { this.paymentRequestId = paymentRequestId; return this; }
            public Builder issuerId(String issuerId) { this.issuerId = issuerId; return this; }
            public Builder backingStrategy(String backingStrategy) { this.backingStrategy = backingStrategy; return this; }
            public Builder sendToken(String sendToken) { this.sendToken = sendToken; return this; }
            public Builder keepToken(String keepToken) { this.keepToken = keepToken; return this; }
            public Builder keepFaceValue(Long keepFaceValue) { this.keepFaceValue = keepFaceValue; return this; }
            public Builder status(String status) { this.status = status; return this; }
            public Builder currentState(String currentState) { this.currentState = currentState; return this; }
            public Builder version(int version) { this.version = version; return this; }
            public Builder retryCount(int retryCount) { this.retryCount = retryCount; return this; }
            public Builder lastErrorCode(String lastErrorCode) { this.lastErrorCode = lastErrorCode; return this; }
            public Builder nextRetryAt(Instant nextRetryAt) { this.nextRetryAt = nextRetryAt; return this; }
            public Builder expiresAt(Instant expiresAt) { this.expiresAt = expiresAt; return this; }
            public Builder lastStateChangeAt(Instant lastStateChangeAt) { this.lastStateChangeAt = lastStateChangeAt; return this; }
            public Builder idempotencyKey(String idempotencyKey) { this.idempotencyKey = idempotencyKey; return this; }
            public Builder requestHash(String requestHash) { this.requestHash = requestHash; return this; }
            public Builder tokenFingerprint(String tokenFingerprint) { this.tokenFingerprint = tokenFingerprint; return this; }
            public Builder dmEventId(String dmEventId) { this.dmEventId = dmEventId; return this; }
            public Builder createdAt(Instant createdAt) { this.createdAt = createdAt; return this; }
            public Builder updatedAt(Instant updatedAt) { this.updatedAt = updatedAt; return this; }
            public Builder completedAt(Instant completedAt) { this.completedAt = completedAt; return this; }
            public Builder fullSend(boolean fullSend) { this.fullSend = fullSend; return this; }
            public Builder voucherExpiresAt(Instant voucherExpiresAt) { this.voucherExpiresAt = voucherExpiresAt; return this; }
            public Builder bundleId(String bundleId) { this.bundleId = bundleId; return this; }
            public Builder bundleTotal(Long bundleTotal) { this.bundleTotal = bundleTotal; return this; }
            public Builder bundlePartIndex(Integer bundlePartIndex) { this.bundlePartIndex = bundlePartIndex; return this; }
            public Builder bundlePartCount(Integer bundlePartCount) { this.bundlePartCount = bundlePartCount; return this; }
            public Builder bundlePartId(String bundlePartId) { this.bundlePartId = bundlePartId; return this; }
            public Builder bundleAttempt(Integer bundleAttempt) { this.bundleAttempt = bundleAttempt; return this; }
            public Builder sentVoucherId(String sentVoucherId) { this.sentVoucherId = sentVoucherId; return this; }
            public Builder witnesses(String witnesses) { this.witnesses = witnesses; return this; }

            /**
             * Arguments are passed by position in the record's component order. A new component
             * has to be added here, in mapRow, and in save's column list and bindings if it is to
             * be persisted.
             */
            public VoucherSend build() {
                return new VoucherSend(
                        id, sendId, senderPubkey, recipientPubkey, sourceToken, amount,
                        faceValue, faceUnit, faceDecimals, voucherId, memo, paymentRequestId, issuerId,
                        backingStrategy, sendToken, keepToken, keepFaceValue, status,
                        currentState, version, retryCount, lastErrorCode, nextRetryAt,
                        expiresAt, lastStateChangeAt, idempotencyKey, requestHash,
                        tokenFingerprint, dmEventId, createdAt, updatedAt, completedAt,
                        fullSend, voucherExpiresAt, bundleId, bundleTotal, bundlePartIndex,
                        bundlePartCount, bundlePartId, bundleAttempt, sentVoucherId,
                        witnesses);
            }
        }
    }

    // ── Save / INSERT ──────────────────────────────────────────

    public void save(VoucherSend send) {
        // Forty columns and forty placeholders, listed in the same order as the bindings below. id
        // and sent_voucher_id are not part of the insert.
        String sql = """
                INSERT INTO voucher_send (
                    send_id, sender_pubkey, recipient_pubkey, source_token, amount,
                    face_value, face_unit, face_decimals, voucher_id, memo,
                    payment_request_id, issuer_id, backing_strategy,
                    send_token, keep_token, keep_face_value, status, current_state, version,
                    retry_count, last_error_code, next_retry_at, expires_at, last_state_change_at,
                    idempotency_key, request_hash, token_fingerprint, dm_event_id,
                    created_at, updated_at, completed_at, is_full_send, voucher_expires_at,
                    bundle_id, bundle_total, bundle_part_index, bundle_part_count, bundle_part_id, bundle_attempt,
                    witnesses
                ) VALUES (
                    ?, ?, ?, ?, ?,
                    ?, ?, ?, ?, ?,
                    ?, ?, ?,
                    ?, ?, ?, ?, ?, ?,
                    ?, ?, ?, ?, ?,
                    ?, ?, ?, ?,
                    ?, ?, ?, ?, ?,
                    ?, ?, ?, ?, ?, ?,
                    ?
                )
                """;

        // try-with-resources closes the statement and then the connection, even when binding or
        // execution throws. The insert commits according to whatever commit mode the connection is
        // in.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // i walks the parameter index from 1 to 40, and each bind consumes one slot.
            // Reordering a line without reordering the column list would silently write values
            // into the wrong columns.
            int i = 1;
            stmt.setString(i++, send.sendId());
            stmt.setString(i++, send.senderPubkey());
            stmt.setString(i++, send.recipientPubkey());
            stmt.setString(i++, send.sourceToken());
            stmt.setLong(i++, send.amount());
            // Boxed numeric fields go through setNullableLong or setNullableInt, so null becomes a
            // typed SQL NULL instead of a NullPointerException from unboxing.
            setNullableLong(stmt, i++, send.faceValue());
            stmt.setString(i++, send.faceUnit());
            setNullableInt(stmt, i++, send.faceDecimals());
            stmt.setString(i++, send.voucherId());
            stmt.setString(i++, send.memo());
            stmt.setString(i++, send.paymentRequestId());
            stmt.setString(i++, send.issuerId());
            stmt.setString(i++, send.backingStrategy());
            stmt.setString(i++, send.sendToken());
            stmt.setString(i++, send.keepToken());
            setNullableLong(stmt, i++, send.keepFaceValue());
            stmt.setString(i++, send.status());
            stmt.setString(i++, send.currentState());
            stmt.setInt(i++, send.version());
            stmt.setInt(i++, send.retryCount());
            stmt.setString(i++, send.lastErrorCode());
            // toTimestamp turns a null Instant into a null Timestamp, so unset times are stored as
            // NULL.
            stmt.setTimestamp(i++, toTimestamp(send.nextRetryAt()));
            stmt.setTimestamp(i++, toTimestamp(send.expiresAt()));
            stmt.setTimestamp(i++, toTimestamp(send.lastStateChangeAt()));
            stmt.setString(i++, send.idempotencyKey());
            stmt.setString(i++, send.requestHash());
            stmt.setString(i++, send.tokenFingerprint());
            stmt.setString(i++, send.dmEventId());
            stmt.setTimestamp(i++, toTimestamp(send.createdAt()));
            stmt.setTimestamp(i++, toTimestamp(send.updatedAt()));
            stmt.setTimestamp(i++, toTimestamp(send.completedAt()));
            stmt.setBoolean(i++, send.fullSend());
            stmt.setTimestamp(i++, toTimestamp(send.voucherExpiresAt()));
            stmt.setString(i++, send.bundleId());
            setNullableLong(stmt, i++, send.bundleTotal());
            setNullableInt(stmt, i++, send.bundlePartIndex());
            setNullableInt(stmt, i++, send.bundlePartCount());
            stmt.setString(i++, send.bundlePartId());
            setNullableInt(stmt, i++, send.bundleAttempt());
            // The fortieth and last parameter uses i without incrementing it.
            stmt.setString(i, send.witnesses());

            // The affected-row count is not checked. Any database error, such as a constraint
            // violation, arrives as SQLException and goes to the catch below.
            stmt.executeUpdate();
            log.info("voucher_send_saved send_id={}", send.sendId());
        } catch (SQLException e) {
            log.error("voucher_send_save_failed send_id={} error={}",
                    send.sendId(), e.getMessage(), e);
            // Callers get an unchecked RuntimeException whose cause is the SQLException; nothing
            // is retried here.
            throw new RuntimeException("Failed to save voucher send", e);
        }
    }

    // ── Lookup queries ─────────────────────────────────────────

    public Optional<VoucherSend> findById(String sendId) {
        // Matches the send_id column, not the numeric id column.
        String sql = "SELECT * FROM voucher_send WHERE send_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, sendId);

            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row is mapped; any further rows with the same send_id are
                // ignored.
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            log.error("voucher_send_find_by_id_failed send_id={} error={}",
                    sendId, e.getMessage(), e);
            throw new RuntimeException("Failed to find voucher send", e);
        }
    }

    /**
     * Finds the COMPLETED voucher_send row whose paymentRequestId matches.
     * Returns the highest-ID completed row if multiple exist.
     */
    public Optional<VoucherSend> findDeliveredByPaymentRequestId(String paymentRequestId) {
        // Filters on the status column, not current_state. With several matching rows the highest
        // id wins. A null paymentRequestId matches nothing, because payment_request_id = NULL is
        // never true in SQL.
        String sql = "SELECT * FROM voucher_send"
                + " WHERE payment_request_id = ?"
                + " AND status = 'COMPLETED'"
                + " ORDER BY id DESC LIMIT 1";
        // Unlike most lookups here, this one does not log on failure; it only wraps the
        // SQLException.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, paymentRequestId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to find voucher send by payment request id", e);
        }
        // Reached only when the query returned no row, because the catch above always throws.
        return Optional.empty();
    }

    public Optional<VoucherSend> findByIdempotencyKey(String key) {
        // A null key matches no row, since idempotency_key = NULL is never true. If several rows
        // share a key, only the first one read is returned.
        String sql = "SELECT * FROM voucher_send WHERE idempotency_key = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, key);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            log.error("voucher_send_find_by_idempotency_key_failed key={} error={}",
                    key, e.getMessage(), e);
            throw new RuntimeException("Failed to find voucher send by idempotency key", e);
        }
    }

    /**
     * Finds an active voucher_send row for the given voucher ID, i.e. one whose
     * current_state is not in {@code BLOCKS_NEW_SEND_EXCLUSIONS}.
     * Returns the first matching row, or empty if the voucher has no active send.
     */
    public Optional<VoucherSend> findActiveByVoucherId(String voucherId) {
        // One "?" is generated per exclusion and bound after voucher_id. With the six exclusions
        // the statement takes seven parameters: voucher_id at 1, the states at 2..7. RECLAIM_READY
        // is excluded, while SPLIT_ERROR is not, so a send in SPLIT_ERROR that the retry worker
        // still picks up blocks a new send. NOT IN never matches a NULL current_state, so
        // such rows never count as active. There is no ORDER BY, so when several rows qualify,
        // which one LIMIT 1 returns is unspecified.
        String placeholders = String.join(",",
                BLOCKS_NEW_SEND_EXCLUSIONS.stream().map(s -> "?").toList());
        // The placeholder list comes from the constant, not from the caller. voucherId is the only
        // caller value and it is bound as a parameter, not concatenated into the SQL.
        String sql = "SELECT * FROM voucher_send WHERE voucher_id = ?"
                + " AND current_state NOT IN (" + placeholders + ") LIMIT 1";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, voucherId);
            for (int i = 0; i < BLOCKS_NEW_SEND_EXCLUSIONS.size(); i++) {
                stmt.setString(i + 2, BLOCKS_NEW_SEND_EXCLUSIONS.get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            log.error("voucher_send_find_active_by_voucher_id_failed voucher_id={} error={}",
                    voucherId, e.getMessage(), e);
            throw new RuntimeException("Failed to find active voucher send", e);
        }
    }

    /**
     * Newest rows first by created_at. offset skips that many rows before limit rows are taken, so
     * the third page of 20 uses limit 20 and offset 40. Rows with equal created_at have no fixed
     * order between them, so they can move across page boundaries.
     */
    public List<VoucherSend> findBySenderPubkey(String pubkey, int limit, int offset) {
        String sql = "SELECT * FROM voucher_send WHERE sender_pubkey = ? "
                + "ORDER BY created_at DESC LIMIT ? OFFSET ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, pubkey);
            stmt.setInt(2, limit);
            stmt.setInt(3, offset);

            try (ResultSet rs = stmt.executeQuery()) {
                List<VoucherSend> results = new ArrayList<>();
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
                return results;
            }
        } catch (SQLException e) {
            // Logs the first eight characters of the pubkey followed by "..."; a key of eight
            // characters or fewer, or null, is logged as is.
            log.error("voucher_send_find_by_sender_pubkey_failed pubkey={} error={}",
                    truncatePubkey(pubkey), e.getMessage(), e);
            throw new RuntimeException("Failed to find voucher sends by sender", e);
        }
    }

    /**
     * Returns every row in one of the three retryable states whose next_retry_at is at or before
     * the caller's instant, oldest first. There is no limit, and a NULL next_retry_at never
     * matches.
     */
    public List<VoucherSend> findPendingRetries(Instant now) {
        // Three placeholders for the retryable states fill slots 1 to 3, so the time bound takes
        // slot 4.
        String placeholders = String.join(",", RETRYABLE_STATES.stream().map(s -> "?").toList());
        String sql = "SELECT * FROM voucher_send "
                + "WHERE current_state IN (" + placeholders + ") "
                + "AND next_retry_at <= ? "
                + "ORDER BY next_retry_at ASC";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            for (int i = 0; i < RETRYABLE_STATES.size(); i++) {
                stmt.setString(i + 1, RETRYABLE_STATES.get(i));
            }
            // The cutoff is the caller's clock, unlike findReadyForWorker, which compares with the
            // database's NOW(). Timestamp.from throws NullPointerException on a null instant, so
            // now must be set.
            stmt.setTimestamp(RETRYABLE_STATES.size() + 1, Timestamp.from(now));

            try (ResultSet rs = stmt.executeQuery()) {
                List<VoucherSend> results = new ArrayList<>();
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
                return results;
            }
        } catch (SQLException e) {
            log.error("voucher_send_find_pending_retries_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to find pending retries", e);
        }
    }

    /**
     * The given values are matched against current_state; the status column is not consulted.
     * There is no ORDER BY and no LIMIT, so every match is loaded in unspecified order.
     */
    public List<VoucherSend> findByStatusIn(List<String> statuses) {
        // A null or empty list returns an empty list without running a query, since IN () is not
        // valid SQL.
        if (statuses == null || statuses.isEmpty()) {
            return List.of();
        }

        // One bound placeholder per entry; duplicate entries only repeat a value inside IN and do
        // not change the result.
        String placeholders = String.join(",", statuses.stream().map(s -> "?").toList());
        String sql = "SELECT * FROM voucher_send WHERE current_state IN (" + placeholders + ")";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            for (int i = 0; i < statuses.size(); i++) {
                stmt.setString(i + 1, statuses.get(i));
            }

            try (ResultSet rs = stmt.executeQuery()) {
                List<VoucherSend> results = new ArrayList<>();
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
                return results;
            }
        } catch (SQLException e) {
            log.error("voucher_send_find_by_status_in_failed statuses={} error={}",
                    statuses, e.getMessage(), e);
            throw new RuntimeException("Failed to find voucher sends by status", e);
        }
    }

    /**
     * Same state filter as findByStatusIn, plus expires_at strictly before the database's NOW().
     * Rows whose expires_at is NULL never match.
     */
    public List<VoucherSend> findExpired(List<String> statuses) {
        // Same short-circuit as findByStatusIn: no list, no query, empty result.
        if (statuses == null || statuses.isEmpty()) {
            return List.of();
        }

        String placeholders = String.join(",", statuses.stream().map(s -> "?").toList());
        String sql = "SELECT * FROM voucher_send WHERE current_state IN ("
                + placeholders + ") AND expires_at < NOW()";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            for (int i = 0; i < statuses.size(); i++) {
                stmt.setString(i + 1, statuses.get(i));
            }

            try (ResultSet rs = stmt.executeQuery()) {
                List<VoucherSend> results = new ArrayList<>();
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
                return results;
            }
        } catch (SQLException e) {
            log.error("voucher_send_find_expired_failed statuses={} error={}",
                    statuses, e.getMessage(), e);
            throw new RuntimeException("Failed to find expired voucher sends", e);
        }
    }

    /**
     * Finds sends in RECLAIM_READY state older than the given threshold.
     */
    public List<VoucherSend> findReclaimReady(Instant threshold, int limit) {
        // Oldest last_state_change_at first, strictly before threshold and capped at limit, so a
        // worker drains the longest-waiting rows first. A threshold of now minus 10 minutes
        // returns rows whose last_state_change_at is more than 10 minutes old.
        String sql = """
                SELECT * FROM voucher_send
                WHERE current_state = 'RECLAIM_READY' AND last_state_change_at < ?
                ORDER BY last_state_change_at ASC
                LIMIT ?
                """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // threshold must be non-null, because Timestamp.from throws on null.
            stmt.setTimestamp(1, Timestamp.from(threshold));
            stmt.setInt(2, limit);

            try (ResultSet rs = stmt.executeQuery()) {
                List<VoucherSend> results = new ArrayList<>();
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
                return results;
            }
        } catch (SQLException e) {
            log.error("voucher_send_find_reclaim_ready_failed threshold={} error={}",
                    threshold, e.getMessage(), e);
            throw new RuntimeException("Failed to find reclaim-ready voucher sends", e);
        }
    }

    /**
     * Finds sends stuck in DM_SENT state older than the given threshold.
     */
    public List<VoucherSend> findStalledDmSent(Instant threshold, int limit) {
        // Same shape as findReclaimReady, with current_state DM_SENT: strictly older than
        // threshold, oldest first, at most limit rows.
        String sql = """
                SELECT * FROM voucher_send
                WHERE current_state = 'DM_SENT' AND last_state_change_at < ?
                ORDER BY last_state_change_at ASC
                LIMIT ?
                """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(threshold));
            stmt.setInt(2, limit);

            try (ResultSet rs = stmt.executeQuery()) {
                List<VoucherSend> results = new ArrayList<>();
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
                return results;
            }
        } catch (SQLException e) {
            log.error("voucher_send_find_stalled_dm_sent_failed threshold={} error={}",
                    threshold, e.getMessage(), e);
            throw new RuntimeException("Failed to find stalled DM_SENT voucher sends", e);
        }
    }

    /**
     * Nullifies keep_token and keep_face_value for voucher sends in terminal states
     * where created_at is older than the given threshold.
     */
    public int clearExpiredKeepTokens(Instant threshold) {
        // The inline state list holds the same five names as TERMINAL_STATES, but editing one does
        // not change the other. Age is measured from created_at, not from when the row reached its
        // terminal state, so an old send that finished a moment ago qualifies at once.
        String sql = """
                UPDATE voucher_send SET keep_token = NULL, keep_face_value = NULL, updated_at = ?
                WHERE keep_token IS NOT NULL AND created_at < ?
                AND current_state IN ('COMPLETED', 'RECLAIMED', 'CANCELLED', 'FAILED', 'EXPIRED')
                """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // updated_at comes from the JVM clock, while queries such as findExpired compare with
            // the database's NOW(); the two clocks can differ.
            Timestamp now = Timestamp.from(Instant.now());
            stmt.setTimestamp(1, now);
            stmt.setTimestamp(2, Timestamp.from(threshold));

            // Returns the number of rows cleared. The keep_token IS NOT NULL condition skips rows
            // cleared earlier, so a repeated run with the same threshold returns 0.
            int updated = stmt.executeUpdate();
            // Logs only when something changed, so idle sweeps stay quiet at info level.
            if (updated > 0) {
                log.info("voucher_send_clear_expired_keep_tokens count={}", updated);
            }
            return updated;
        } catch (SQLException e) {
            log.error("voucher_send_clear_expired_keep_tokens_failed error={}",
                    e.getMessage(), e);
            throw new RuntimeException("Failed to clear expired keep tokens", e);
        }
    }

    // ── Targeted UPDATEs (NO version increment) ────────────────

    public void storeReclaimedToken(String sendId, String token) {
        // Overwrites send_token without checking current_state or version. An unknown sendId
        // updates no row, which shows up only as updated=0 in executeUpdate's debug log.
        String sql = "UPDATE voucher_send SET send_token = ?, updated_at = ? WHERE send_id = ?";
        // executeUpdate prepares the statement and then runs this lambda to bind the three
        // parameters before executing.
        executeUpdate(sql, sendId, "storeReclaimedToken",
                stmt -> {
                    stmt.setString(1, token);
                    stmt.setTimestamp(2, Timestamp.from(Instant.now()));
                    stmt.setString(3, sendId);
                });
    }

    /**
     * Same state filter as findPendingRetries, but compared with the database's NOW() and capped
     * at limit, oldest next_retry_at first.
     */
    public List<VoucherSend> findReadyForWorker(int limit) {
        String placeholders = String.join(",", RETRYABLE_STATES.stream().map(s -> "?").toList());
        String sql = "SELECT * FROM voucher_send "
                + "WHERE current_state IN (" + placeholders + ") "
                + "AND next_retry_at <= NOW() "
                + "ORDER BY next_retry_at ASC LIMIT ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            for (int i = 0; i < RETRYABLE_STATES.size(); i++) {
                stmt.setString(i + 1, RETRYABLE_STATES.get(i));
            }
            // limit follows the three state placeholders, so it is bound at slot 4.
            stmt.setInt(RETRYABLE_STATES.size() + 1, limit);

            try (ResultSet rs = stmt.executeQuery()) {
                List<VoucherSend> results = new ArrayList<>();
                while (rs.next()) {
                    results.add(mapRow(rs));
                }
                return results;
            }
        } catch (SQLException e) {
            log.error("voucher_send_find_ready_for_worker_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to find sends ready for worker", e);
        }
    }

    /**
     * Writes all split outputs in one UPDATE, so readers never see a send_token without its
     * matching keep_token. No state or version condition applies, and this is the only method that
     * sets sent_voucher_id.
     */
    public void updateSplitResult(String sendId, String sendToken, String keepToken,
                                   Long keepFaceValue, boolean isFullSend,
                                   String backingStrategy, String sentVoucherId) {
        String sql = """
                UPDATE voucher_send
                SET send_token = ?, keep_token = ?, keep_face_value = ?,
                    is_full_send = ?, backing_strategy = ?, sent_voucher_id = ?, updated_at = ?
                WHERE send_id = ?
                """;
        executeUpdate(sql, sendId, "updateSplitResult",
                stmt -> {
                    stmt.setString(1, sendToken);
                    stmt.setString(2, keepToken);
                    // A null keepFaceValue is stored as a typed SQL NULL rather than failing on
                    // unboxing.
                    setNullableLong(stmt, 3, keepFaceValue);
                    stmt.setBoolean(4, isFullSend);
                    stmt.setString(5, backingStrategy);
                    stmt.setString(6, sentVoucherId);
                    // updated_at uses the JVM clock at bind time.
                    stmt.setTimestamp(7, Timestamp.from(Instant.now()));
                    stmt.setString(8, sendId);
                });
    }

    /**
     * Overwrites any earlier dm_event_id; an unknown sendId updates nothing and raises no error.
     */
    public void updateDmEventId(String sendId, String dmEventId) {
        String sql = "UPDATE voucher_send SET dm_event_id = ?, updated_at = ? WHERE send_id = ?";
        executeUpdate(sql, sendId, "updateDmEventId",
                stmt -> {
                    stmt.setString(1, dmEventId);
                    stmt.setTimestamp(2, Timestamp.from(Instant.now()));
                    stmt.setString(3, sendId);
                });
    }

    /**
     * split_attempted_at is the column findOrphanedSwapCandidates ages against. Restamping it
     * pushes the send out of candidacy until the caller's olderThan cutoff passes the new value.
     */
    public void updateSplitAttemptedAt(String sendId) {
        String sql = "UPDATE voucher_send SET split_attempted_at = ?, updated_at = ? WHERE send_id = ?";
        executeUpdate(sql, sendId, "updateSplitAttemptedAt",
                stmt -> {
                    // One Timestamp serves both columns, so split_attempted_at and updated_at hold
                    // the same instant.
                    Timestamp now = Timestamp.from(Instant.now());
                    stmt.setTimestamp(1, now);
                    stmt.setTimestamp(2, now);
                    stmt.setString(3, sendId);
                });
    }

    /**
     * Same pattern as updateSplitAttemptedAt: dm_attempted_at and updated_at get one shared
     * instant.
     */
    public void updateDmAttemptedAt(String sendId) {
        String sql = "UPDATE voucher_send SET dm_attempted_at = ?, updated_at = ? WHERE send_id = ?";
        executeUpdate(sql, sendId, "updateDmAttemptedAt",
                stmt -> {
                    Timestamp now = Timestamp.from(Instant.now());
                    stmt.setTimestamp(1, now);
                    stmt.setTimestamp(2, now);
                    stmt.setString(3, sendId);
                });
    }

    /**
     * A null nextRetryAt stores NULL, which removes the row from findPendingRetries and
     * findReadyForWorker, since NULL <= x is never true.
     */
    public void updateNextRetryAt(String sendId, Instant nextRetryAt) {
        String sql = "UPDATE voucher_send SET next_retry_at = ?, updated_at = ? WHERE send_id = ?";
        executeUpdate(sql, sendId, "updateNextRetryAt",
                stmt -> {
                    stmt.setTimestamp(1, toTimestamp(nextRetryAt));
                    stmt.setTimestamp(2, Timestamp.from(Instant.now()));
                    stmt.setString(3, sendId);
                });
    }

    /**
     * A null errorCode clears last_error_code; any other value replaces the previous one.
     */
    public void updateLastErrorCode(String sendId, String errorCode) {
        String sql = "UPDATE voucher_send SET last_error_code = ?, updated_at = ? WHERE send_id = ?";
        executeUpdate(sql, sendId, "updateLastErrorCode",
                stmt -> {
                    stmt.setString(1, errorCode);
                    stmt.setTimestamp(2, Timestamp.from(Instant.now()));
                    stmt.setString(3, sendId);
                });
    }

    /**
     * The counter is raised inside SQL rather than read, changed and written back, so concurrent
     * calls each add one. last_retry_at and updated_at share one instant.
     */
    public void incrementRetryCount(String sendId) {
        String sql = "UPDATE voucher_send SET retry_count = retry_count + 1, last_retry_at = ?, "
                + "updated_at = ? WHERE send_id = ?";
        executeUpdate(sql, sendId, "incrementRetryCount",
                stmt -> {
                    Timestamp now = Timestamp.from(Instant.now());
                    stmt.setTimestamp(1, now);
                    stmt.setTimestamp(2, now);
                    stmt.setString(3, sendId);
                });
    }

    /**
     * After send_token is cleared, a row still in SPLITTING with blinding rows meets the
     * send_token IS NULL condition of findOrphanedSwapCandidates again.
     */
    public void clearSendToken(String sendId) {
        String sql = "UPDATE voucher_send SET send_token = NULL, updated_at = ? WHERE send_id = ?";
        executeUpdate(sql, sendId, "clearSendToken",
                stmt -> {
                    stmt.setTimestamp(1, Timestamp.from(Instant.now()));
                    stmt.setString(2, sendId);
                });
    }

    /**
     * Same column effect as clearExpiredKeepTokens, but for one send and without its state or age
     * conditions.
     */
    public void ackKeepToken(String sendId) {
        String sql = "UPDATE voucher_send SET keep_token = NULL, keep_face_value = NULL, "
                + "updated_at = ? WHERE send_id = ?";
        executeUpdate(sql, sendId, "ackKeepToken",
                stmt -> {
                    stmt.setTimestamp(1, Timestamp.from(Instant.now()));
                    stmt.setString(2, sendId);
                });
    }

    /**
     * Only stamps completed_at and updated_at. current_state and status are left as they are, so
     * findDeliveredByPaymentRequestId, which filters on status, is not affected by this call.
     */
    public void markCompleted(String sendId) {
        String sql = "UPDATE voucher_send SET completed_at = ?, updated_at = ? WHERE send_id = ?";
        executeUpdate(sql, sendId, "markCompleted",
                stmt -> {
                    Timestamp now = Timestamp.from(Instant.now());
                    stmt.setTimestamp(1, now);
                    stmt.setTimestamp(2, now);
                    stmt.setString(3, sendId);
                });
    }

    // ── Pre-swap blinding persistence (split-orphan recovery) ──

    /**
     * Pre-swap blinding for one split output: its index, amount, secret, blinding
     * factor, blinded message and the keyset the output was blinded against.
     */
    public record PreSwapBlindingOutput(
            int outputIndex,
            long amount,
            String secret,
            String blindingFactorHex,
            String blindedMessageHex,
            String keysetId) {

        /** Overload without a keyset id. */
        public PreSwapBlindingOutput(int outputIndex, long amount, String secret,
                                     String blindingFactorHex, String blindedMessageHex) {
            // keysetId becomes null, which writePreSwapBlinding stores as NULL in keyset_id and
            // loadPreSwapBlinding reads back as null.
            this(outputIndex, amount, secret, blindingFactorHex, blindedMessageHex, null);
        }
    }

    /**
     * Persists the {secret, blindingFactor, blindedMessage} rows for one send
     * in a single transaction.
     */
    public void persistPreSwapBlinding(String sendId, List<PreSwapBlindingOutput> outputs) {
        // A null expectedPrior selects the plain-insert path. The -1 version is never compared,
        // because guardReplace runs only on the replace path.
        writePreSwapBlinding(sendId, null, outputs, -1);
    }

    /**
     * Replaces the send's pre-swap blinding rows atomically, but only if the rows still
     * hold {@code expectedPrior} (compared by their {@code blindedMessageHex}, in
     * {@code output_index} order) AND the send is still in {@code SPLITTING} at
     * {@code expectedVersion} -- otherwise {@link ConcurrentModificationException} is
     * thrown and nothing changes.
     *
     * <p>The {@code voucher_send} row is locked and the rows are checked before
     * anything is deleted, so a competing writer serializes behind the lock.
     */
    public void replacePreSwapBlinding(String sendId,
                                       List<PreSwapBlindingOutput> expectedPrior,
                                       List<PreSwapBlindingOutput> outputs,
                                       int expectedVersion) {
        // A null expectedPrior would switch writePreSwapBlinding to a plain insert with no guard,
        // so it is rejected here along with an empty list.
        if (expectedPrior == null || expectedPrior.isEmpty()) {
            throw new IllegalArgumentException("expectedPrior must be non-empty");
        }
        writePreSwapBlinding(sendId, expectedPrior, outputs, expectedVersion);
    }

    /** Thrown by {@link #replacePreSwapBlinding} when the rows or send no longer match. */
    public static class ConcurrentModificationException extends RuntimeException {
        /**
         * Unchecked, so it passes through writePreSwapBlinding's rollback handler and reaches the
         * caller unwrapped. Inside this class the simple name means this nested type, not
         * java.util.ConcurrentModificationException, so callers must catch the nested type.
         */
        public ConcurrentModificationException(String message) {
            super(message);
        }
    }

    /**
     * Called inside the write transaction after any delete and before the insert.
     * Does nothing here; subclasses may override it.
     */
    protected void afterDeleteHook(String sendId) {
    }

    /**
     * Reads back the persisted blinding rows for a send, ordered by output index.
     */
    public List<PreSwapBlindingOutput> loadPreSwapBlinding(String sendId) {
        // Ordered by output_index, the same order guardReplace reads, so a loaded list can be
        // passed straight back as expectedPrior.
        String sql = """
                SELECT output_index, amount, secret_string,
                       blinding_factor_hex, blinded_message_hex, keyset_id
                FROM voucher_send_pre_swap_blinding
                WHERE send_id = ?
                ORDER BY output_index ASC
                """;
        // A send with no blinding rows yields an empty list, not an exception.
        List<PreSwapBlindingOutput> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, sendId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // getLong returns 0 for a NULL amount; the string columns, including
                    // keyset_id, stay null when NULL.
                    rows.add(new PreSwapBlindingOutput(
                            rs.getInt("output_index"),
                            rs.getLong("amount"),
                            rs.getString("secret_string"),
                            rs.getString("blinding_factor_hex"),
                            rs.getString("blinded_message_hex"),
                            rs.getString("keyset_id")));
                }
            }
        } catch (SQLException e) {
            log.error("voucher_send_pre_swap_blinding_load_failed send_id={} error={}",
                    sendId, e.getMessage(), e);
            throw new RuntimeException("Failed to load pre-swap blinding for send " + sendId, e);
        }
        log.debug("voucher_send_pre_swap_blinding_load send_id={} rows={}",
                sendId, rows.size());
        return rows;
    }

    /**
     * Tries to take the per-send orphan recovery lease. Acquires only if no lease
     * is set or the existing lease has expired.
     *
     * @return the new {@code orphan_recovery_lease_until} timestamp on success,
     *         or empty if a live lease is held by another worker.
     */
    public Optional<Timestamp> tryClaimOrphanRecoveryLease(String sendId, Duration leaseFor) {
        // A single conditional UPDATE makes the claim atomic: of several concurrent callers, only
        // one finds the row free and gets a row back. now() and make_interval are PostgreSQL
        // functions, and both the expiry check and the new expiry use the database clock.
        String sql = """
                UPDATE voucher_send
                SET orphan_recovery_lease_until = now() + make_interval(secs => ?)
                WHERE send_id = ?
                  AND (orphan_recovery_lease_until IS NULL OR orphan_recovery_lease_until < now())
                RETURNING orphan_recovery_lease_until
                """;
        // executeQuery is needed because RETURNING produces a result set instead of an update
        // count.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The Duration is converted to fractional seconds: 1500 ms binds 1.5, giving a lease
            // that ends 1.5 seconds after the database's now().
            stmt.setDouble(1, leaseFor.toMillis() / 1000.0);
            stmt.setString(2, sendId);
            try (ResultSet rs = stmt.executeQuery()) {
                // No row means either the sendId does not exist or a live lease is held; the two
                // cases are not told apart. The returned Timestamp is the value
                // releaseOrphanRecoveryLease needs.
                return rs.next() ? Optional.of(rs.getTimestamp(1)) : Optional.empty();
            }
        } catch (SQLException e) {
            // Failures are wrapped without being logged here.
            throw new RuntimeException("Failed to claim orphan recovery lease for send " + sendId, e);
        }
    }

    /**
     * Best-effort release of a lease taken by {@link #tryClaimOrphanRecoveryLease}.
     * Compares against the exact timestamp returned by the claim so we never
     * release a lease another worker has since taken over.
     */
    public void releaseOrphanRecoveryLease(String sendId, Timestamp heldUntil) {
        // Matching on the exact expiry turns the release into a no-op once another worker has
        // claimed a lapsed lease, because that claim wrote a different expiry.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "UPDATE voucher_send SET orphan_recovery_lease_until = NULL "
                             + "WHERE send_id = ? AND orphan_recovery_lease_until = ?")) {
            stmt.setString(1, sendId);
            stmt.setTimestamp(2, heldUntil);
            // The row count is ignored, so releasing a lease that was already replaced or cleared
            // is silent.
            stmt.executeUpdate();
        } catch (SQLException e) {
            // Failures are logged at warn without a stack trace and swallowed. An unreleased lease
            // simply lapses at its expiry, after which tryClaimOrphanRecoveryLease can take it
            // again.
            log.warn("voucher_send_orphan_recovery_lease_release_failed send_id={} error={}",
                    sendId, e.getMessage());
        }
    }

    /**
     * Increments the per-send orphan recovery attempt counter and stamps
     * {@code last_orphan_recovery_at}, then reads the new count back on the
     * same connection.
     *
     * @return the post-increment attempt count for the row, or 0 if no
     *         {@code voucher_send} row matched.
     */
    public int incrementOrphanRecoveryAttempts(String sendId) {
        // The counter is raised inside SQL, and last_orphan_recovery_at and updated_at share the
        // same Java-side instant.
        String updateSql = """
                UPDATE voucher_send
                SET orphan_recovery_attempts = orphan_recovery_attempts + 1,
                    last_orphan_recovery_at = ?,
                    updated_at = ?
                WHERE send_id = ?
                """;
        String selectSql = "SELECT orphan_recovery_attempts FROM voucher_send WHERE send_id = ?";

        // The update and the read-back run as two statements on one connection, without a
        // transaction opened here.
        try (Connection conn = dataSource.getConnection()) {
            Timestamp now = Timestamp.from(Instant.now());
            int rowsUpdated;
            try (PreparedStatement upd = conn.prepareStatement(updateSql)) {
                upd.setTimestamp(1, now);
                upd.setTimestamp(2, now);
                upd.setString(3, sendId);
                rowsUpdated = upd.executeUpdate();
            }
            // No matching row: a warning is logged and 0 is returned without running the
            // read-back.
            if (rowsUpdated == 0) {
                log.warn("voucher_send_orphan_recovery_attempt_no_row send_id={}", sendId);
                return 0;
            }
            try (PreparedStatement sel = conn.prepareStatement(selectSql)) {
                sel.setString(1, sendId);
                try (ResultSet rs = sel.executeQuery()) {
                    // The value read is whatever the column holds at read time, after this call's
                    // increment.
                    if (rs.next()) {
                        int newCount = rs.getInt(1);
                        log.debug("voucher_send_orphan_recovery_attempt send_id={} count={}",
                                sendId, newCount);
                        return newCount;
                    }
                    // The row vanished between the update and the read; 0 is returned as for a
                    // missing send.
                    return 0;
                }
            }
        } catch (SQLException e) {
            log.error("voucher_send_orphan_recovery_attempt_failed send_id={} error={}",
                    sendId, e.getMessage(), e);
            throw new RuntimeException(
                    "Failed to increment orphan recovery attempts for send " + sendId, e);
        }
    }

    /**
     * Finds SPLITTING sends whose pre-swap blinding has been persisted, whose
     * {@code send_token} is still empty, whose {@code split_attempted_at} is older
     * than {@code olderThan} and whose recovery attempts are below {@code attemptsCap}.
     */
    public List<VoucherSend> findOrphanedSwapCandidates(
            Instant olderThan, int limit, int attemptsCap) {
        // Candidates are in SPLITTING, have split_attempted_at set and strictly older than
        // olderThan, have no send_token yet, have attempts strictly below the cap (a cap of 3
        // admits counts 0, 1 and 2), and have at least one blinding row. The oldest attempt comes
        // first.
        String sql = """
                SELECT vs.*
                FROM voucher_send vs
                WHERE vs.current_state = 'SPLITTING'
                  AND vs.split_attempted_at IS NOT NULL
                  AND vs.split_attempted_at < ?
                  AND vs.send_token IS NULL
                  AND vs.orphan_recovery_attempts < ?
                  AND EXISTS (
                      SELECT 1 FROM voucher_send_pre_swap_blinding b
                      WHERE b.send_id = vs.send_id
                  )
                ORDER BY vs.split_attempted_at ASC
                LIMIT ?
                """;
        // The list is filled inside the try and returned after it, so a failure never returns a
        // partial list.
        List<VoucherSend> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setTimestamp(1, Timestamp.from(olderThan));
            stmt.setInt(2, attemptsCap);
            stmt.setInt(3, limit);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    rows.add(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            log.error("voucher_send_orphan_swap_candidates_failed error={}", e.getMessage(), e);
            throw new RuntimeException("Failed to query orphaned swap candidates", e);
        }
        log.debug("voucher_send_orphan_swap_candidates older_than={} attempts_cap={} found={}",
                olderThan, attemptsCap, rows.size());
        return rows;
    }

    // ── Internal helpers ───────────────────────────────────────

    @FunctionalInterface
    private interface StatementPreparer {
        /**
         * Lets the update lambdas throw SQLException, which the java.util.function interfaces
         * cannot declare.
         */
        void prepare(PreparedStatement stmt) throws SQLException;
    }

    /**
     * Shared body of persist and replace. It validates input, opens a manual transaction, on
     * replace guards and deletes the old rows, calls afterDeleteHook, batch-inserts the outputs
     * and commits; any failure rolls the whole transaction back.
     */
    private void writePreSwapBlinding(String sendId,
                                      List<PreSwapBlindingOutput> expectedPrior,
                                      List<PreSwapBlindingOutput> outputs,
                                      int expectedVersion) {
        // Inputs are checked before a connection is opened, so bad arguments fail fast with
        // IllegalArgumentException and cost no database work.
        if (sendId == null || sendId.isBlank()) {
            throw new IllegalArgumentException("sendId required");
        }
        if (outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("outputs must be non-empty");
        }
        // expectedPrior == null => plain insert; non-null => compare-and-replace.
        final boolean replace = expectedPrior != null;
        String sql = """
                INSERT INTO voucher_send_pre_swap_blinding
                    (send_id, output_index, amount, secret_string,
                     blinding_factor_hex, blinded_message_hex, keyset_id)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """;
        try (Connection conn = dataSource.getConnection()) {
            // Multi-row insert must be all-or-nothing — a partial write
            // would leave a gap in the stored rows.
            boolean priorAutoCommit = conn.getAutoCommit();
            // Turning auto-commit off starts the transaction. The prior mode is saved so the
            // connection goes back to its source in the state it came in.
            conn.setAutoCommit(false);
            try {
                // Stays 0 on the plain-insert path; it is used only for the debug log's replaced
                // count.
                int deleted = 0;
                if (replace) {
                    // Guard before anything is deleted: if the send left SPLITTING or
                    // the rows drifted, ConcurrentModificationException is thrown.
                    guardReplace(conn, sendId, expectedPrior, expectedVersion);
                    try (PreparedStatement del = conn.prepareStatement(
                            "DELETE FROM voucher_send_pre_swap_blinding WHERE send_id = ?")) {
                        del.setString(1, sendId);
                        // Counts the rows removed, for logging only; zero stored rows would
                        // already have failed guardReplace's comparison with a non-empty
                        // expectedPrior.
                        deleted = del.executeUpdate();
                    }
                }
                // Runs on both paths inside the open transaction, right after the delete on
                // replace or straight after setup on insert. Anything it throws rolls back the
                // delete too.
                afterDeleteHook(sendId);
                int total = 0;
                // Every output joins one batch in list order. output_index values are taken from
                // the caller as given, so gaps or duplicates are not checked here.
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    for (PreSwapBlindingOutput out : outputs) {
                        stmt.setString(1, sendId);
                        stmt.setInt(2, out.outputIndex());
                        stmt.setLong(3, out.amount());
                        stmt.setString(4, out.secret());
                        stmt.setString(5, out.blindingFactorHex());
                        stmt.setString(6, out.blindedMessageHex());
                        stmt.setString(7, out.keysetId());
                        stmt.addBatch();
                    }
                    // executeBatch returns one count per statement. A driver may report
                    // Statement.SUCCESS_NO_INFO (-2) instead of 1, which would lower total; total
                    // only feeds the debug log.
                    for (int c : stmt.executeBatch()) {
                        total += c;
                    }
                }
                // Commit makes the delete and the inserts visible together and releases the FOR
                // UPDATE lock that guardReplace took on the send row.
                conn.commit();
                log.debug("voucher_send_pre_swap_blinding_persist send_id={} outputs={} inserted={} replaced={}",
                        sendId, outputs.size(), total, deleted);
            } catch (Throwable e) {
                // also catches ConcurrentModificationException thrown by the guard
                conn.rollback();
                // Rethrows the original throwable. A SQLException goes on to the outer catch and
                // gets wrapped, while runtime exceptions such as ConcurrentModificationException
                // pass through unwrapped.
                throw e;
            } finally {
                // Runs on every path, including after a rollback, so auto-commit is restored
                // before the connection closes.
                conn.setAutoCommit(priorAutoCommit);
            }
        } catch (SQLException e) {
            // Only SQLExceptions reach this handler; the guard's ConcurrentModificationException
            // skips it and is not logged here.
            log.error("voucher_send_pre_swap_blinding_persist_failed send_id={} outputs={} error={}",
                    sendId, outputs.size(), e.getMessage(), e);
            throw new RuntimeException(
                    "Failed to persist pre-swap blinding for send " + sendId, e);
        }
    }

    /**
     * Locks the voucher_send row and confirms it is still in SPLITTING at the expected
     * version, then confirms the stored rows match the expected prior in
     * {@code output_index} order. Throws {@link ConcurrentModificationException} on any
     * drift, BEFORE the caller deletes a single row.
     */
    private static void guardReplace(Connection conn, String sendId,
                                     List<PreSwapBlindingOutput> expectedPrior, int expectedVersion)
            throws SQLException {
        // FOR UPDATE holds the send row until commit or rollback. A second replace for the same
        // send waits here, then sees the first writer's new rows and fails the comparison below.
        try (PreparedStatement lock = conn.prepareStatement(
                "SELECT current_state, version FROM voucher_send WHERE send_id = ? FOR UPDATE")) {
            lock.setString(1, sendId);
            try (ResultSet rs = lock.executeQuery()) {
                if (!rs.next()) {
                    // A missing send counts as drift too, so the caller gets the same exception
                    // type as for a state or row change.
                    throw new ConcurrentModificationException("Send " + sendId + " not found");
                }
                String state = rs.getString("current_state");
                int version = rs.getInt("version");
                // Both must hold: the state is exactly SPLITTING (case-sensitive, and a NULL state
                // fails) and the stored version equals expectedVersion.
                if (!"SPLITTING".equals(state) || version != expectedVersion) {
                    throw new ConcurrentModificationException("Send " + sendId
                            + " changed during the pre-swap probe (state=" + state
                            + " version=" + version + " expected SPLITTING/" + expectedVersion
                            + "); keeping its blinding rows");
                }
            }
        }
        // The stored rows are read in output_index order, under the row lock already held.
        List<String> current = new ArrayList<>();
        try (PreparedStatement rows = conn.prepareStatement(
                "SELECT blinded_message_hex FROM voucher_send_pre_swap_blinding"
                        + " WHERE send_id = ? ORDER BY output_index ASC")) {
            rows.setString(1, sendId);
            try (ResultSet rs = rows.executeQuery()) {
                while (rs.next()) {
                    current.add(rs.getString(1));
                }
            }
        }
        // expectedPrior is sorted by outputIndex to match the stored order, so callers may pass it
        // in any order; only blindedMessageHex is compared. Expected entries with index 1 and
        // message b, then index 0 and message a, sort to [a, b], which matches stored [a, b];
        // stored [a, b, c] fails on length.
        List<String> expected = expectedPrior.stream()
                .sorted(Comparator.comparingInt(PreSwapBlindingOutput::outputIndex))
                .map(PreSwapBlindingOutput::blindedMessageHex)
                .toList();
        // List.equals requires the same size and equal elements at each position, and treats two
        // nulls as equal.
        if (!current.equals(expected)) {
            throw new ConcurrentModificationException("Send " + sendId
                    + " blinding rows changed during the pre-swap probe; keeping them");
        }
    }

    /**
     * Shared by the targeted updates. It opens a connection, lets the preparer bind the
     * parameters, runs the statement and logs the affected count at debug; 0 rows, for an unknown
     * sendId, is not an error.
     */
    private void executeUpdate(String sql, String sendId, String operation,
                                StatementPreparer preparer) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            preparer.prepare(stmt);
            int updated = stmt.executeUpdate();
            log.debug("voucher_send_{} send_id={} updated={}", operation, sendId, updated);
        } catch (SQLException e) {
            log.error("voucher_send_{}_failed send_id={} error={}",
                    operation, sendId, e.getMessage(), e);
            // The message names the operation, so the wrapped exception says which update failed
            // for which send.
            throw new RuntimeException("Failed to " + operation + " for send " + sendId, e);
        }
    }

    // ── Clear witnesses ────────────────────────────────────────

    /**
     * Drops a send's held witnesses. Failing to clear is logged, not thrown.
     */
    public void clearWitnesses(String sendId) {
        // Clears the stored witnesses regardless of state; an unknown sendId updates nothing.
        String sql = "UPDATE voucher_send SET witnesses = NULL, updated_at = ? WHERE send_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setTimestamp(1, toTimestamp(Instant.now()));
            stmt.setString(2, sendId);
            // Logs only when a row was actually changed.
            if (stmt.executeUpdate() > 0) {
                log.debug("voucher_send_witnesses_cleared send_id={}", sendId);
            }
        } catch (SQLException e) {
            // the split already succeeded, so failing to clear the witnesses is only logged
            log.warn("voucher_send_witnesses_clear_failed send_id={} error={} — the split already"
                    + " succeeded, so this is not fatal", sendId, e.getMessage());
        }
    }

    // ── Row mapping ────────────────────────────────────────────

    private VoucherSend mapRow(ResultSet rs) throws SQLException {
        // Columns are read by name, so column order in SELECT * does not matter, but every column
        // named here must be in the result. getLong, getInt and getBoolean return 0 or false for
        // SQL NULL, which is why the nullable numeric columns go through getNullableLong and
        // getNullableInt.
        return new VoucherSend(
                rs.getLong("id"),
                rs.getString("send_id"),
                rs.getString("sender_pubkey"),
                rs.getString("recipient_pubkey"),
                rs.getString("source_token"),
                rs.getLong("amount"),
                getNullableLong(rs, "face_value"),
                rs.getString("face_unit"),
                getNullableInt(rs, "face_decimals"),
                rs.getString("voucher_id"),
                rs.getString("memo"),
                rs.getString("payment_request_id"),
                rs.getString("issuer_id"),
                rs.getString("backing_strategy"),
                rs.getString("send_token"),
                rs.getString("keep_token"),
                getNullableLong(rs, "keep_face_value"),
                rs.getString("status"),
                rs.getString("current_state"),
                rs.getInt("version"),
                rs.getInt("retry_count"),
                rs.getString("last_error_code"),
                toInstant(rs.getTimestamp("next_retry_at")),
                toInstant(rs.getTimestamp("expires_at")),
                toInstant(rs.getTimestamp("last_state_change_at")),
                rs.getString("idempotency_key"),
                rs.getString("request_hash"),
                rs.getString("token_fingerprint"),
                rs.getString("dm_event_id"),
                toInstant(rs.getTimestamp("created_at")),
                toInstant(rs.getTimestamp("updated_at")),
                toInstant(rs.getTimestamp("completed_at")),
                rs.getBoolean("is_full_send"),
                toInstant(rs.getTimestamp("voucher_expires_at")),
                rs.getString("bundle_id"),
                getNullableLong(rs, "bundle_total"),
                getNullableInt(rs, "bundle_part_index"),
                getNullableInt(rs, "bundle_part_count"),
                rs.getString("bundle_part_id"),
                getNullableInt(rs, "bundle_attempt"),
                rs.getString("sent_voucher_id"),
                rs.getString("witnesses"));
    }

    // ── Helpers ────────────────────────────────────────────────

    private static String truncatePubkey(String pubkey) {
        // "abcdefghij" becomes "abcdefgh..."; null, or a key of eight characters or fewer, is
        // returned unchanged.
        return pubkey != null && pubkey.length() > 8
                ? pubkey.substring(0, 8) + "..."
                : pubkey;
    }

    /**
     * Passes null through, so optional times are bound as SQL NULL.
     */
    private static Timestamp toTimestamp(Instant instant) {
        return instant != null ? Timestamp.from(instant) : null;
    }

    /**
     * Passes a NULL column through as a null Instant rather than throwing.
     */
    private static Instant toInstant(Timestamp timestamp) {
        return timestamp != null ? timestamp.toInstant() : null;
    }

    /**
     * wasNull reports on the most recent getter call, so it must come straight after getLong,
     * which returns 0 for SQL NULL.
     */
    private static Long getNullableLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Same pattern for integers: getInt gives 0 for NULL, and wasNull tells a stored 0 apart from
     * NULL.
     */
    private static Integer getNullableInt(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * setNull takes a SQL type code; BIGINT fits a Long column.
     */
    private static void setNullableLong(PreparedStatement stmt, int index, Long value)
            throws SQLException {
        if (value != null) {
            stmt.setLong(index, value);
        } else {
            stmt.setNull(index, Types.BIGINT);
        }
    }

    /**
     * Same as setNullableLong, using the INTEGER type code for Integer columns.
     */
    private static void setNullableInt(PreparedStatement stmt, int index, Integer value)
            throws SQLException {
        if (value != null) {
            stmt.setInt(index, value);
        } else {
            stmt.setNull(index, Types.INTEGER);
        }
    }
}
