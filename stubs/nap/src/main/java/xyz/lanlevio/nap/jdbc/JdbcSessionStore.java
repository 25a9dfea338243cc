// Stand-in for the NAP library (xyz.lanlevio.nap.jdbc): see the README's stubs section.
package xyz.lanlevio.nap.jdbc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import xyz.lanlevio.nap.core.SessionRecord;
import xyz.lanlevio.nap.core.SessionStore;

/** Sessions in table nap_session; only the SHA-256 of each access token is stored. */
public class JdbcSessionStore implements SessionStore {

    private final JdbcTemplate jdbc;

    public JdbcSessionStore(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> split(String joined) {
        return joined == null || joined.isEmpty() ? List.of() : Arrays.asList(joined.split(","));
    }

    @Override
    public void create(SessionRecord r, String accessToken) {
        jdbc.update("INSERT INTO nap_session (session_id, access_token_hash, principal_pubkey, principal_npub, "
                        + "roles, permissions, created_at, last_seen_at, expires_at, absolute_expiry_at, "
                        + "acl_refreshed_at, revoked_at, step_up_expires_at) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                r.sessionId(), sha256(accessToken), r.principalPubkey(), r.principalNpub(),
                String.join(",", r.roles()), String.join(",", r.permissions()), r.createdAt(), r.lastSeenAt(),
                r.expiresAt(), r.absoluteExpiryAt(), r.aclRefreshedAt(), r.revokedAt(), r.stepUpExpiresAt());
    }

    @Override
    public Optional<SessionRecord> getByAccessToken(String accessToken) {
        return jdbc.query("SELECT session_id, principal_pubkey, principal_npub, roles, permissions, created_at, "
                        + "last_seen_at, expires_at, absolute_expiry_at, acl_refreshed_at, revoked_at, "
                        + "step_up_expires_at FROM nap_session WHERE access_token_hash = ?",
                (rs, row) -> new SessionRecord(rs.getString("session_id"), rs.getString("principal_pubkey"),
                        rs.getString("principal_npub"), split(rs.getString("roles")),
                        split(rs.getString("permissions")), rs.getLong("created_at"), rs.getLong("last_seen_at"),
                        rs.getLong("expires_at"), rs.getLong("absolute_expiry_at"), rs.getLong("acl_refreshed_at"),
                        rs.getObject("revoked_at", Long.class), rs.getObject("step_up_expires_at", Long.class)),
                sha256(accessToken)).stream().findFirst();
    }

    @Override
    public void touch(String sessionId, long nowEpochSec, long newExpiresAt) {
        jdbc.update("UPDATE nap_session SET last_seen_at = ?, expires_at = ? WHERE session_id = ?",
                nowEpochSec, newExpiresAt, sessionId);
    }

    @Override
    public void updateAcl(String sessionId, List<String> roles, List<String> permissions, long nowEpochSec) {
        jdbc.update("UPDATE nap_session SET roles = ?, permissions = ?, acl_refreshed_at = ? WHERE session_id = ?",
                String.join(",", roles), String.join(",", permissions), nowEpochSec, sessionId);
    }

    @Override
    public void revoke(String sessionId, long nowEpochSec) {
        jdbc.update("UPDATE nap_session SET revoked_at = ? WHERE session_id = ? AND revoked_at IS NULL",
                nowEpochSec, sessionId);
    }
}
