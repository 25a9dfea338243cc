/*
 * Reads and writes service credentials in the service_credentials table through plain JDBC. Each
 * call opens its own connection from the DataSource, which is the only state the repository holds.
 * upsert stores allowed paths as a JSON array in a jsonb column, and mapRow turns that JSON back
 * into a list while converting each timestamp column to an Instant.
 */
package xyz.lanlevio.gateway.core.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PostgreSQL implementation of {@link ServiceCredentialRepository}.
 *
 * <p>Stores service credentials in the <code>service_credentials</code> table.
 *
 * @see ServiceCredentialRepository
 */
public class PostgresServiceCredentialRepository implements ServiceCredentialRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresServiceCredentialRepository.class);
    /**
     * One static mapper is shared by every instance, both to write allowed_paths in upsert and to
     * read it back in mapRow.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final DataSource dataSource;

    /**
     * Creates a new PostgreSQL service credential repository.
     *
     * @param dataSource Configured DataSource for database connections
     */
    public PostgresServiceCredentialRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        LOGGER.info("service_credential_repository initialized storage=postgresql");
    }

    /**
     * {@inheritDoc}
     *
     * <p>Executes the following query:
     * <pre>{@code
     * SELECT service_id, token_hash, allowed_paths, valid_until, created_at, rotated_at
     * FROM service_credentials
     * WHERE service_id = ?
     * }</pre>
     */
    @Override
    public Optional<ServiceCredential> findByServiceId(String serviceId) {
        // Null or blank ids return empty without opening a connection.
        if (serviceId == null || serviceId.isBlank()) {
            return Optional.empty();
        }

        String sql = """
            SELECT service_id, token_hash, allowed_paths, valid_until, created_at, rotated_at
            FROM service_credentials
            WHERE service_id = ?
            """;

        // try-with-resources closes the statement and the connection on every path, including the
        // early empty return.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, serviceId);

            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row is read; because upsert conflicts on service_id, PostgreSQL
                // requires that column to be unique, so at most one row can match.
                if (!rs.next()) {
                    return Optional.empty();
                }

                return Optional.of(mapRow(rs));
            }
        } catch (SQLException e) {
            LOGGER.error("service_credential_repository find_failed service_id={} error={}", serviceId, e.getMessage());
            // SQLException is logged and rethrown unchecked, so a database failure is distinct
            // from the empty result of a missing id.
            throw new RuntimeException("Failed to load service credential", e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Executes the following query:
     * <pre>{@code
     * INSERT INTO service_credentials
     *     (service_id, token_hash, allowed_paths, valid_until, created_at, rotated_at)
     * VALUES (?, ?, ?::jsonb, ?, NOW(), NULL)
     * ON CONFLICT (service_id) DO UPDATE SET
     *     token_hash = EXCLUDED.token_hash,
     *     allowed_paths = EXCLUDED.allowed_paths,
     *     valid_until = EXCLUDED.valid_until,
     *     rotated_at = NOW()
     * }</pre>
     */
    @Override
    public void upsert(String serviceId, String tokenHash, List<String> allowedPaths, Instant validUntil) {
        // A new row gets created_at set to NOW and rotated_at left null; on conflict created_at is
        // kept and rotated_at is set to NOW.
        String sql = """
            INSERT INTO service_credentials
                (service_id, token_hash, allowed_paths, valid_until, created_at, rotated_at)
            VALUES (?, ?, ?::jsonb, ?, NOW(), NULL)
            ON CONFLICT (service_id) DO UPDATE SET
                token_hash = EXCLUDED.token_hash,
                allowed_paths = EXCLUDED.allowed_paths,
                valid_until = EXCLUDED.valid_until,
                rotated_at = NOW()
            """;

        String allowedPathsJson;
        try {
            // A null list is stored as the JSON [] rather than SQL NULL; for example, the paths /a
            // and /b become ["/a","/b"].
            allowedPathsJson = MAPPER.writeValueAsString(allowedPaths == null ? List.of() : allowedPaths);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize allowed_paths", e);
        }

        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, serviceId);
            stmt.setString(2, tokenHash);
            // The JSON is bound as a string and cast by ?::jsonb in the SQL.
            stmt.setString(3, allowedPathsJson);
            // validUntil must be non-null, since Timestamp.from throws NullPointerException on
            // null.
            stmt.setTimestamp(4, Timestamp.from(validUntil));
            stmt.executeUpdate();

            LOGGER.info("service_credential_repository upsert service_id={} valid_until={}", serviceId, validUntil);
        } catch (SQLException e) {
            LOGGER.error("service_credential_repository upsert_failed service_id={} error={}", serviceId, e.getMessage());
            throw new RuntimeException("Failed to upsert service credential", e);
        }
    }

    private ServiceCredential mapRow(ResultSet rs) throws SQLException {
        String serviceId = rs.getString("service_id");
        String tokenHash = rs.getString("token_hash");
        String allowedPathsJson = rs.getString("allowed_paths");
        List<String> allowedPaths;
        try {
            // A SQL NULL column maps to an empty list, while Arrays.asList returns a fixed-size
            // list backed by the parsed array.
            allowedPaths = allowedPathsJson == null ? List.of() :
                Arrays.asList(MAPPER.readValue(allowedPathsJson, String[].class));
        } catch (JsonProcessingException e) {
            LOGGER.error("service_credential_repository allowed_paths_parse_failed service_id={} error={}",
                serviceId, e.getMessage());
            // Malformed JSON is logged and read as no allowed paths, so the row is still returned
            // instead of failing the lookup.
            allowedPaths = List.of();
        }

        Timestamp validUntilTs = rs.getTimestamp("valid_until");
        Timestamp createdAtTs = rs.getTimestamp("created_at");
        Timestamp rotatedAtTs = rs.getTimestamp("rotated_at");

        // Any null timestamp column becomes a null Instant in the credential.
        return new ServiceCredential(
            serviceId,
            tokenHash,
            allowedPaths,
            validUntilTs != null ? validUntilTs.toInstant() : null,
            createdAtTs != null ? createdAtTs.toInstant() : null,
            rotatedAtTs != null ? rotatedAtTs.toInstant() : null
        );
    }
}
