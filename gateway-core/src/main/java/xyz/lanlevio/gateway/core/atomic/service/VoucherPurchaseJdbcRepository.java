package xyz.lanlevio.gateway.core.atomic.service;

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

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * JDBC repository for the voucher_purchase table.
 */
@Repository("jdbcVoucherPurchaseRepository")
public class VoucherPurchaseJdbcRepository {

  private static final Logger log = LoggerFactory.getLogger(VoucherPurchaseJdbcRepository.class);

  private final DataSource dataSource;

  public VoucherPurchaseJdbcRepository(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * Voucher purchase record from the database.
   */
  public record VoucherPurchase(
      String purchaseId,
      String quoteId,
      String customerPubkey,
      String status,
      String currentState,
      Long faceValue,
      String faceUnit,
      Integer faceDecimals,
      Long amountSats,
      String merchantLud16,
      String merchantPubkey,
      String token,
      String voucherId,
      Integer voucherValidityDays,
      Integer version,
      int retryCount,
      Instant createdAt,
      Instant expiresAt,
      Instant lastStateChangeAt,
      // Nullable client-mint fields
      String clientMintAttemptId,
      Instant quoteExpiresAt,
      String bolt11PaymentHash
  ) {}

  /**
   * Find a voucher purchase by ID.
   *
   * @param purchaseId the purchase ID
   * @return the purchase record if found
   */
  public Optional<VoucherPurchase> findById(String purchaseId) {
    // SELECT * is read through mapRow, which also reads the client-mint columns, so the table must
    // have all of them.
    String sql = "SELECT * FROM voucher_purchase WHERE purchase_id = ?";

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
      log.error("voucher_purchase_find_by_id_failed purchase_id={} error={}",
          purchaseId, e.getMessage(), e);
      // A database failure surfaces as an unchecked RuntimeException with the cause attached,
      // never as an empty Optional.
      throw new RuntimeException("Failed to find voucher purchase", e);
    }
  }

