/*
 * Stores API keys in the api_keys table and audit events in api_key_audit through plain JDBC. Each
 * public method borrows its own connection from the DataSource, binds parameters on a
 * PreparedStatement, and closes everything in try-with-resources, so no transaction spans two
 * calls. Rows become ApiKey objects through mapResultSetToApiKey, with permissions kept as JSON
 * text and rebuilt by deserializePermissions. Every SQLException is logged and rethrown as the
 * unchecked ApiKeyPersistenceException, except in recordAuditEvent, which only logs. The "active"
 * queries judge revocation and expiry with the database clock.
 */
package xyz.lanlevio.gateway.core.persistence;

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

import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;

/**
 * PostgreSQL implementation of the API key repository.
 * Uses plain JDBC.
 */
public class PostgresApiKeyRepository implements ApiKeyRepository {
    /**
     * Default-configured mapper used only to turn the permission set into JSON text and back.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresApiKeyRepository.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Maximum number of candidate keys returned by a single prefix lookup.
     */
    private static final int MAX_PREFIX_CANDIDATES = 8;

    /**
     * Each method takes a fresh connection from this source and returns it before the method ends.
     */
    private final DataSource dataSource;

    public PostgresApiKeyRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        LOGGER.info("api_key_repository initialized storage=postgresql");
    }

    @Override
    public ApiKey save(ApiKey apiKey) {
        // Only the key id and client id go into the log context; the secret hash and encrypted
        // secret are never logged.
        String context = buildContext("api_key_id=" + apiKey.getApiKeyId(), "client_id=" + apiKey.getClientId());
        LOGGER.debug("api_key_repository save_attempt {}", context);

        // id, created_at, revoked, revoked_at and last_used_at are not written here, so whatever
        // the table assigns on insert is what later reads return.
        String sql = """
            INSERT INTO api_keys (api_key_id, client_id, secret_hash, encrypted_secret, key_prefix,
                name, description, permissions, rate_limit_per_minute, rate_limit_per_hour,
                expires_at, rotated_from_id, rotation_grace_until)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            // Pre-increment numbers the parameters 1 to 13 in the order of the column list; adding
            // or moving a column means keeping these calls in the same order.
            int idx = 0;
            stmt.setString(++idx, apiKey.getApiKeyId());
            stmt.setString(++idx, apiKey.getClientId());
            stmt.setString(++idx, apiKey.getSecretHash());
            stmt.setBytes(++idx, apiKey.getEncryptedSecret());
            setNullableString(stmt, ++idx, apiKey.getKeyPrefix());
            setNullableString(stmt, ++idx, apiKey.getName());
            setNullableString(stmt, ++idx, apiKey.getDescription());
            // Permissions are stored as a JSON array string, for example {"read"} becomes
            // ["read"].
            stmt.setString(++idx, serializePermissions(apiKey.getPermissions()));
            stmt.setInt(++idx, apiKey.getRateLimit().requestsPerMinute());
            stmt.setInt(++idx, apiKey.getRateLimit().requestsPerHour());
            setNullableTimestamp(stmt, ++idx, apiKey.getExpiresAt());
            setNullableString(stmt, ++idx, apiKey.getRotatedFromId());
            setNullableTimestamp(stmt, ++idx, apiKey.getRotationGraceUntil());

            stmt.executeUpdate();

            // Reads column 1 of the generated-keys result as the id; if the driver returns no row,
            // the id stays 0.
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    apiKey.setId(rs.getLong(1));
                }
            }

            // Only the in-memory object gets this application-clock time; the row's created_at is
            // not written by this insert, so a later read may show a slightly different value.
            if (apiKey.getCreatedAt() == null) {
                apiKey.setCreatedAt(Instant.now());
            }

            LOGGER.info("api_key_repository save_success {} id={}", context, apiKey.getId());
            return apiKey;

        } catch (SQLException e) {
            LOGGER.error("api_key_repository save_failed {} sql_state={} error={}", context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to save API key", e);
        }
    }

    @Override
    public Optional<ApiKey> findByApiKeyId(String apiKeyId) {
        String context = buildContext("api_key_id=" + apiKeyId);
        LOGGER.debug("api_key_repository find_by_id_attempt {}", context);

        // No revocation or expiry filter: revoked and expired keys are returned too, so callers
        // must check isRevoked and isExpired themselves.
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
            LOGGER.error("api_key_repository find_by_id_failed {} sql_state={} error={}", context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to find API key by ID", e);
        }
    }

    @Override
    public Optional<ApiKey> findBySecretHash(String secretHash) {
        LOGGER.debug("api_key_repository find_by_hash_attempt");

        // Skips revoked keys but not expired ones; if several rows matched, only the first one
        // read is returned.
        String sql = "SELECT * FROM api_keys WHERE secret_hash = ? AND revoked = FALSE";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, secretHash);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    ApiKey apiKey = mapResultSetToApiKey(rs);
                    LOGGER.debug("api_key_repository find_by_hash_success api_key_id={}", apiKey.getApiKeyId());
                    return Optional.of(apiKey);
                }
            }

            LOGGER.debug("api_key_repository find_by_hash_not_found");
            return Optional.empty();

        } catch (SQLException e) {
            LOGGER.error("api_key_repository find_by_hash_failed sql_state={} error={}", safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to find API key by hash", e);
        }
    }

    @Override
    public List<ApiKey> findByKeyPrefix(String keyPrefix) {
        LOGGER.debug("api_key_repository find_by_prefix_attempt prefix={}", keyPrefix);

        // The limit comes from the constant through formatted rather than a bind parameter. Rows
        // come oldest first, so with more than eight matches the newest ones are dropped.
        String sql = """
            SELECT * FROM api_keys
            WHERE key_prefix = ?
              AND revoked = FALSE
              AND (expires_at IS NULL OR expires_at > CURRENT_TIMESTAMP)
            ORDER BY created_at
            LIMIT %d
            """.formatted(MAX_PREFIX_CANDIDATES);

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, keyPrefix);

            List<ApiKey> matches = new ArrayList<>();

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    matches.add(mapResultSetToApiKey(rs));
                }
            }

            // A collision is only logged; every match is still returned, and choosing among them
            // is left to the caller.
            if (matches.size() > 1) {
                // Several active keys share one prefix; all of them are returned to the caller.
                LOGGER.warn("api_key_repository prefix_collision prefix={} matches={} detail=several active keys share this prefix; each is tried in turn, but key generation should make this impossible",
                    keyPrefix, matches.size());
            } else if (matches.isEmpty()) {
                LOGGER.debug("api_key_repository find_by_prefix_not_found prefix={}", keyPrefix);
            } else {
                LOGGER.debug("api_key_repository find_by_prefix_success api_key_id={}", matches.get(0).getApiKeyId());
            }
            return matches;

        } catch (SQLException e) {
            LOGGER.error("api_key_repository find_by_prefix_failed prefix={} sql_state={} error={}", keyPrefix, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to find API key by prefix", e);
        }
    }

    @Override
    public Optional<ApiKey> findByApiKeyIdAndClientId(String apiKeyId, String clientId) {
        String context = buildContext("api_key_id=" + apiKeyId, "client_id=" + clientId);
        LOGGER.debug("api_key_repository find_by_id_and_client_attempt {}", context);

        // Both values must match, so a key that belongs to another client gives the same empty
        // result as an unknown key id.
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
            LOGGER.error("api_key_repository find_by_id_and_client_failed {} sql_state={} error={}", context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to find API key by ID and client", e);
        }
    }

    @Override
    public List<ApiKey> findByClientId(String clientId) {
        String context = buildContext("client_id=" + clientId);
        LOGGER.debug("api_key_repository find_by_client_attempt {}", context);

        // Newest first, including revoked and expired keys.
        String sql = "SELECT * FROM api_keys WHERE client_id = ? ORDER BY created_at DESC";

        return executeListQuery(sql, context, stmt -> stmt.setString(1, clientId));
    }

    @Override
    public List<ApiKey> findActiveByClientId(String clientId) {
        String context = buildContext("client_id=" + clientId);
        LOGGER.debug("api_key_repository find_active_by_client_attempt {}", context);

        // Expiry is compared with the database's CURRENT_TIMESTAMP, not the application clock, and
        // a key whose expires_at equals the current time is already excluded.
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

        // The query has no parameters, so the preparer binds nothing; there is no ORDER BY, so row
        // order is whatever the database returns.
        return executeListQuery(sql, "all_active", stmt -> {});
    }

    @Override
    public void updateLastUsedAt(String apiKeyId) {
        String context = buildContext("api_key_id=" + apiKeyId);
        LOGGER.debug("api_key_repository update_last_used_attempt {}", context);

        String sql = "UPDATE api_keys SET last_used_at = CURRENT_TIMESTAMP WHERE api_key_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, apiKeyId);
            // An unknown key id changes zero rows and only produces a warning; no exception is
            // thrown.
            int updated = stmt.executeUpdate();

            if (updated > 0) {
                LOGGER.debug("api_key_repository update_last_used_success {}", context);
            } else {
                LOGGER.warn("api_key_repository update_last_used_not_found {}", context);
            }

        } catch (SQLException e) {
            LOGGER.error("api_key_repository update_last_used_failed {} sql_state={} error={}", context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to update last used timestamp", e);
        }
    }

    @Override
    public void updateRotationGraceUntil(String apiKeyId, Instant rotationGraceUntil) {
        String context = buildContext("api_key_id=" + apiKeyId);
        LOGGER.debug("api_key_repository update_rotation_grace_attempt {}", context);

        String sql = "UPDATE api_keys SET rotation_grace_until = ? WHERE api_key_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // Passing null clears the grace period by storing SQL NULL.
            setNullableTimestamp(stmt, 1, rotationGraceUntil);
            stmt.setString(2, apiKeyId);
            // The update count is ignored, so an unknown key id does nothing and still logs
            // success.
            stmt.executeUpdate();

            LOGGER.debug("api_key_repository update_rotation_grace_success {}", context);

        } catch (SQLException e) {
            LOGGER.error("api_key_repository update_rotation_grace_failed {} sql_state={} error={}", context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to update rotation grace period", e);
        }
    }

    @Override
    public boolean markRevoked(String apiKeyId) {
        String context = buildContext("api_key_id=" + apiKeyId);
        LOGGER.debug("api_key_repository mark_revoked_attempt {}", context);

        // The revoked = FALSE guard makes a second call change no row: it returns false and keeps
        // the first revoked_at time.
        String sql = "UPDATE api_keys SET revoked = TRUE, revoked_at = CURRENT_TIMESTAMP WHERE api_key_id = ? AND revoked = FALSE";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, apiKeyId);
            int updated = stmt.executeUpdate();

            if (updated > 0) {
                LOGGER.info("api_key_repository mark_revoked_success {}", context);
                return true;
            }

            LOGGER.warn("api_key_repository mark_revoked_not_found {}", context);
            return false;

        } catch (SQLException e) {
            LOGGER.error("api_key_repository mark_revoked_failed {} sql_state={} error={}", context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to revoke API key", e);
        }
    }

    @Override
    public List<ApiKey> findExpiredGracePeriodKeys() {
        LOGGER.debug("api_key_repository find_expired_grace_period_attempt");

        // Strict < means a grace end equal to the current time is not returned yet; already
        // revoked rows are excluded, so a key drops out of the result once markRevoked succeeds.
        String sql = """
            SELECT * FROM api_keys
            WHERE rotation_grace_until IS NOT NULL
              AND rotation_grace_until < CURRENT_TIMESTAMP
              AND revoked = FALSE
            """;

        return executeListQuery(sql, "expired_grace_period", stmt -> {});
    }

    @Override
    public void recordAuditEvent(String apiKeyId, String eventType, String details,
                                  String performedBy, String ipAddress) {
        String context = buildContext("api_key_id=" + apiKeyId, "event_type=" + eventType);
        LOGGER.debug("api_key_repository record_audit_attempt {}", context);

        String sql = """
            INSERT INTO api_key_audit (api_key_id, event_type, event_details, performed_by, ip_address)
            VALUES (?, ?, ?, ?, ?)
            """;

        // Nullable text columns go through setNullableString, while the key id and event type are
        // bound as given.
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
            // The exception is swallowed, so a caller cannot tell whether the audit row was
            // written.
            LOGGER.error("api_key_repository record_audit_failed {} sql_state={} error={}", context, safeSqlState(e), e.getMessage(), e);
            // Don't throw - audit logging shouldn't break the main operation
        }
    }

    /**
     * Shared by the list queries: the preparer binds parameters before execution, every row is
     * mapped, and any SQLException becomes ApiKeyPersistenceException with the caller's context in
     * the log.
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
            LOGGER.error("api_key_repository list_failed {} sql_state={} error={}", context, safeSqlState(e), e.getMessage(), e);
            throw new ApiKeyPersistenceException("Failed to list API keys", e);
        }
    }

    private ApiKey mapResultSetToApiKey(ResultSet rs) throws SQLException {
        ApiKey apiKey = new ApiKey();
        // Columns are read by name, so their order in the table does not matter for SELECT *.
        apiKey.setId(rs.getLong("id"));
        apiKey.setApiKeyId(rs.getString("api_key_id"));
        apiKey.setClientId(rs.getString("client_id"));
        apiKey.setSecretHash(rs.getString("secret_hash"));
        apiKey.setEncryptedSecret(rs.getBytes("encrypted_secret"));
        apiKey.setKeyPrefix(rs.getString("key_prefix"));
        apiKey.setName(rs.getString("name"));
        apiKey.setDescription(rs.getString("description"));
        apiKey.setPermissions(deserializePermissions(rs.getString("permissions")));
        // getInt returns 0 for SQL NULL, so a missing limit reads back as 0 rather than the
        // default config.
        apiKey.setRateLimit(new ApiKeyAuthentication.RateLimitConfig(
            rs.getInt("rate_limit_per_minute"),
            rs.getInt("rate_limit_per_hour")
        ));
        // Nullable timestamps come back as null Instants through getNullableInstant instead of
        // failing.
        apiKey.setCreatedAt(getNullableInstant(rs, "created_at"));
        apiKey.setExpiresAt(getNullableInstant(rs, "expires_at"));
        apiKey.setLastUsedAt(getNullableInstant(rs, "last_used_at"));
        // getBoolean returns false for SQL NULL, so a NULL revoked column reads as not revoked.
        apiKey.setRevoked(rs.getBoolean("revoked"));
        apiKey.setRevokedAt(getNullableInstant(rs, "revoked_at"));
        apiKey.setRotatedFromId(rs.getString("rotated_from_id"));
        apiKey.setRotationGraceUntil(getNullableInstant(rs, "rotation_grace_until"));

        return apiKey;
    }

    /**
     * If serialization fails, the stored value becomes ["*"] instead of the requested permissions,
     * and only a warning is logged.
     */
    private String serializePermissions(Set<String> permissions) {
        try {
            return OBJECT_MAPPER.writeValueAsString(permissions);
        } catch (JsonProcessingException e) {
            LOGGER.warn("api_key_repository serialize_permissions_failed using_default error={}", e.getMessage());
            return "[\"*\"]";
        }
    }

    /**
     * Null, blank or unparsable text yields {"*"}; for example ["read","write"] becomes {read,
     * write}, while "" becomes {*}.
     */
    private Set<String> deserializePermissions(String json) {
        if (json == null || json.isBlank()) {
            return Set.of("*");
        }
        try {
            return OBJECT_MAPPER.readValue(json, new TypeReference<Set<String>>() {});
        } catch (JsonProcessingException e) {
            LOGGER.warn("api_key_repository deserialize_permissions_failed using_default error={}", e.getMessage());
            return Set.of("*");
        }
    }

    /**
     * Binds SQL NULL typed as VARCHAR for a null string, so the driver knows the parameter type.
     */
    private void setNullableString(PreparedStatement stmt, int index, String value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.VARCHAR);
        } else {
            stmt.setString(index, value);
        }
    }

    /**
     * A null instant is bound as a typed NULL timestamp with time zone; otherwise Timestamp.from
     * keeps the exact instant.
     */
    private void setNullableTimestamp(PreparedStatement stmt, int index, Instant instant) throws SQLException {
        if (instant == null) {
            stmt.setNull(index, Types.TIMESTAMP_WITH_TIMEZONE);
        } else {
            stmt.setTimestamp(index, Timestamp.from(instant));
        }
    }

    /**
     * Converts the column through java.sql.Timestamp and maps SQL NULL to a null Instant.
     */
    private Instant getNullableInstant(ResultSet rs, String column) throws SQLException {
        Timestamp ts = rs.getTimestamp(column);
        return ts != null ? ts.toInstant() : null;
    }

    /**
     * Joins the non-blank entries with single spaces, for example ("api_key_id=k1",
     * "client_id=c1") gives "api_key_id=k1 client_id=c1"; a null value still shows up as text,
     * such as "api_key_id=null".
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
     * Some SQLExceptions carry no SQL state, so logs show "n/a" instead of "null".
     */
    private static String safeSqlState(SQLException e) {
        String sqlState = e.getSQLState();
        return sqlState == null ? "n/a" : sqlState;
    }

    /**
     * Unlike Consumer, this interface lets the binding lambdas throw SQLException, which
     * executeListQuery then catches and wraps.
     */
    @FunctionalInterface
    private interface StatementPreparer {
        void prepare(PreparedStatement statement) throws SQLException;
    }

    /**
     * Exception for API key persistence failures.
     */
    public static class ApiKeyPersistenceException extends RuntimeException {
        /**
         * Unchecked, so repository callers need no throws clause; the original SQLException is
         * kept as the cause.
         */
        public ApiKeyPersistenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
