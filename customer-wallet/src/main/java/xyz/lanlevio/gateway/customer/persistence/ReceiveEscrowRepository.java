/*
 * Persists receive escrow rows through plain JDBC, opening and closing one connection per
 * statement, and moves each row through status values by single conditional SQL statements. A
 * guarded receive starts with claimIdempotencyKey inserting a CLAIMED placeholder. bindTokenKey
 * may attach a token key while the row is still CLAIMED, and settleClaim then stamps the real
 * values and flips it to HELD. A claim that never settles is removed by releaseClaim or by
 * reapStrandedClaims. HELD rows later become ACKNOWLEDGED or EXPIRED, or are written directly by
 * save. Because each transition's WHERE clause names the status it expects, a late or repeated
 * call touches zero rows and reports false instead of overwriting. Every SQLException except
 * bindTokenKey's unique violation is logged and rethrown unchecked.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Repository for receive escrow persistence operations.
 *
 * <p>Uses raw JDBC.</p>
 */
@Repository
public class ReceiveEscrowRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveEscrowRepository.class);

    /**
     * Each operation borrows a connection from this source in try-with-resources and closes it
     * before returning, so no connection or transaction spans two calls.
     */
    private final DataSource dataSource;

    /**
     * Same text the claim, settle, bind, release and reap statements write or guard on, but those
     * SQL strings spell 'CLAIMED' inline rather than reading this constant.
     */
    public static final String STATUS_CLAIMED = "CLAIMED";

    /**
     * Only stores the data source; no connection is opened here, so a misconfigured database first
     * shows up as a persistence exception on the first query.
     */
    public ReceiveEscrowRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        LOGGER.info("receive_escrow_repository initialized storage=postgresql");
    }

    // =========================================================================
    // Create Operations
    // =========================================================================

    /**
     * Saves a new receive escrow record.
     *
     * @param escrow The escrow to save
     * @return The saved escrow
     */
    public ReceiveEscrow save(ReceiveEscrow escrow) {
        // Only a shortened pubkey goes into log context, via truncatePubkey.
        String context = buildContext(
            "receive_id=" + escrow.receiveId(),
            "recipient=" + truncatePubkey(escrow.recipientPubkey())
        );
        LOGGER.debug("receive_escrow_repository save_attempt {}", context);

        // Columns not listed here (id, created_at, acknowledged_at, claimed_at, token_key) take
        // whatever the table supplies, so a saved row has no claimed_at and is never matched by
        // reapStrandedClaims even if its status were CLAIMED.
        String sql = """
            INSERT INTO receive_escrow (receive_id, recipient_pubkey, amount_sats,
                mint_url, face_value, original_face_value, face_value_source,
                face_unit, face_decimals, original_token_amount, backing_strategy,
                issuance_ratio, issuer_id, status,
                idempotency_key, expires_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // Pre-increment makes the first bind index 1, as JDBC requires; the sixteen setters
            // must stay in the same order as the column list, the last one landing on index 16.
            int idx = 0;
            stmt.setString(++idx, escrow.receiveId());
            stmt.setString(++idx, escrow.recipientPubkey());
            stmt.setLong(++idx, escrow.amountSats());
            stmt.setString(++idx, escrow.mintUrl());
            // Nullable columns go through the typed helpers, which bind SQL NULL rather than
            // unboxing a null wrapper into a NullPointerException.
            setNullableLong(stmt, ++idx, escrow.faceValue());
            setNullableLong(stmt, ++idx, escrow.originalFaceValue());
            setNullableString(stmt, ++idx, escrow.faceValueSource());
            setNullableString(stmt, ++idx, escrow.faceUnit());
            setNullableInt(stmt, ++idx, escrow.faceDecimals());
            setNullableLong(stmt, ++idx, escrow.originalTokenAmount());
            setNullableString(stmt, ++idx, escrow.backingStrategy());
            setNullableDouble(stmt, ++idx, escrow.issuanceRatio());
            setNullableString(stmt, ++idx, escrow.issuerId());
            stmt.setString(++idx, escrow.status());
            setNullableString(stmt, ++idx, escrow.idempotencyKey());
            // Timestamp.from dereferences its argument, so a null expiresAt throws
            // NullPointerException before the insert and outside the SQLException handler below.
            stmt.setTimestamp(++idx, Timestamp.from(escrow.expiresAt()));

            stmt.executeUpdate();

            LOGGER.info("receive_escrow_repository save_success {}", context);
            // Returns the argument as given, so a database-assigned id or created_at is not
            // reflected; re-read with findByReceiveId to get them.
            return escrow;
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository save_failed {} sql_state={} error={}",
                context, safeSqlState(e), e.getMessage(), e);
            // Wrapping in the unchecked repository exception keeps SQLException out of callers'
            // signatures while keeping it as the cause.
            throw new ReceiveEscrowPersistenceException("Failed to save receive escrow", e);
        }
    }

    // =========================================================================
    // Read Operations
    // =========================================================================

    /**
     * Finds an escrow by its receive ID.
     *
     * @param receiveId The receive ID
     * @return Optional containing the escrow if found
     */
    public Optional<ReceiveEscrow> findByReceiveId(String receiveId) {
        String context = buildContext("receive_id=" + receiveId);
        LOGGER.debug("receive_escrow_repository find_by_receive_id_attempt {}", context);

        // No status filter, so a CLAIMED placeholder with amount 0 and an empty mint URL is
        // returned just like a settled row.
        String sql = "SELECT * FROM receive_escrow WHERE receive_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, receiveId);

            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row is mapped; an absent id yields Optional.empty rather than an
                // exception.
                if (rs.next()) {
                    ReceiveEscrow escrow = mapResultSet(rs);
                    LOGGER.debug("receive_escrow_repository find_by_receive_id_success {}", context);
                    return Optional.of(escrow);
                }
            }

            LOGGER.debug("receive_escrow_repository find_by_receive_id_not_found {}", context);
            return Optional.empty();
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository find_by_receive_id_failed {} sql_state={} error={}",
                context, safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to find receive escrow", e);
        }
    }

    /**
     * Finds all unexpired held escrows for a recipient.
     *
     * @param recipientPubkey The recipient's pubkey
     * @return List of held escrows
     */
    public List<ReceiveEscrow> findHeldByRecipient(String recipientPubkey) {
        String context = buildContext("recipient=" + truncatePubkey(recipientPubkey));
        LOGGER.debug("receive_escrow_repository find_held_by_recipient_attempt {}", context);

        // Expiry is checked against the database clock, so a row past expires_at but not yet
        // marked EXPIRED by expireOlderThan is already left out; newest rows come first.
        String sql = """
            SELECT * FROM receive_escrow
            WHERE recipient_pubkey = ? AND status = 'HELD' AND expires_at > CURRENT_TIMESTAMP
            ORDER BY created_at DESC
            """;

        // Stays empty when nothing matches, so callers get an empty list, not null.
        List<ReceiveEscrow> results = new ArrayList<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, recipientPubkey);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSet(rs));
                }
            }

            LOGGER.debug("receive_escrow_repository find_held_by_recipient_success {} count={}",
                context, results.size());
            return results;
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository find_held_by_recipient_failed {} sql_state={} error={}",
                context, safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to find held escrows by recipient", e);
        }
    }

    // =========================================================================
    // Update Operations
    // =========================================================================

    /**
     * Acknowledges a receipt — transitions HELD → ACKNOWLEDGED.
     *
     * @param receiveId The receive ID to acknowledge
     * @return true if the escrow was acknowledged, false if not found or not HELD
     */
    public boolean acknowledge(String receiveId) {
        String context = buildContext("receive_id=" + receiveId);
        LOGGER.debug("receive_escrow_repository acknowledge_attempt {}", context);

        // The HELD guard makes this one-shot: a second call, or a call on a CLAIMED, EXPIRED or
        // missing row, updates zero rows. Expiry time is not part of the guard, so a row past
        // expires_at that is still HELD can still be acknowledged.
        String sql = """
            UPDATE receive_escrow
            SET status = 'ACKNOWLEDGED', acknowledged_at = CURRENT_TIMESTAMP
            WHERE receive_id = ? AND status = 'HELD'
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, receiveId);
            int updated = stmt.executeUpdate();

            // One matched row means the transition happened; zero means the row was missing or not
            // HELD, which the statement cannot tell apart.
            if (updated > 0) {
                LOGGER.info("receive_escrow_repository acknowledge_success {}", context);
                return true;
            }

            // Logged as a warning but returned as false rather than thrown, leaving the decision
            // to the caller.
            LOGGER.warn("receive_escrow_repository acknowledge_failed {} reason=not_held_or_not_found", context);
            return false;
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository acknowledge_failed {} sql_state={} error={}",
                context, safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to acknowledge receive escrow", e);
        }
    }

    /**
     * Atomically claims an idempotency key by inserting a CLAIMED row
     * via ON CONFLICT DO NOTHING. Only one caller per key wins.
     *
     * @param idempotencyKey The idempotency key to claim
     * @param receiveId      The receive ID for this claim
     * @param recipientPubkey The recipient's pubkey
     * @param expiresAt      When the escrow expires
     * @return true if the claim succeeded (key was new), false if duplicate
     */
    public boolean claimIdempotencyKey(String idempotencyKey, String receiveId,
                                       String recipientPubkey, Instant expiresAt) {
        // The idempotency key itself is not put into log context.
        String context = buildContext("receive_id=" + receiveId, "recipient=" + truncatePubkey(recipientPubkey));

        // The placeholder sets amount 0, an empty mint URL and claimed_at to now; settleClaim
        // overwrites the amount and mint later. ON CONFLICT only absorbs a clash on
        // idempotency_key, so any other constraint violation, such as a repeated receive_id if
        // that column is unique, still raises SQLException.
        String sql = """
            INSERT INTO receive_escrow (receive_id, recipient_pubkey, amount_sats,
                mint_url, status, idempotency_key, claimed_at, expires_at)
            VALUES (?, ?, 0, '', 'CLAIMED', ?, CURRENT_TIMESTAMP, ?)
            ON CONFLICT (idempotency_key) DO NOTHING
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, receiveId);
            stmt.setString(2, recipientPubkey);
            stmt.setString(3, idempotencyKey);
            stmt.setTimestamp(4, Timestamp.from(expiresAt));

            int updated = stmt.executeUpdate();
            // DO NOTHING reports zero affected rows. Example: two concurrent calls with the same
            // key and different receive ids; the first inserts and gets 1 (won), the second gets 0
            // and returns false without touching the first row.
            boolean won = updated > 0;
            if (won) {
                LOGGER.info("receive_escrow_repository claim_won {}", context);
            } else {
                LOGGER.info("receive_escrow_repository claim_refused_duplicate {}", context);
            }
            return won;
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository claim_failed {} sql_state={} error={}",
                context, safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to claim idempotency key", e);
        }
    }

    /**
     * The settled values stamped onto a claim.
     */
    public record SettledValue(
        long amountSats,
        String mintUrl,
        Long faceValue,
        Long originalFaceValue,
        String faceValueSource,
        String faceUnit,
        Integer faceDecimals,
        Long originalTokenAmount,
        String backingStrategy,
        Double issuanceRatio,
        String issuerId
    ) {}

    /**
     * Atomically stamps settled values onto a claim built by
     * {@link #claimIdempotencyKey} — CLAIMED → HELD.
     *
     * <p>The {@code status = 'CLAIMED'} guard means a late/duplicate settlement can
     * never overwrite an existing HELD escrow.</p>
     *
     * @param receiveId The claimed receive ID
     * @param value     The settled values to stamp
     * @return true if the claim was settled, false if it was already gone or settled
     */
    public boolean settleClaim(String receiveId, SettledValue value) {
        String context = buildContext("receive_id=" + receiveId);

        // The CLAIMED guard stops a late or duplicate settlement from overwriting a HELD row.
        // expires_at, claimed_at, idempotency_key and token_key are left untouched, so they keep
        // what the claim and bind steps wrote.
        String sql = """
            UPDATE receive_escrow
            SET status = 'HELD', amount_sats = ?, mint_url = ?,
                face_value = ?, original_face_value = ?, face_value_source = ?,
                face_unit = ?, face_decimals = ?, original_token_amount = ?,
                backing_strategy = ?, issuance_ratio = ?, issuer_id = ?
            WHERE receive_id = ? AND status = 'CLAIMED'
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // Eleven value parameters fill indexes 1 to 11 in SET order, and receiveId lands on 12
            // for the WHERE clause; adding a column means shifting both.
            int idx = 0;
            stmt.setLong(++idx, value.amountSats());
            stmt.setString(++idx, value.mintUrl());
            setNullableLong(stmt, ++idx, value.faceValue());
            setNullableLong(stmt, ++idx, value.originalFaceValue());
            setNullableString(stmt, ++idx, value.faceValueSource());
            setNullableString(stmt, ++idx, value.faceUnit());
            setNullableInt(stmt, ++idx, value.faceDecimals());
            setNullableLong(stmt, ++idx, value.originalTokenAmount());
            setNullableString(stmt, ++idx, value.backingStrategy());
            setNullableDouble(stmt, ++idx, value.issuanceRatio());
            setNullableString(stmt, ++idx, value.issuerId());
            stmt.setString(++idx, receiveId);

            // False when no CLAIMED row has this id: it was never claimed, was released or reaped
            // first, or was already settled by another call.
            boolean settled = stmt.executeUpdate() > 0;
            LOGGER.info("receive_escrow_repository settle_claim {} settled={}", context, settled);
            return settled;
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository settle_claim_failed {} sql_state={} error={}",
                context, safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to settle receive claim", e);
        }
    }

    /**
     * Releases a claim by deleting its row. Only a CLAIMED row is ever
     * deletable here — a settled HELD escrow is out of reach.
     */
    public boolean releaseClaim(String idempotencyKey) {
        // Targets the row by idempotency key rather than receive id, and the CLAIMED guard leaves
        // HELD and later rows in place; once deleted, the key can be claimed again.
        String sql = "DELETE FROM receive_escrow WHERE idempotency_key = ? AND status = 'CLAIMED'";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, idempotencyKey);
            boolean released = stmt.executeUpdate() > 0;
            // The key is kept out of the log; only the outcome is recorded.
            LOGGER.info("receive_escrow_repository release_claim released={}", released);
            return released;
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository release_claim_failed sql_state={} error={}",
                safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to release receive claim", e);
        }
    }

    /**
     * Deletes rows stranded in CLAIMED that were never settled.
     *
     * @param claimedBefore Delete claims whose {@code claimed_at} is older than this
     * @return number of stranded claims reaped
     */
    public int reapStrandedClaims(Instant claimedBefore) {
        // claimed_at is set only by claimIdempotencyKey, and a NULL claimed_at never satisfies the
        // comparison, so only claims made through that method are reaped. Example: cutoff of now
        // minus ten minutes deletes a claim made fifteen minutes ago and keeps one made five
        // minutes ago.
        String sql = "DELETE FROM receive_escrow WHERE status = 'CLAIMED' AND claimed_at < ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(claimedBefore));
            // A settleClaim that runs after its row was reaped finds no CLAIMED row and returns
            // false, and the freed key can be claimed afresh.
            int reaped = stmt.executeUpdate();
            if (reaped > 0) {
                LOGGER.warn("receive_escrow_repository reaped_stranded_claims count={} older_than={} — each was a receive whose swap never reported back",
                    reaped, claimedBefore);
            }
            return reaped;
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository reap_stranded_claims_failed sql_state={} error={}",
                safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to reap stranded claims", e);
        }
    }

    /**
     * Finds an escrow by its idempotency key.
     *
     * @param idempotencyKey The idempotency key
     * @return Optional containing the escrow if found
     */
    public Optional<ReceiveEscrow> findByIdempotencyKey(String idempotencyKey) {
        // Only the lookup attempt is logged; the key stays out of the log.
        LOGGER.debug("receive_escrow_repository find_by_idempotency_key_attempt");

        // Matches regardless of status, so this also returns CLAIMED placeholders whose amount is
        // still 0.
        String sql = "SELECT * FROM receive_escrow WHERE idempotency_key = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, idempotencyKey);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    ReceiveEscrow escrow = mapResultSet(rs);
                    LOGGER.debug("receive_escrow_repository find_by_idempotency_key_success receive_id={}",
                        escrow.receiveId());
                    return Optional.of(escrow);
                }
            }

            LOGGER.debug("receive_escrow_repository find_by_idempotency_key_not_found");
            return Optional.empty();
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository find_by_idempotency_key_failed sql_state={} error={}",
                safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to find escrow by idempotency key", e);
        }
    }

    /**
     * Finds an escrow by its token key.
     *
     * @param tokenKey The token key
     * @return Optional containing the escrow if found
     */
    public Optional<ReceiveEscrow> findByTokenKey(String tokenKey) {
        // token_key is used only for the lookup; mapResultSet does not read it, so the returned
        // record does not carry the token key.
        String sql = "SELECT * FROM receive_escrow WHERE token_key = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, tokenKey);

            try (ResultSet rs = stmt.executeQuery()) {
                // A missing key gives Optional.empty; only the first matching row is mapped.
                return rs.next() ? Optional.of(mapResultSet(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository find_by_token_key_failed sql_state={} error={}",
                safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to find escrow by token key", e);
        }
    }

    /**
     * Binds the token key onto a claim.
     *
     * <p>The {@code status = 'CLAIMED'} guard means a settled HELD row can
     * never be re-keyed, and a unique violation on the token key is turned
     * into a refusal here (returns false).</p>
     *
     * @param receiveId The claimed receive ID
     * @param tokenKey  The token key to bind
     * @return true if bound; false if the claim is gone, settled, or the token
     *         key already belongs to another receive
     */
    public boolean bindTokenKey(String receiveId, String tokenKey) {
        // Only token_key changes, and the CLAIMED guard means a HELD row is never re-keyed; zero
        // updated rows covers both a missing claim and one already settled.
        String sql = """
            UPDATE receive_escrow SET token_key = ?
            WHERE receive_id = ? AND status = 'CLAIMED'
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, tokenKey);
            stmt.setString(2, receiveId);
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            // SQLSTATE 23505 is the unique-violation code, raised here when another row already
            // holds this token key; it becomes a false return instead of an exception, while every
            // other SQL state is still thrown.
            if ("23505".equals(e.getSQLState())) {
                LOGGER.info("receive_escrow_repository bind_token_key_refused_duplicate receive_id={}", receiveId);
                return false;
            }
            LOGGER.error("receive_escrow_repository bind_token_key_failed sql_state={} error={}",
                safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to bind token key", e);
        }
    }

    // =========================================================================
    // Batch Operations
    // =========================================================================

    /**
     * Finds escrows by idempotency keys in a single query.
     *
     * @param idempotencyKeys The keys to look up
     * @return Map of idempotency key to escrow
     */
    public Map<String, ReceiveEscrow> findByIdempotencyKeys(List<String> idempotencyKeys) {
        // An empty list would produce an IN clause with nothing inside, so null or empty input
        // returns an immutable empty map without touching the database.
        if (idempotencyKeys == null || idempotencyKeys.isEmpty()) {
            return Map.of();
        }

        LOGGER.debug("receive_escrow_repository find_by_idempotency_keys_attempt count={}",
            idempotencyKeys.size());

        // One placeholder per key, so three keys give "?,?,?"; the key values are only bound as
        // parameters and never spliced into the SQL text.
        String placeholders = String.join(",", idempotencyKeys.stream()
            .map(k -> "?").toList());
        String sql = "SELECT * FROM receive_escrow WHERE idempotency_key IN (" + placeholders + ")";

        // Keys with no row are simply absent from the map; repeated input keys bind extra
        // placeholders but yield one entry.
        Map<String, ReceiveEscrow> result = new HashMap<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            int idx = 0;
            for (String key : idempotencyKeys) {
                // Binding order follows list order, matching the placeholders built above one for
                // one.
                stmt.setString(++idx, key);
            }

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ReceiveEscrow escrow = mapResultSet(rs);
                    if (escrow.idempotencyKey() != null) {
                        result.put(escrow.idempotencyKey(), escrow);
                    }
                }
            }

            LOGGER.debug("receive_escrow_repository find_by_idempotency_keys_success found={}",
                result.size());
            return result;
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository find_by_idempotency_keys_failed sql_state={} error={}",
                safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to find escrows by idempotency keys", e);
        }
    }

    /**
     * Finds escrows whose idempotency key matches any of the given LIKE patterns.
     *
     * @param patterns The LIKE patterns to match
     * @return Map of idempotency key to escrow
     */
    public Map<String, ReceiveEscrow> findByIdempotencyKeyPatterns(List<String> patterns) {
        if (patterns == null || patterns.isEmpty()) {
            return Map.of();
        }

        LOGGER.debug("receive_escrow_repository find_by_idempotency_key_patterns_attempt count={}",
            patterns.size());

        // Builds one LIKE test per pattern joined by OR; two patterns give "idempotency_key LIKE ?
        // OR idempotency_key LIKE ?".
        StringJoiner conditionJoiner = new StringJoiner(" OR ");
        for (int i = 0; i < patterns.size(); i++) {
            conditionJoiner.add("idempotency_key LIKE ?");
        }
        String conditions = conditionJoiner.toString();

        String sql = "SELECT * FROM receive_escrow WHERE " + conditions;

        Map<String, ReceiveEscrow> result = new HashMap<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            int idx = 0;
            for (String pattern : patterns) {
                // Patterns are bound verbatim, so % and _ inside them act as LIKE wildcards; a
                // caller wanting them literal must escape them.
                stmt.setString(++idx, pattern);
            }

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ReceiveEscrow escrow = mapResultSet(rs);
                    // Results are keyed by each row's actual idempotency key, not by the pattern
                    // that matched it, so a row matched by several patterns appears once. No
                    // status filter applies, so CLAIMED rows are included.
                    if (escrow.idempotencyKey() != null) {
                        result.put(escrow.idempotencyKey(), escrow);
                    }
                }
            }

            LOGGER.debug("receive_escrow_repository find_by_idempotency_key_patterns_success found={}",
                result.size());
            return result;
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository find_by_idempotency_key_patterns_failed sql_state={} error={}",
                safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to find escrows by idempotency key patterns", e);
        }
    }

    // =========================================================================
    // Maintenance Operations
    // =========================================================================

    /**
     * Finds unexpired HELD escrows created before a given time.
     *
     * @param createdBefore Find escrows created before this instant
     * @return List of stale HELD escrows ordered by recipient and creation time
     */
    public List<ReceiveEscrow> findStaleHeld(Instant createdBefore) {
        LOGGER.debug("receive_escrow_repository find_stale_held_attempt created_before={}", createdBefore);

        // Rows must be HELD, created before the caller's instant and still unexpired by the
        // database clock; ordering by recipient then oldest first groups each recipient's rows
        // together.
        String sql = """
            SELECT * FROM receive_escrow
            WHERE status = 'HELD' AND created_at < ? AND expires_at > CURRENT_TIMESTAMP
            ORDER BY recipient_pubkey, created_at ASC
            """;

        // Returned empty, not null, when nothing is stale.
        List<ReceiveEscrow> results = new ArrayList<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(createdBefore));

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSet(rs));
                }
            }

            LOGGER.debug("receive_escrow_repository find_stale_held_success count={}", results.size());
            return results;
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository find_stale_held_failed sql_state={} error={}",
                safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to find stale held escrows", e);
        }
    }

    /**
     * Marks HELD escrows whose expiry lies before the given cutoff as EXPIRED.
     *
     * @param cutoff Expire HELD escrows with expires_at before this instant
     * @return Number of escrows expired
     */
    public int expireOlderThan(Instant cutoff) {
        LOGGER.debug("receive_escrow_repository expire_older_than_attempt cutoff={}", cutoff);

        // Unlike the HELD lookups, expiry is measured against the caller's cutoff rather than
        // CURRENT_TIMESTAMP. Only HELD rows change, so CLAIMED placeholders, which
        // reapStrandedClaims handles, and ACKNOWLEDGED rows are left alone. Example: cutoff = now
        // marks every HELD row whose expires_at has already passed.
        String sql = """
            UPDATE receive_escrow
            SET status = 'EXPIRED'
            WHERE status = 'HELD' AND expires_at < ?
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(cutoff));
            int updated = stmt.executeUpdate();

            // Logs only when something changed, so periodic runs that expire nothing stay quiet at
            // info level.
            if (updated > 0) {
                LOGGER.info("receive_escrow_repository expire_older_than_success count={}", updated);
            }
            return updated;
        } catch (SQLException e) {
            LOGGER.error("receive_escrow_repository expire_older_than_failed sql_state={} error={}",
                safeSqlState(e), e.getMessage(), e);
            throw new ReceiveEscrowPersistenceException("Failed to expire stale escrows", e);
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Maps a ResultSet row to a ReceiveEscrow.
     */
    private ReceiveEscrow mapResultSet(ResultSet rs) throws SQLException {
        // Columns are read by name, so the column order of SELECT * does not matter. A NULL id or
        // amount_sats reads as 0 through getLong, while the nullable helpers return null for the
        // other numeric columns. claimed_at and token_key are not read.
        return new ReceiveEscrow(
            rs.getLong("id"),
            rs.getString("receive_id"),
            rs.getString("recipient_pubkey"),
            rs.getLong("amount_sats"),
            rs.getString("mint_url"),
            getNullableLong(rs, "face_value"),
            getNullableLong(rs, "original_face_value"),
            rs.getString("face_value_source"),
            rs.getString("face_unit"),
            getNullableInt(rs, "face_decimals"),
            getNullableLong(rs, "original_token_amount"),
            rs.getString("backing_strategy"),
            getNullableDouble(rs, "issuance_ratio"),
            rs.getString("issuer_id"),
            rs.getString("status"),
            rs.getString("idempotency_key"),
            getNullableInstant(rs, "created_at"),
            getNullableInstant(rs, "acknowledged_at"),
            getNullableInstant(rs, "expires_at")
        );
    }
    /**
     * The four setNullable helpers bind SQL NULL with an explicit JDBC type when the value is
     * null; for the Long, Integer and Double versions this also avoids unboxing null.
     */
    private void setNullableString(PreparedStatement stmt, int index, String value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.VARCHAR);
        } else {
            stmt.setString(index, value);
        }
    }

    private void setNullableLong(PreparedStatement stmt, int index, Long value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.BIGINT);
        } else {
            stmt.setLong(index, value);
        }
    }

    private void setNullableInt(PreparedStatement stmt, int index, Integer value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.INTEGER);
        } else {
            stmt.setInt(index, value);
        }
    }

    private void setNullableDouble(PreparedStatement stmt, int index, Double value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.DOUBLE);
        } else {
            stmt.setDouble(index, value);
        }
    }

    /**
     * getTimestamp returns null for SQL NULL, which is passed on as a null Instant instead of
     * calling toInstant on it.
     */
    private Instant getNullableInstant(ResultSet rs, String column) throws SQLException {
        Timestamp ts = rs.getTimestamp(column);
        return ts != null ? ts.toInstant() : null;
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull, checked right after that read, is what tells a
     * stored 0 from a missing value; the int and double readers below rely on the same pattern.
     */
    private Long getNullableLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    private Integer getNullableInt(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private Double getNullableDouble(ResultSet rs, String column) throws SQLException {
        double value = rs.getDouble(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Joins non-blank entries with spaces: ("receive_id=r1", "recipient=ab") gives "receive_id=r1
     * recipient=ab". An entry built from a null value reads like "receive_id=null", which is not
     * blank and is kept.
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
     * getSQLState may be null, so the logs print "n/a" in its place.
     */
    private static String safeSqlState(SQLException exception) {
        String sqlState = exception.getSQLState();
        return sqlState == null ? "n/a" : sqlState;
    }

    /**
     * Null or short keys (16 characters or fewer) are returned unchanged; a 64-character key
     * becomes its first 8 characters, "...", and its last 8, 19 characters in all.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() <= 16) return pubkey;
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }

    /**
     * Record representing a receive escrow in the database.
     */
    public record ReceiveEscrow(
        Long id,
        String receiveId,
        String recipientPubkey,
        long amountSats,
        String mintUrl,
        Long faceValue,
        Long originalFaceValue,
        String faceValueSource,
        String faceUnit,
        Integer faceDecimals,
        Long originalTokenAmount,
        String backingStrategy,
        Double issuanceRatio,
        String issuerId,
        String status,
        String idempotencyKey,
        Instant createdAt,
        Instant acknowledgedAt,
        Instant expiresAt
    ) {
        /**
         * Starts a Builder whose fields all hold their defaults until set.
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Holds the same components as the record. amountSats defaults to 0, status to HELD and
         * everything else to null; build performs no checks.
         */
        public static class Builder {
            private Long id;
            private String receiveId;
            private String recipientPubkey;
            private long amountSats;
            private String mintUrl;
            private Long faceValue;
            private Long originalFaceValue;
            private String faceValueSource;
            private String faceUnit;
            private Integer faceDecimals;
            private Long originalTokenAmount;
            private String backingStrategy;
            private Double issuanceRatio;
            private String issuerId;
            /**
             * Defaulting to HELD means a record built here and passed to save goes straight to
             * HELD without the claim and settle steps.
             */
            private String status = "HELD";
            private String idempotencyKey;
            private Instant createdAt;
            private Instant acknowledgedAt;
            private Instant expiresAt;

            public Builder id(Long id) { this.id = id; return this; }
            public Builder receiveId(String receiveId) { this.receiveId = receiveId; return this; }
            public Builder recipientPubkey(String recipientPubkey) { this.recipientPubkey = recipientPubkey; return this; }
            public Builder amountSats(long amountSats) { this.amountSats = amountSats; return this; }
            public Builder mintUrl(String mintUrl) { this.mintUrl = mintUrl; return this; }
            public Builder faceValue(Long faceValue) { this.faceValue = faceValue; return this; }
            public Builder originalFaceValue(Long originalFaceValue) { this.originalFaceValue = originalFaceValue; return this; }
            public Builder faceValueSource(String faceValueSource) { this.faceValueSource = faceValueSource; return this; }
            public Builder faceUnit(String faceUnit) { this.faceUnit = faceUnit; return this; }
            public Builder faceDecimals(Integer faceDecimals) { this.faceDecimals = faceDecimals; return this; }
            public Builder originalTokenAmount(Long originalTokenAmount) { this.originalTokenAmount = originalTokenAmount; return this; }
            public Builder backingStrategy(String backingStrategy) { this.backingStrategy = backingStrategy; return this; }
            public Builder issuanceRatio(Double issuanceRatio) { this.issuanceRatio = issuanceRatio; return this; }
            public Builder issuerId(String issuerId) { this.issuerId = issuerId; return this; }
            public Builder status(String status) { this.status = status; return this; }
            public Builder idempotencyKey(String idempotencyKey) { this.idempotencyKey = idempotencyKey; return this; }
            public Builder createdAt(Instant createdAt) { this.createdAt = createdAt; return this; }
            public Builder acknowledgedAt(Instant acknowledgedAt) { this.acknowledgedAt = acknowledgedAt; return this; }
            public Builder expiresAt(Instant expiresAt) { this.expiresAt = expiresAt; return this; }

            /**
             * Arguments must stay in record component order; swapping two of the same type, such
             * as two Long or two String fields, would compile but store the wrong column.
             */
            public ReceiveEscrow build() {
                return new ReceiveEscrow(id, receiveId, recipientPubkey, amountSats, mintUrl,
                    faceValue, originalFaceValue, faceValueSource, faceUnit, faceDecimals,
                    originalTokenAmount, backingStrategy, issuanceRatio, issuerId, status,
                    idempotencyKey, createdAt, acknowledgedAt, expiresAt);
            }
        }
    }

    /**
     * Exception for receive escrow persistence errors.
     */
    public static class ReceiveEscrowPersistenceException extends RuntimeException {
        /**
         * Unchecked, so repository failures travel up without throws clauses, with the original
         * SQLException as the cause.
         */
        public ReceiveEscrowPersistenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
