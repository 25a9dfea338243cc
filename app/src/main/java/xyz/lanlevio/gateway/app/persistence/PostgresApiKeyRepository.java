/*
 * Stores and reads API key records in a PostgreSQL api_keys table over plain JDBC, and appends
 * rows to an api_key_audit table. Each public method borrows its own connection from the
 * DataSource, binds values into a prepared statement, then either maps result rows through
 * mapResultSetToApiKey or checks how many rows an update touched. Permissions are stored as a JSON
 * array string: they are serialized on save, parsed on read, and fall back to a "*" set when that
 * fails. SQL failures are logged with their SQL state and rethrown as the unchecked
 * ApiKeyPersistenceException, except audit inserts, which only log. Calls share no state beyond
 * the static logger, the static ObjectMapper and the data source.
 */
package xyz.lanlevio.gateway.app.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.rest.apikey.ApiKey;
import xyz.lanlevio.gateway.rest.apikey.ApiKeyRepository;
import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;

/**
 * PostgreSQL implementation of {@link ApiKeyRepository} using JDBC.
 *
 * <p>All database operations use prepared statements to prevent SQL injection.</p>
 *
 * <h2>Thread Safety</h2>
 * <p>This class is thread-safe. Each method obtains its own connection from the
 * data source and uses try-with-resources to ensure proper cleanup.</p>
 *
 * @see ApiKeyRepository
 */