  /**
   * Find voucher purchases in any of the given states.
   *
   * @param statuses list of status values to match (OR semantics)
   * @return all matching records
   */
  public List<VoucherPurchase> findByStatusIn(List<String> statuses) {
    // An empty list would produce "IN ()", which is not valid SQL, so the method returns early
    // without touching the database. A null list is treated the same way.
    if (statuses == null || statuses.isEmpty()) {
      return List.of();
    }

    // Only "?" markers are joined into the SQL. Three statuses give "IN (?,?,?)", and the values
    // are bound below, never concatenated.
    String placeholders = String.join(",", statuses.stream().map(s -> "?").toList());
    String sql = "SELECT * FROM voucher_purchase WHERE status IN (" + placeholders + ")";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      // JDBC parameters are 1-based, so status i is bound at index i + 1.
      for (int i = 0; i < statuses.size(); i++) {
        stmt.setString(i + 1, statuses.get(i));
      }

      try (ResultSet rs = stmt.executeQuery()) {
        List<VoucherPurchase> results = new ArrayList<>();
        while (rs.next()) {
          results.add(mapRow(rs));
        }
        return results;
      }

    } catch (SQLException e) {
      log.error("voucher_purchase_find_by_status_failed statuses={} error={}",
          statuses, e.getMessage(), e);
      throw new RuntimeException("Failed to find voucher purchases by status", e);
    }
  }

  /**
   * Find voucher purchases in any of the given states, limited to a maximum count.
   *
   * @param statuses list of status values to match (OR semantics)
   * @param limit maximum number of records to return
   * @return up to {@code limit} matching records
   */
  public List<VoucherPurchase> findByStatusIn(List<String> statuses, int limit) {
    if (statuses == null || statuses.isEmpty()) {
      return List.of();
    }

    String placeholders = String.join(",", statuses.stream().map(s -> "?").toList());
    String sql = "SELECT * FROM voucher_purchase WHERE status IN (" + placeholders + ") LIMIT ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      for (int i = 0; i < statuses.size(); i++) {
        stmt.setString(i + 1, statuses.get(i));
      }
      // The limit follows the status markers, so with two statuses it is parameter 3. There is no
      // ORDER BY, so the database decides which rows fill the limit.
      stmt.setInt(statuses.size() + 1, limit);

      try (ResultSet rs = stmt.executeQuery()) {
        List<VoucherPurchase> results = new ArrayList<>();
        while (rs.next()) {
          results.add(mapRow(rs));
        }
        return results;
      }

    } catch (SQLException e) {
      log.error("voucher_purchase_find_by_status_limited_failed statuses={} limit={} error={}",
          statuses, limit, e.getMessage(), e);
      throw new RuntimeException("Failed to find voucher purchases by status with limit", e);
    }
  }

  /**
   * Increment the retry count for a voucher purchase.
   *
   * @param purchaseId the purchase ID
   */
  public void incrementRetryCount(String purchaseId) {
    // The increment happens in SQL, so concurrent callers each add one rather than overwriting a
    // value read earlier. A missing row updates nothing and is only logged at debug level.
    String sql = "UPDATE voucher_purchase SET retry_count = retry_count + 1, updated_at = ? "
        + "WHERE purchase_id = ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setTimestamp(1, Timestamp.from(Instant.now()));
      stmt.setString(2, purchaseId);

      int updated = stmt.executeUpdate();
      log.debug("voucher_purchase_increment_retry purchase_id={} updated={}", purchaseId, updated);

    } catch (SQLException e) {
      log.error("voucher_purchase_increment_retry_failed purchase_id={} error={}",
          purchaseId, e.getMessage(), e);
      throw new RuntimeException("Failed to increment retry count", e);
    }
  }

  /**
   * Save a voucher purchase record.
   *
   * @param purchase the purchase to insert
   */
  public void save(VoucherPurchase purchase) {
    // client_mint_attempt_id, quote_expires_at and bolt11_payment_hash are not inserted; the
    // attach methods fill them later. The column order must match the 20 parameter indexes below.
    String sql = "INSERT INTO voucher_purchase ("
        + "    purchase_id, quote_id, customer_pubkey, status, current_state,"
        + "    face_value, face_unit, face_decimals, amount_sats,"
        + "    merchant_lud16, merchant_pubkey, token, voucher_id,"
        + "    voucher_validity_days, version, retry_count,"
        + "    created_at, expires_at, last_state_change_at, updated_at"
        + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setString(1, purchase.purchaseId());
      stmt.setString(2, purchase.quoteId());
      stmt.setString(3, purchase.customerPubkey());
      stmt.setString(4, purchase.status());
      stmt.setString(5, purchase.currentState());
      setNullableLong(stmt, 6, purchase.faceValue());
      stmt.setString(7, purchase.faceUnit());
      setNullableInt(stmt, 8, purchase.faceDecimals());
      setNullableLong(stmt, 9, purchase.amountSats());
      stmt.setString(10, purchase.merchantLud16());
      stmt.setString(11, purchase.merchantPubkey());
      stmt.setString(12, purchase.token());
      stmt.setString(13, purchase.voucherId());
      setNullableInt(stmt, 14, purchase.voucherValidityDays());
      // A null version is stored as 1.
      stmt.setInt(15, purchase.version() != null ? purchase.version() : 1);
      stmt.setInt(16, purchase.retryCount());
      stmt.setTimestamp(17, toTimestamp(purchase.createdAt()));
      stmt.setTimestamp(18, toTimestamp(purchase.expiresAt()));
      stmt.setTimestamp(19, toTimestamp(purchase.lastStateChangeAt()));
      // updated_at is always the insert time, because the record has no such field.
      stmt.setTimestamp(20, Timestamp.from(Instant.now()));

      stmt.executeUpdate();
      log.info("voucher_purchase_saved purchase_id={}", purchase.purchaseId());

    } catch (SQLException e) {
      log.error("voucher_purchase_save_failed purchase_id={} error={}",
          purchase.purchaseId(), e.getMessage(), e);
      throw new RuntimeException("Failed to save voucher purchase", e);
    }
  }

  /**
   * Clear the stored token of a purchase.
   *
   * @param purchaseId the purchase whose token should be cleared
   */
  public void clearToken(String purchaseId) {
    // A missing row is not an error here: updated=0 is logged and the call returns.
    // attachClientMintInitFields and attachBolt11PaymentHash throw in that case instead.
    String sql = "UPDATE voucher_purchase SET token = NULL, updated_at = ? WHERE purchase_id = ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setTimestamp(1, Timestamp.from(Instant.now()));
      stmt.setString(2, purchaseId);

      int updated = stmt.executeUpdate();
      log.info("voucher_purchase_clear_token purchase_id={} updated={}", purchaseId, updated);

    } catch (SQLException e) {
      log.error("voucher_purchase_clear_token_failed purchase_id={} error={}",
          purchaseId, e.getMessage(), e);
      throw new RuntimeException("Failed to clear token", e);
    }
  }

  /**
   * Persist the {@code voucher_id} and {@code token} of a purchase.
   *
   * <p>Both fields are written in a single UPDATE.</p>
   *
   * @param purchaseId the purchase to update
   * @param voucherId the voucher id
   * @param token the token to store
   */
  public void attachVoucherArtifacts(String purchaseId, String voucherId, String token) {
    // This sets updated_at and leaves last_state_change_at alone. A zero-row update is only
    // logged, not thrown.
    String sql = """
        UPDATE voucher_purchase
        SET voucher_id = ?, token = ?, updated_at = ?
        WHERE purchase_id = ?
        """;

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setString(1, voucherId);
      stmt.setString(2, token);
      stmt.setTimestamp(3, Timestamp.from(Instant.now()));
      stmt.setString(4, purchaseId);

      int updated = stmt.executeUpdate();
      log.info("voucher_purchase_attach_artifacts purchase_id={} voucher_id={} updated={}",
          purchaseId, voucherId, updated);

    } catch (SQLException e) {
      log.error("voucher_purchase_attach_artifacts_failed purchase_id={} error={}",
          purchaseId, e.getMessage(), e);
      throw new RuntimeException("Failed to attach voucher artifacts", e);
    }
  }

  private VoucherPurchase mapRow(ResultSet rs) throws SQLException {
    // version is read with getInt, so a NULL column maps to 0 rather than null even though the
    // record field is an Integer. The other nullable numbers go through the getNullable helpers.
    return new VoucherPurchase(
        rs.getString("purchase_id"),
        rs.getString("quote_id"),
        rs.getString("customer_pubkey"),
        rs.getString("status"),
        rs.getString("current_state"),
        getNullableLong(rs, "face_value"),
        rs.getString("face_unit"),
        getNullableInt(rs, "face_decimals"),
        getNullableLong(rs, "amount_sats"),
        rs.getString("merchant_lud16"),
        rs.getString("merchant_pubkey"),
        rs.getString("token"),
        rs.getString("voucher_id"),
        getNullableInt(rs, "voucher_validity_days"),
        rs.getInt("version"),
        rs.getInt("retry_count"),
        toInstant(rs.getTimestamp("created_at")),
        toInstant(rs.getTimestamp("expires_at")),
        toInstant(rs.getTimestamp("last_state_change_at")),
        rs.getString("client_mint_attempt_id"),
        toInstant(rs.getTimestamp("quote_expires_at")),
        rs.getString("bolt11_payment_hash")
    );
  }

  /**
   * Store the client-mint attempt id and quote expiry of a purchase.
   * Throws if no row matches the purchase ID.
   */
  public void attachClientMintInitFields(String purchaseId, String clientMintAttemptId, Instant quoteExpiresAt) {
    // Writing last_state_change_at restarts the clock that findClientMintingAgedPastTtl compares
    // against.
    String sql = "UPDATE voucher_purchase SET client_mint_attempt_id = ?, quote_expires_at = ?, "
        + "last_state_change_at = ? WHERE purchase_id = ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setString(1, clientMintAttemptId);
      stmt.setTimestamp(2, toTimestamp(quoteExpiresAt));
      stmt.setTimestamp(3, Timestamp.from(Instant.now()));
      stmt.setString(4, purchaseId);

      int updated = stmt.executeUpdate();
      // This RuntimeException is not a SQLException, so the catch below does not handle it. It
      // reaches the caller unwrapped and without the error log.
      if (updated == 0) {
        throw new RuntimeException("attachClientMintInitFields: no row for " + purchaseId);
      }
    } catch (SQLException e) {
      log.error("voucher_purchase_attach_client_mint_init_failed purchase_id={} error={}",
          purchaseId, e.getMessage(), e);
      throw new RuntimeException("Failed to attach client-mint init fields", e);
    }
  }

  /**
   * Store the BOLT11 payment_hash for a purchase.
   * Throws if no row matches the purchase ID.
   *
   * @param purchaseId the purchase to amend
   * @param paymentHash BOLT11 payment_hash
   */
  public void attachBolt11PaymentHash(String purchaseId, String paymentHash) {
    // Writing last_state_change_at also restarts the TTL clock used by
    // findClientMintingAgedPastTtl.
    String sql = "UPDATE voucher_purchase SET bolt11_payment_hash = ?, "
        + "last_state_change_at = ? WHERE purchase_id = ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setString(1, paymentHash);
      stmt.setTimestamp(2, Timestamp.from(Instant.now()));
      stmt.setString(3, purchaseId);

      int updated = stmt.executeUpdate();
      // A zero-row update throws outside the SQLException catch, so it propagates unwrapped and
      // unlogged.
      if (updated == 0) {
        throw new RuntimeException("attachBolt11PaymentHash: no row for " + purchaseId);
      }
    } catch (SQLException e) {
      log.error("voucher_purchase_attach_bolt11_failed purchase_id={} error={}",
          purchaseId, e.getMessage(), e);
      throw new RuntimeException("Failed to attach bolt11 payment hash", e);
    }
  }

  /**
   * Find a purchase by customer pubkey and client-mint attempt id.
   *
   * @param customerPubkey customer pubkey
   * @param clientMintAttemptId the attempt id
   * @return the purchase record if found
   */
  public Optional<VoucherPurchase> findByCustomerAndAttempt(String customerPubkey, String clientMintAttemptId) {
    // If several rows match, only the first one the database returns is used, since there is no
    // ORDER BY.
    String sql = "SELECT * FROM voucher_purchase WHERE customer_pubkey = ? AND client_mint_attempt_id = ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setString(1, customerPubkey);
      stmt.setString(2, clientMintAttemptId);

      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          return Optional.of(mapRow(rs));
        }
        return Optional.empty();
      }
    } catch (SQLException e) {
      log.error("voucher_purchase_find_by_attempt_failed customer={} attempt_id={} error={}",
          customerPubkey, clientMintAttemptId, e.getMessage(), e);
      throw new RuntimeException("Failed to find voucher purchase by attempt id", e);
    }
  }

  /**
   * Scan for client-mint purchases past their TTL deadline.
   *
   * <p>Returns rows currently in CLIENT_MINTING with a client-mint attempt id whose
   * {@code last_state_change_at} is older than {@code (now - ttl_seconds)}.</p>
   *
   * @param ttlSeconds TTL window
   * @param limit maximum number of rows to return
   * @return rows past TTL
   */
  public List<VoucherPurchase> findClientMintingAgedPastTtl(long ttlSeconds, int limit) {
    String sql = "SELECT * FROM voucher_purchase WHERE current_state = 'CLIENT_MINTING' "
        + "  AND client_mint_attempt_id IS NOT NULL "
        + "  AND last_state_change_at < ? LIMIT ?";
    // The cutoff comes from the application clock, not the database clock. With ttlSeconds 300 at
    // 12:00:00 the cutoff is 11:55:00. A row changed at exactly 11:55:00 is not returned, because
    // the comparison is strict.
    Instant cutoff = Instant.now().minusSeconds(ttlSeconds);

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setTimestamp(1, Timestamp.from(cutoff));
      stmt.setInt(2, limit);

      try (ResultSet rs = stmt.executeQuery()) {
        List<VoucherPurchase> results = new ArrayList<>();
        while (rs.next()) {
          results.add(mapRow(rs));
        }
        return results;
      }
    } catch (SQLException e) {
      log.error("voucher_purchase_find_client_minting_aged_failed ttl={} error={}",
          ttlSeconds, e.getMessage(), e);
      throw new RuntimeException("Failed to scan client-mint TTL rows", e);
    }
  }

  /**
   * Scan for client-mint purchases past their grace window.
   *
   * <p>Returns rows currently in CLIENT_MINTING or CLIENT_MINT_TIMEOUT with a
   * client-mint attempt id and a non-null {@code quote_expires_at} whose
   * {@code quote_expires_at + grace_seconds < now}.</p>
   *
   * @param graceSeconds the grace window past quote_expires_at
   * @param limit maximum number of rows to return
   * @return rows past grace
   */
  public List<VoucherPurchase> findClientMintingPastGraceWindow(long graceSeconds, int limit) {
    // The grace is added in SQL as a multiple of one second. With quote_expires_at at 10:00:00 and
    // graceSeconds 60, the row qualifies once the bound "now" passes 10:01:00. "Now" is taken from
    // the application clock.
    String sql = "SELECT * FROM voucher_purchase WHERE current_state IN ('CLIENT_MINTING', 'CLIENT_MINT_TIMEOUT') "
        + "  AND client_mint_attempt_id IS NOT NULL "
        + "  AND quote_expires_at IS NOT NULL "
        + "  AND quote_expires_at + INTERVAL '1 second' * ? < ? LIMIT ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setLong(1, graceSeconds);
      stmt.setTimestamp(2, Timestamp.from(Instant.now()));
      stmt.setInt(3, limit);

      try (ResultSet rs = stmt.executeQuery()) {
        List<VoucherPurchase> results = new ArrayList<>();
        while (rs.next()) {
          results.add(mapRow(rs));
        }
        return results;
      }
    } catch (SQLException e) {
      log.error("voucher_purchase_find_past_grace_failed grace={} error={}",
          graceSeconds, e.getMessage(), e);
      throw new RuntimeException("Failed to scan client-mint grace-window rows", e);
    }
  }

  /**
   * Reset the retry count of a purchase to zero, giving a re-driven payout a fresh retry budget.
   *
   * @param purchaseId the purchase ID
   */
  public void resetRetryCount(String purchaseId) {
    String sql = "UPDATE voucher_purchase SET retry_count = 0, updated_at = ? WHERE purchase_id = ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setTimestamp(1, Timestamp.from(Instant.now()));
      stmt.setString(2, purchaseId);
      stmt.executeUpdate();

    } catch (SQLException e) {
      log.error("voucher_purchase_reset_retry_failed purchase_id={} error={}",
          purchaseId, e.getMessage(), e);
      throw new RuntimeException("Failed to reset retry count", e);
    }
  }

  /**
   * Whether a client-mint invoice (by the SHA-256 of its payment request) already backs a purchase.
   *
   * @param requestSha256 hex SHA-256 of the mint quote's payment request
   * @return true if some purchase is bound to it
   */
  public boolean isMintQuoteRequestBound(String requestSha256) {
    String sql = "SELECT 1 FROM voucher_purchase WHERE mint_quote_request_sha256 = ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setString(1, requestSha256);
      try (ResultSet rs = stmt.executeQuery()) {
        return rs.next();
      }
    } catch (SQLException e) {
      log.error("voucher_purchase_mint_quote_bound_check_failed error={}", e.getMessage(), e);
      throw new RuntimeException("Failed to check mint quote binding", e);
    }
  }

  /**
   * Bind a client-mint invoice to a purchase. The column is unique, so an invoice that already
   * backs another purchase is refused with {@link MintQuoteAlreadyBoundException}.
   * Throws if no row matches the purchase ID.
   *
   * @param purchaseId the purchase to bind
   * @param requestSha256 hex SHA-256 of the mint quote's payment request
   */
  public void bindMintQuoteRequest(String purchaseId, String requestSha256) {
    String sql = "UPDATE voucher_purchase SET mint_quote_request_sha256 = ?, updated_at = ? "
        + "WHERE purchase_id = ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setString(1, requestSha256);
      stmt.setTimestamp(2, Timestamp.from(Instant.now()));
      stmt.setString(3, purchaseId);

      if (stmt.executeUpdate() == 0) {
        throw new RuntimeException("bindMintQuoteRequest: no row for " + purchaseId);
      }
    } catch (SQLException e) {
      // 23505: unique_violation
      if ("23505".equals(e.getSQLState())) {
        throw new MintQuoteAlreadyBoundException(
            "client_mint_quote_reused: this mint invoice already backs another purchase");
      }
      log.error("voucher_purchase_bind_mint_quote_failed purchase_id={} error={}",
          purchaseId, e.getMessage(), e);
      throw new RuntimeException("Failed to bind mint quote request", e);
    }
  }

  /**
   * Record the mint quote id a client-minted purchase was verified against. The column is unique,
   * so a quote that already backs another purchase is refused with
   * {@link MintQuoteAlreadyBoundException}.
   *
   * @param purchaseId the purchase
   * @param mintQuoteId the mint's quote id
   */
  public void claimMintQuoteId(String purchaseId, String mintQuoteId) {
    String sql = "UPDATE voucher_purchase SET mint_quote_id = ?, updated_at = ? WHERE purchase_id = ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setString(1, mintQuoteId);
      stmt.setTimestamp(2, Timestamp.from(Instant.now()));
      stmt.setString(3, purchaseId);

      if (stmt.executeUpdate() == 0) {
        throw new RuntimeException("claimMintQuoteId: no row for " + purchaseId);
      }
    } catch (SQLException e) {
      // 23505: unique_violation
      if ("23505".equals(e.getSQLState())) {
        throw new MintQuoteAlreadyBoundException(
            "client_mint_quote_reused: this mint quote already backs another purchase");
      }
      log.error("voucher_purchase_claim_mint_quote_failed purchase_id={} error={}",
          purchaseId, e.getMessage(), e);
      throw new RuntimeException("Failed to claim mint quote id", e);
    }
  }

  /**
   * The SHA-256 of the client-mint invoice bound to a purchase, if any.
   *
   * @param purchaseId the purchase ID
   * @return the bound request hash
   */
  public Optional<String> findMintQuoteRequestSha256(String purchaseId) {
    String sql = "SELECT mint_quote_request_sha256 FROM voucher_purchase WHERE purchase_id = ?";

    try (Connection conn = dataSource.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {

      stmt.setString(1, purchaseId);
      try (ResultSet rs = stmt.executeQuery()) {
        return rs.next() ? Optional.ofNullable(rs.getString(1)) : Optional.empty();
      }
    } catch (SQLException e) {
      log.error("voucher_purchase_find_mint_quote_failed purchase_id={} error={}",
          purchaseId, e.getMessage(), e);
      throw new RuntimeException("Failed to read mint quote binding", e);
    }
  }

  /**
   * A client-mint invoice is already bound to another purchase.
   */
  public static class MintQuoteAlreadyBoundException extends RuntimeException {
    public MintQuoteAlreadyBoundException(String message) {
      super(message);
    }
  }

  private static Timestamp toTimestamp(Instant instant) {
    // A null instant passes through as a null parameter.
    return instant != null ? Timestamp.from(instant) : null;
  }

  private static Instant toInstant(Timestamp timestamp) {
    return timestamp != null ? timestamp.toInstant() : null;
  }

  private static Long getNullableLong(ResultSet rs, String column) throws SQLException {
    // getLong returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a missing
    // value.
    long value = rs.getLong(column);
    return rs.wasNull() ? null : value;
  }

  private static Integer getNullableInt(ResultSet rs, String column) throws SQLException {
    int value = rs.getInt(column);
    return rs.wasNull() ? null : value;
  }

  /**
   * A null Long cannot be unboxed into setLong, so it is bound with setNull and an explicit SQL
   * type.
   */
  private static void setNullableLong(PreparedStatement stmt, int index, Long value) throws SQLException {
    if (value != null) {
      stmt.setLong(index, value);
    } else {
      stmt.setNull(index, Types.BIGINT);
    }
  }

  private static void setNullableInt(PreparedStatement stmt, int index, Integer value) throws SQLException {
    if (value != null) {
      stmt.setInt(index, value);
    } else {
      stmt.setNull(index, Types.INTEGER);
    }
  }
}
