/*
 * Stores and reads user rows in a PostgreSQL users table over plain JDBC, borrowing a connection
 * from the injected DataSource for each call and closing it before returning. Each public method
 * runs one parameterized statement, logs the attempt and the outcome, and turns any SQLException
 * into the nested unchecked UserPersistenceException. The one exception is updateLastLogin, which
 * only logs the failure. Rows are turned into User objects by mapResultSetToUser, and small
 * helpers carry nulls between Java values and SQL NULL in both directions.
 */
package xyz.lanlevio.gateway.core.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PostgreSQL implementation of UserRepository.
 */
public class PostgresUserRepository implements UserRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresUserRepository.class);

    /**
     * This is the only source of connections. Each method opens and closes its own, so statements
     * from two separate calls never share a connection.
     */
    private final DataSource dataSource;

    public PostgresUserRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        LOGGER.info("user_repository initialized storage=postgresql");
    }

    @Override
    public User save(User user) {
        LOGGER.debug("user_repository save_attempt email={}", user.getEmail());

        // The columns id, created_at and last_login_at are left to the table. Of the bound values,
        // only display_name goes through setNullableString, so a null display name is sent as a
        // VARCHAR-typed SQL NULL.
        String sql = """
            INSERT INTO users (email, password_hash, client_id, display_name, enabled)
            VALUES (?, ?, ?, ?, ?)
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            stmt.setString(1, user.getEmail());
            stmt.setString(2, user.getPasswordHash());
            stmt.setString(3, user.getClientId());
            setNullableString(stmt, 4, user.getDisplayName());
            stmt.setBoolean(5, user.isEnabled());

            stmt.executeUpdate();

            // Get the generated ID
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                // If the driver returns no generated key, the id keeps whatever value the caller
                // set, and the user is still returned and logged as saved.
                if (rs.next()) {
                    user.setId(rs.getLong(1));
                }
            }

            // Set created_at if not already set
            if (user.getCreatedAt() == null) {
                // This value comes from the JVM clock and is not read back from the inserted row,
                // so it may not match the stored created_at.
                user.setCreatedAt(Instant.now());
            }

            LOGGER.info("user_repository save_success email={} client_id={}", user.getEmail(), user.getClientId());
            return user;

        } catch (SQLException e) {
            LOGGER.error("user_repository save_failed email={} sql_state={} error={}",
                    user.getEmail(), safeSqlState(e), e.getMessage(), e);
            throw new UserPersistenceException("Failed to save user", e);
        }
    }

    @Override
    public Optional<User> findByEmail(String email) {
        LOGGER.debug("user_repository find_by_email_attempt email={}", email);

        // Only the first matching row is mapped, so if several rows share an email, only one of
        // them is returned. SELECT * works here because mapResultSetToUser reads columns by name.
        String sql = "SELECT * FROM users WHERE email = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, email);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    User user = mapResultSetToUser(rs);
                    LOGGER.debug("user_repository find_by_email_success email={}", email);
                    return Optional.of(user);
                }
            }

            LOGGER.debug("user_repository find_by_email_not_found email={}", email);
            return Optional.empty();

        } catch (SQLException e) {
            LOGGER.error("user_repository find_by_email_failed email={} sql_state={} error={}",
                    email, safeSqlState(e), e.getMessage(), e);
            throw new UserPersistenceException("Failed to find user by email", e);
        }
    }

    @Override
    public Optional<User> findByClientId(String clientId) {
        LOGGER.debug("user_repository find_by_client_id_attempt client_id={}", clientId);

        // Works the same way as findByEmail: only the first row matching client_id is mapped and
        // returned.
        String sql = "SELECT * FROM users WHERE client_id = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, clientId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    User user = mapResultSetToUser(rs);
                    LOGGER.debug("user_repository find_by_client_id_success client_id={}", clientId);
                    return Optional.of(user);
                }
            }

            LOGGER.debug("user_repository find_by_client_id_not_found client_id={}", clientId);
            return Optional.empty();

        } catch (SQLException e) {
            LOGGER.error("user_repository find_by_client_id_failed client_id={} sql_state={} error={}",
                    clientId, safeSqlState(e), e.getMessage(), e);
            throw new UserPersistenceException("Failed to find user by client ID", e);
        }
    }

    @Override
    public boolean existsByEmail(String email) {
        LOGGER.debug("user_repository exists_by_email_attempt email={}", email);

        // No columns are mapped; the result is true as soon as any row matches the email.
        String sql = "SELECT 1 FROM users WHERE email = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, email);

            try (ResultSet rs = stmt.executeQuery()) {
                boolean exists = rs.next();
                LOGGER.debug("user_repository exists_by_email_result email={} exists={}", email, exists);
                return exists;
            }

        } catch (SQLException e) {
            LOGGER.error("user_repository exists_by_email_failed email={} sql_state={} error={}",
                    email, safeSqlState(e), e.getMessage(), e);
            throw new UserPersistenceException("Failed to check if user exists", e);
        }
    }

    @Override
    public void updateLastLogin(String email) {
        LOGGER.debug("user_repository update_last_login_attempt email={}", email);

        // The timestamp comes from the database clock, whereas save fills createdAt from the JVM
        // clock.
        String sql = "UPDATE users SET last_login_at = CURRENT_TIMESTAMP WHERE email = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, email);
            // Callers get no return value, so neither a zero-row update nor a caught SQLException
            // is visible to them; both only appear in the logs.
            int updated = stmt.executeUpdate();

            if (updated > 0) {
                LOGGER.debug("user_repository update_last_login_success email={}", email);
            } else {
                LOGGER.warn("user_repository update_last_login_not_found email={}", email);
            }

        } catch (SQLException e) {
            // Log but don't throw
            LOGGER.error("user_repository update_last_login_failed email={} sql_state={} error={}",
                    email, safeSqlState(e), e.getMessage(), e);
        }
    }

    @Override
    public boolean disable(String email) {
        LOGGER.debug("user_repository disable_attempt email={}", email);

        // Because of the enabled = TRUE guard, disabling an already disabled user updates zero
        // rows and returns false, the same result as an unknown email. For example, calling
        // disable twice returns true and then false, and the second call logs disable_not_found.
        String sql = "UPDATE users SET enabled = FALSE WHERE email = ? AND enabled = TRUE";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, email);
            int updated = stmt.executeUpdate();

            if (updated > 0) {
                LOGGER.info("user_repository disable_success email={}", email);
                return true;
            }

            LOGGER.warn("user_repository disable_not_found email={}", email);
            return false;

        } catch (SQLException e) {
            LOGGER.error("user_repository disable_failed email={} sql_state={} error={}",
                    email, safeSqlState(e), e.getMessage(), e);
            throw new UserPersistenceException("Failed to disable user", e);
        }
    }

    /**
     * Columns are read by name. Per JDBC, a NULL enabled column reads as false and a NULL id reads
     * as 0, while NULL timestamps become null through getNullableInstant.
     */
    private User mapResultSetToUser(ResultSet rs) throws SQLException {
        User user = new User();
        user.setId(rs.getLong("id"));
        user.setEmail(rs.getString("email"));
        user.setPasswordHash(rs.getString("password_hash"));
        user.setClientId(rs.getString("client_id"));
        user.setDisplayName(rs.getString("display_name"));
        user.setEnabled(rs.getBoolean("enabled"));
        user.setCreatedAt(getNullableInstant(rs, "created_at"));
        user.setLastLoginAt(getNullableInstant(rs, "last_login_at"));
        return user;
    }

    /**
     * The value is sent as SQL NULL typed VARCHAR when null, and as a plain string otherwise.
     */
    private void setNullableString(PreparedStatement stmt, int index, String value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, Types.VARCHAR);
        } else {
            stmt.setString(index, value);
        }
    }

    private Instant getNullableInstant(ResultSet rs, String column) throws SQLException {
        // getTimestamp returns null for SQL NULL, which becomes a null Instant instead of failing
        // in toInstant.
        Timestamp ts = rs.getTimestamp(column);
        return ts != null ? ts.toInstant() : null;
    }

    /**
     * Replaces a missing SQL state with "n/a", so the sql_state slot in the error logs always has
     * a value.
     */
    private static String safeSqlState(SQLException e) {
        String sqlState = e.getSQLState();
        return sqlState == null ? "n/a" : sqlState;
    }

    /**
     * Exception thrown when user persistence operations fail.
     */
    public static class UserPersistenceException extends RuntimeException {
        /**
         * This exception is unchecked, so interface callers need not declare it, and the original
         * SQLException is kept as its cause.
         */
        public UserPersistenceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