public class PostgresApiKeyRepository implements ApiKeyRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresApiKeyRepository.class);
    /**
     * One mapper serves every call and is never reconfigured after construction, so concurrent
     * serialize and deserialize calls can all use it.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * The only instance state; connections are opened and closed inside each method, so no
     * connection outlives a call.
     */
    private final DataSource dataSource;

    /**
     * Creates a new repository with the given data source.
     *
     * @param dataSource the data source
     */
    public PostgresApiKeyRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        LOGGER.info("api_key_repository initialized storage=postgresql");
    }

    /**
     * Inserts a new row, then writes the generated id back onto the same object it returns. Only
     * id and, when missing, createdAt are filled in afterwards; other database-defaulted columns
     * such as revoked or last_used_at are not read back. getRateLimit() is dereferenced directly,
     * so the key must carry a rate limit.
     */
    @Override
    public ApiKey save(ApiKey apiKey) {
        // Built once so the debug, success and error log lines for this call carry identical
        // identifiers.
        String context = buildContext(
                "api_key_id=" + apiKey.getApiKeyId(),
                "client_id=" + apiKey.getClientId()
        );
        LOGGER.debug("api_key_repository save_attempt {}", context);

        // Column order must match the thirteen placeholders and the ++idx binding sequence below.
        // id, created_at, last_used_at, revoked and revoked_at are not in the list, so their
        // values come from the table rather than from the object.
        String sql = """
                INSERT INTO api_keys (api_key_id, client_id, secret_hash, encrypted_secret, key_prefix,
                    name, description, permissions, rate_limit_per_minute, rate_limit_per_hour,
                    expires_at, rotated_from_id, rotation_grace_until)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;

        // RETURN_GENERATED_KEYS makes the driver hand back generated key columns; the id is read
        // from column 1 of that row below.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            // Pre-increment makes the first bind use index 1, since JDBC parameters are 1-based.
            // Adding or removing one bind shifts every later index, so the SQL column list must
            // change in step.
            int idx = 0;
            stmt.setString(++idx, apiKey.getApiKeyId());
            stmt.setString(++idx, apiKey.getClientId());
            stmt.setString(++idx, apiKey.getSecretHash());
            stmt.setBytes(++idx, apiKey.getEncryptedSecret());
            setNullableString(stmt, ++idx, apiKey.getKeyPrefix());
            setNullableString(stmt, ++idx, apiKey.getName());
            setNullableString(stmt, ++idx, apiKey.getDescription());
            // Permissions go in as JSON text, e.g. a set holding read and write becomes
            // ["read","write"] in whatever order the set iterates.
            stmt.setString(++idx, serializePermissions(apiKey.getPermissions()));
            stmt.setInt(++idx, apiKey.getRateLimit().requestsPerMinute());
            stmt.setInt(++idx, apiKey.getRateLimit().requestsPerHour());
            setNullableTimestamp(stmt, ++idx, apiKey.getExpiresAt());
            setNullableString(stmt, ++idx, apiKey.getRotatedFromId());
            setNullableTimestamp(stmt, ++idx, apiKey.getRotationGraceUntil());

            stmt.executeUpdate();

            // Set generated ID
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                // If the driver returns no key row, the id on the object is left unchanged.
                if (rs.next()) {
                    apiKey.setId(rs.getLong(1));
                }
            }

            // Set created timestamp to now if not already set
            if (apiKey.getCreatedAt() == null) {
                // This timestamp comes from the application clock and is set only on the returned
                // object; created_at is not among the inserted columns.
                apiKey.setCreatedAt(Instant.now());
            }

            LOGGER.info("api_key_repository save_success {} id={}", context, apiKey.getId());
            return apiKey;

        } catch (SQLException e) {
            // Every SQLException, including a constraint violation such as a duplicate key (SQL
            // state 23505 in PostgreSQL), ends up as the same exception. The logged SQL state is
            // what distinguishes the causes.
            LOGGER.error("api_key_repository save_failed {} sql_state={} error={}",
                    context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to save API key", e);
        }
    }

    // === Query Methods ===

    public Optional<ApiKey> findByApiKeyId(String apiKeyId) {
        // Matches on api_key_id alone and returns the row whether it is revoked or expired, unlike
        // the hash and prefix lookups.
        String context = buildContext("api_key_id=" + apiKeyId);
        LOGGER.debug("api_key_repository find_by_id_attempt {}", context);

        // Only the first row is read; any further matches would be ignored.
        String sql = "SELECT * FROM api_keys WHERE api_key_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, apiKeyId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    ApiKey apiKey = mapResultSetToApiKey(rs);
                    LOGGER.debug("api_key_repository find_by_id_success {}", context);
                    return Optional.of(apiKey);
                }
            }

            LOGGER.debug("api_key_repository find_by_id_not_found {}", context);
            return Optional.empty();

        } catch (SQLException e) {
            LOGGER.error("api_key_repository find_by_id_failed {} sql_state={} error={}",
                    context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to find API key by ID", e);
        }
    }

    /**
     * Finds an API key by its secret hash.
     *
     * @param secretHash the hash of the API secret
     * @return the API key if found and not revoked
     */
    public Optional<ApiKey> findBySecretHash(String secretHash) {
        // The hash itself is never logged; only the matched key's id appears on success.
        LOGGER.debug("api_key_repository find_by_hash_attempt");

        // Revoked rows are excluded but expires_at is not checked here, so an expired key can
        // still be returned and callers must test expiry themselves.
        String sql = "SELECT * FROM api_keys WHERE secret_hash = ? AND revoked = FALSE";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, secretHash);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    ApiKey apiKey = mapResultSetToApiKey(rs);
                    LOGGER.debug("api_key_repository find_by_hash_success api_key_id={}",
                            apiKey.getApiKeyId());
                    return Optional.of(apiKey);
                }
            }

            LOGGER.debug("api_key_repository find_by_hash_not_found");
            return Optional.empty();

        } catch (SQLException e) {
            LOGGER.error("api_key_repository find_by_hash_failed sql_state={} error={}",
                    safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to find API key by hash", e);
        }
    }

    /**
     * Filters out revoked keys and those whose expires_at is at or before the database clock. With
     * no ORDER BY, if several rows share a prefix, which one comes back first is up to the
     * database.
     */
    @Override
    public Optional<ApiKey> findByKeyPrefix(String keyPrefix) {
        LOGGER.debug("api_key_repository find_by_prefix_attempt prefix={}", keyPrefix);

        // Search for non-revoked, unexpired keys matching the prefix
        String sql = """
                SELECT * FROM api_keys
                WHERE key_prefix = ?
                  AND revoked = FALSE
                  AND (expires_at IS NULL OR expires_at > CURRENT_TIMESTAMP)
                """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, keyPrefix);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    ApiKey apiKey = mapResultSetToApiKey(rs);
                    LOGGER.debug("api_key_repository find_by_prefix_success api_key_id={}",
                            apiKey.getApiKeyId());
                    return Optional.of(apiKey);
                }
            }

            LOGGER.debug("api_key_repository find_by_prefix_not_found prefix={}", keyPrefix);
            return Optional.empty();

        } catch (SQLException e) {
            LOGGER.error("api_key_repository find_by_prefix_failed prefix={} sql_state={} error={}",
                    keyPrefix, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to find API key by prefix", e);
        }
    }

    /**
     * Both values must match, so a key that exists under a different client yields empty rather
     * than an error.
     */
    @Override
    public Optional<ApiKey> findByApiKeyIdAndClientId(String apiKeyId, String clientId) {
        String context = buildContext("api_key_id=" + apiKeyId, "client_id=" + clientId);
        LOGGER.debug("api_key_repository find_by_id_and_client_attempt {}", context);

        String sql = "SELECT * FROM api_keys WHERE api_key_id = ? AND client_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, apiKeyId);
            stmt.setString(2, clientId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    ApiKey apiKey = mapResultSetToApiKey(rs);
                    LOGGER.debug("api_key_repository find_by_id_and_client_success {}", context);
                    return Optional.of(apiKey);
                }
            }

            LOGGER.debug("api_key_repository find_by_id_and_client_not_found {}", context);
            return Optional.empty();

        } catch (SQLException e) {
            LOGGER.error("api_key_repository find_by_id_and_client_failed {} sql_state={} error={}",
                    context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to find API key by ID and client", e);
        }
    }

    /**
     * Returns every key of the client, including revoked and expired ones, newest created_at
     * first.
     */
    @Override
    public List<ApiKey> findByClientId(String clientId) {
        String context = buildContext("client_id=" + clientId);
        LOGGER.debug("api_key_repository find_by_client_attempt {}", context);

        String sql = "SELECT * FROM api_keys WHERE client_id = ? ORDER BY created_at DESC";

        return executeListQuery(sql, context, stmt -> stmt.setString(1, clientId));
    }

    /**
     * Active means not revoked and either no expiry or expires_at strictly later than the
     * database's CURRENT_TIMESTAMP. A key expiring exactly now is excluded.
     */
    @Override
    public List<ApiKey> findActiveByClientId(String clientId) {
        String context = buildContext("client_id=" + clientId);
        LOGGER.debug("api_key_repository find_active_by_client_attempt {}", context);

        String sql = """
                SELECT * FROM api_keys
                WHERE client_id = ?
                  AND revoked = FALSE
                  AND (expires_at IS NULL OR expires_at > CURRENT_TIMESTAMP)
                ORDER BY created_at DESC
                """;

        return executeListQuery(sql, context, stmt -> stmt.setString(1, clientId));
    }

    @Override
    public List<ApiKey> findAllActive() {
        LOGGER.debug("api_key_repository find_all_active_attempt");

        String sql = """
                SELECT * FROM api_keys
                WHERE revoked = FALSE
                  AND (expires_at IS NULL OR expires_at > CURRENT_TIMESTAMP)
                """;

        // The query takes no parameters, so the preparer binds nothing; the literal label stands
        // in for ids in the list log lines.
        return executeListQuery(sql, "all_active", stmt -> { });
    }

    // === Update Methods ===

    @Override
    public void updateLastUsedAt(String apiKeyId) {
        // Uses the database clock for last_used_at. An unknown id updates zero rows and only logs
        // a warning, so the caller gets no signal.
        String context = buildContext("api_key_id=" + apiKeyId);
        LOGGER.debug("api_key_repository update_last_used_attempt {}", context);

        String sql = "UPDATE api_keys SET last_used_at = CURRENT_TIMESTAMP WHERE api_key_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, apiKeyId);
            int updated = stmt.executeUpdate();

            if (updated > 0) {
                LOGGER.debug("api_key_repository update_last_used_success {}", context);
            } else {
                LOGGER.warn("api_key_repository update_last_used_not_found {}", context);
            }

        } catch (SQLException e) {
            LOGGER.error("api_key_repository update_last_used_failed {} sql_state={} error={}",
                    context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to update last used timestamp", e);
        }
    }

    /**
     * The revoked = FALSE condition makes this idempotent. A second call updates zero rows and
     * returns false, so false means either no such key or already revoked, and revoked_at keeps
     * the time of the first revocation.
     */
    @Override
    public boolean markRevoked(String apiKeyId) {
        String context = buildContext("api_key_id=" + apiKeyId);
        LOGGER.debug("api_key_repository mark_revoked_attempt {}", context);

        String sql = "UPDATE api_keys SET revoked = TRUE, revoked_at = CURRENT_TIMESTAMP WHERE api_key_id = ? AND revoked = FALSE";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, apiKeyId);
            int updated = stmt.executeUpdate();

            if (updated > 0) {
                LOGGER.info("api_key_repository mark_revoked_success {}", context);
                return true;
            } else {
                LOGGER.warn("api_key_repository mark_revoked_not_found {}", context);
                return false;
            }

        } catch (SQLException e) {
            LOGGER.error("api_key_repository mark_revoked_failed {} sql_state={} error={}",
                    context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to revoke API key", e);
        }
    }

    // === Rotation Methods ===

    /**
     * Sets when a rotated key's grace period ends.
     *
     * @param apiKeyId   the API key ID
     * @param graceUntil end of the grace period
     */
    @Override
    public void updateRotationGraceUntil(String apiKeyId, Instant graceUntil) {
        // graceUntil must be non-null because Timestamp.from dereferences it. The update count is
        // not checked, so an unknown id changes nothing and logs nothing.
        String sql = "UPDATE api_keys SET rotation_grace_until = ? WHERE api_key_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setTimestamp(1, Timestamp.from(graceUntil));
            stmt.setString(2, apiKeyId);
            stmt.executeUpdate();

        } catch (SQLException e) {
            LOGGER.error("api_key_repository update_rotation_grace_failed api_key_id={} sql_state={} error={}",
                    apiKeyId, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to update rotation grace period", e);
        }
    }

    /**
     * Finds non-revoked keys whose rotation grace period has ended.
     *
     * @return list of keys past their grace period
     */
    public List<ApiKey> findExpiredGracePeriodKeys() {
        // Uses a strict < against the database clock, so a key whose grace ends exactly now is not
        // yet included. Only non-revoked keys match, so revoking a returned key drops it from
        // later results.
        LOGGER.debug("api_key_repository find_expired_grace_period_attempt");

        String sql = """
                SELECT * FROM api_keys
                WHERE rotation_grace_until IS NOT NULL
                  AND rotation_grace_until < CURRENT_TIMESTAMP
                  AND revoked = FALSE
                """;

        return executeListQuery(sql, "expired_grace_period", stmt -> { });
    }

    @Override
    public void recordAuditEvent(String apiKeyId, String eventType, String details,
            String performedBy, String ipAddress) {
        // apiKeyId and eventType are bound with setString, while the three optional values go
        // through setNullableString.
        String context = buildContext("api_key_id=" + apiKeyId, "event_type=" + eventType);
        LOGGER.debug("api_key_repository record_audit_attempt {}", context);

        String sql = """
                INSERT INTO api_key_audit (api_key_id, event_type, event_details, performed_by, ip_address)
                VALUES (?, ?, ?, ?, ?)
                """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, apiKeyId);
            stmt.setString(2, eventType);
            setNullableString(stmt, 3, details);
            setNullableString(stmt, 4, performedBy);
            setNullableString(stmt, 5, ipAddress);

            stmt.executeUpdate();
            LOGGER.debug("api_key_repository record_audit_success {}", context);

        } catch (SQLException e) {
            // The error is logged with its SQL state, and the caller still cannot tell that the
            // audit row was not written.
            LOGGER.error("api_key_repository record_audit_failed {} sql_state={} error={}",
                    context, safeSqlState(e), e.getMessage(), e);
            // Don't throw - audit logging failure shouldn't break the operation
        }
    }

    // === Helper Methods ===

    @FunctionalInterface
    private interface StatementPreparer {
        /**
         * Lets a lambda bind parameters while throwing SQLException, which standard functional
         * interfaces such as Consumer do not allow.
         */
        void prepare(PreparedStatement stmt) throws SQLException;
    }

    /**
     * Shared by all list-returning finders: the caller's preparer binds parameters, then every row
     * is mapped into memory. It returns an empty list, never null, when nothing matches, and
     * reports failure under one generic message with the caller's context.
     */
    private List<ApiKey> executeListQuery(String sql, String context, StatementPreparer preparer) {
        List<ApiKey> results = new ArrayList<>();

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            preparer.prepare(stmt);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    results.add(mapResultSetToApiKey(rs));
                }
            }

            LOGGER.debug("api_key_repository list_success {} count={}", context, results.size());
            return results;

        } catch (SQLException e) {
            LOGGER.error("api_key_repository list_failed {} sql_state={} error={}",
                    context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to list API keys", e);
        }
    }

    /**
     * Columns are read by name, so SELECT * column order does not matter, but every named column
     * must exist in the table. Per JDBC, SQL NULL becomes 0 for the getInt and getLong reads and
     * false for getBoolean, so a NULL rate limit reads as 0.
     */
    private ApiKey mapResultSetToApiKey(ResultSet rs) throws SQLException {
        ApiKey apiKey = new ApiKey();
        apiKey.setId(rs.getLong("id"));
        apiKey.setApiKeyId(rs.getString("api_key_id"));
        apiKey.setClientId(rs.getString("client_id"));
        apiKey.setSecretHash(rs.getString("secret_hash"));
        apiKey.setEncryptedSecret(rs.getBytes("encrypted_secret"));
        apiKey.setKeyPrefix(rs.getString("key_prefix"));
        apiKey.setName(rs.getString("name"));
        apiKey.setDescription(rs.getString("description"));
        apiKey.setPermissions(deserializePermissions(rs.getString("permissions")));
        apiKey.setRateLimit(new ApiKeyAuthentication.RateLimitConfig(
                rs.getInt("rate_limit_per_minute"),
                rs.getInt("rate_limit_per_hour")));
        apiKey.setCreatedAt(getNullableInstant(rs, "created_at"));
        apiKey.setExpiresAt(getNullableInstant(rs, "expires_at"));
        apiKey.setLastUsedAt(getNullableInstant(rs, "last_used_at"));
        apiKey.setRevoked(rs.getBoolean("revoked"));
        apiKey.setRevokedAt(getNullableInstant(rs, "revoked_at"));
        apiKey.setRotatedFromId(rs.getString("rotated_from_id"));
        apiKey.setRotationGraceUntil(getNullableInstant(rs, "rotation_grace_until"));
        return apiKey;
    }

    /**
     * On a serialization failure the stored value is the same "*" set that deserializePermissions
     * returns as its default, so a failed write and a failed read agree.
     */
    private String serializePermissions(Set<String> permissions) {
        try {
            return OBJECT_MAPPER.writeValueAsString(permissions);
        } catch (JsonProcessingException e) {
            LOGGER.warn("api_key_repository serialize_permissions_failed using_default error={}",
                    e.getMessage());
            return "[\"*\"]";
        }
    }

    /**
     * Null, empty or whitespace-only text and malformed JSON all yield an immutable one-element
     * set holding "*". Parsing into a Set collapses duplicates, e.g. ["a","a"] becomes a set of
     * just a.
     */
    private Set<String> deserializePermissions(String json) {
        if (json == null || json.isBlank()) {
            return Set.of("*");
        }
        try {
            return OBJECT_MAPPER.readValue(json, new TypeReference<Set<String>>() { });
        } catch (JsonProcessingException e) {
            LOGGER.warn("api_key_repository deserialize_permissions_failed using_default error={}",
                    e.getMessage());
            return Set.of("*");
        }
    }

    /**
     * Passing Types.VARCHAR tells the driver the SQL type of the NULL, which it cannot infer from
     * a Java null.
     */
    private void setNullableString(PreparedStatement stmt, int index, String value)
            throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.VARCHAR);
        } else {
            stmt.setString(index, value);
        }
    }

    /**
     * Non-null instants go in as a Timestamp of the same moment; nulls are typed as timestamp with
     * time zone.
     */
    private void setNullableTimestamp(PreparedStatement stmt, int index, Instant instant)
            throws SQLException {
        if (instant == null) {
            stmt.setNull(index, Types.TIMESTAMP_WITH_TIMEZONE);
        } else {
            stmt.setTimestamp(index, Timestamp.from(instant));
        }
    }

    /**
     * getTimestamp returns null for SQL NULL, which is passed through as a null Instant instead of
     * failing in toInstant().
     */
    private Instant getNullableInstant(ResultSet rs, String column) throws SQLException {
        Timestamp ts = rs.getTimestamp(column);
        return ts != null ? ts.toInstant() : null;
    }

    /**
     * Joins the non-blank entries with single spaces, e.g. "api_key_id=k1" and "client_id=c9"
     * become "api_key_id=k1 client_id=c9". A null id still arrives as the text "api_key_id=null"
     * after concatenation, so it is kept.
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
     * getSQLState can be null when the driver sets none; "n/a" keeps the log field filled.
     */
    private static String safeSqlState(SQLException e) {
        String sqlState = e.getSQLState();
        return sqlState == null ? "n/a" : sqlState;
    }

    /**
     * Exception for API key persistence operations.
     */
    public static class ApiKeyPersistenceException extends RuntimeException {
        /**
         * Unchecked, so repository methods need no throws clause, and the original SQLException is
         * kept as the cause for its stack trace.
         */
        public ApiKeyPersistenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
