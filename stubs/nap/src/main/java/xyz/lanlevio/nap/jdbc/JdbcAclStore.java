// Stand-in for the NAP library (xyz.lanlevio.nap.jdbc): see the README's stubs section.
package xyz.lanlevio.nap.jdbc;

import java.time.Instant;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import xyz.lanlevio.nap.core.AclRecord;
import xyz.lanlevio.nap.core.AclStore;

/** Access entries in table nap_acl, one row per (app_id, pubkey). */
public class JdbcAclStore implements AclStore {

    private final JdbcTemplate jdbc;

    public JdbcAclStore(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public Optional<AclRecord> findByPubkey(String appId, String pubkey) {
        return jdbc.query("SELECT app_id, pubkey, role, suspended FROM nap_acl WHERE app_id = ? AND pubkey = ?",
                (rs, row) -> new AclRecord(rs.getString("app_id"), rs.getString("pubkey"), rs.getString("role"),
                        rs.getBoolean("suspended")),
                appId, pubkey).stream().findFirst();
    }

    @Override
    public void create(AclRecord record) {
        long now = Instant.now().getEpochSecond();
        int updated = jdbc.update(
                "UPDATE nap_acl SET role = ?, suspended = ?, updated_at = ? WHERE app_id = ? AND pubkey = ?",
                record.role(), record.suspended(), now, record.appId(), record.pubkey());
        if (updated == 0) {
            jdbc.update("INSERT INTO nap_acl (app_id, pubkey, role, suspended, updated_at) VALUES (?, ?, ?, ?, ?)",
                    record.appId(), record.pubkey(), record.role(), record.suspended(), now);
        }
    }
}
