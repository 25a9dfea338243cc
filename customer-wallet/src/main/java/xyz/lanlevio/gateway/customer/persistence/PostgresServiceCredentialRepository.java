/*
 * Reads and writes service-to-service credentials in a PostgreSQL table with at most one row per
 * service id, taking a fresh connection for each call. upsert serializes the allowed path list to
 * JSON with a shared Jackson mapper and stores it as jsonb. If a row already exists, upsert
 * overwrites its token hash, paths and validity and stamps rotated_at, while created_at keeps its
 * first value. findByServiceId reads the row back, and mapRow parses the JSON into a list, falling
 * back to an empty list when the JSON is unreadable. SQL failures are logged and rethrown as
 * RuntimeException.
 */
package xyz.lanlevio.gateway.customer.persistence;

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
 * PostgreSQL-backed implementation of {@link ServiceCredentialRepository}.
 *
 * Stores {@code allowed_paths} as a JSONB array and parses it with
 * Jackson on read so callers always see a {@code List<String>}.
 */
public class PostgresServiceCredentialRepository implements ServiceCredentialRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresServiceCredentialRepository.class);
    /**
     * One static mapper is shared by all instances and threads. Jackson's ObjectMapper supports
     * that as long as it is not reconfigured, and this one never is.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final DataSource dataSource;

    public PostgresServiceCredentialRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        LOGGER.info("service_credential_repository initialized storage=postgresql");
    }

    @Override
    public Optional<ServiceCredential> findByServiceId(String serviceId) {
        // A null or blank id returns empty without touching the database.
        if (serviceId == null || serviceId.isBlank()) {
            return Optional.empty();
        }
        final String sql = """
            SELECT service_id, token_hash, allowed_paths, valid_until, created_at, rotated_at
            FROM service_credentials
            WHERE service_id = ?
            """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, serviceId);
            try (ResultSet rs = stmt.executeQuery()) {
                // ON CONFLICT (service_id) in upsert requires service_id to be unique, so at most
                // one row can come back.
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapRow(rs));
            }
        } catch (SQLException e) {
            // Only the message is logged here, but the full SQLException travels on as the cause
            // of the thrown exception.
            LOGGER.error("service_credential_repository find_failed service_id={} error={}", serviceId, e.getMessage());
            throw new RuntimeException("Failed to load service credential", e);
        }
    }

    /**
     * On a new service id the insert sets created_at to now and rotated_at to NULL. On an existing
     * one the EXCLUDED values replace token_hash, allowed_paths and valid_until, created_at is
     * untouched, and rotated_at becomes now.
     */
    @Override
    public void upsert(String serviceId, String tokenHash, List<String> allowedPaths, Instant validUntil) {
        final String sql = """
            INSERT INTO service_credentials
                (service_id, token_hash, allowed_paths, valid_until, created_at, rotated_at)
            VALUES (?, ?, ?::jsonb, ?, NOW(), NULL)
            ON CONFLICT (service_id) DO UPDATE SET
                token_hash = EXCLUDED.token_hash,
                allowed_paths = EXCLUDED.allowed_paths,
                valid_until = EXCLUDED.valid_until,
                rotated_at = NOW()
            """;
        final String allowedPathsJson;
        try {
            // A null list is stored as "[]"; for example, List.of("/a", "/b") becomes ["/a","/b"].
            allowedPathsJson = MAPPER.writeValueAsString(allowedPaths == null ? List.of() : allowedPaths);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize allowed_paths", e);
        }
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, serviceId);
            stmt.setString(2, tokenHash);
            stmt.setString(3, allowedPathsJson);
            // validUntil must be non-null, since Timestamp.from(null) throws NullPointerException,
            // which is not a SQLException.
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
            // A NULL column yields an immutable empty list. Otherwise Arrays.asList wraps the
            // parsed array in a fixed-size list whose add and remove throw
            // UnsupportedOperationException; for example, '["/a"]' becomes a one-element list
            // holding "/a".
            allowedPaths = allowedPathsJson == null
                ? List.of()
                : Arrays.asList(MAPPER.readValue(allowedPathsJson, String[].class));
        } catch (JsonProcessingException e) {
            LOGGER.error("service_credential_repository allowed_paths_parse_failed service_id={} error={}",
                serviceId, e.getMessage());
            // Unreadable JSON is logged and replaced by an empty list, so the credential still
            // loads but carries no allowed paths.
            allowedPaths = List.of();
        }

        // Each timestamp may be NULL and is mapped to a null Instant; rotated_at is NULL until the
        // first overwrite.
        Timestamp validUntilTs = rs.getTimestamp("valid_until");
        Timestamp createdAtTs = rs.getTimestamp("created_at");
        Timestamp rotatedAtTs = rs.getTimestamp("rotated_at");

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
