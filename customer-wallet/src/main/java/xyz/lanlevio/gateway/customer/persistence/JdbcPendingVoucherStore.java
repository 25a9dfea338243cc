/*
 * Keeps pending vouchers in pending_voucher, each as its record serialized to JSON and sealed by
 * RecipeSeal under its own voucher id. save writes or replaces the sealed recipe, find reads one
 * back, claimDue leases a batch of due rows, and delete removes a row. Every read goes through
 * read, which opens the recipe with the row's own voucher id. Each method takes its own connection
 * from the DataSource and rethrows failures as IllegalStateException.
 */
package xyz.lanlevio.gateway.customer.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.customer.voucher.PendingVoucherStore;
import xyz.lanlevio.gateway.customer.voucher.VoucherRecords;

public class JdbcPendingVoucherStore implements PendingVoucherStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcPendingVoucherStore.class);

    /**
     * Java time values such as issuedAt are written as ISO-8601 text rather than as numbers, and
     * JavaTimeModule reads them back.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private final DataSource dataSource;
    private final RecipeSeal seal;

    public JdbcPendingVoucherStore(DataSource dataSource, RecipeSeal seal) {
        this.dataSource = dataSource;
        this.seal = seal;
    }

    @Override
    public void save(VoucherRecords.PendingVoucher pending) {
        // Saving an existing voucher id again replaces only sealed_recipe. The row's created_at,
        // attempts and claim columns stay as they were.
        String sql = """
                INSERT INTO pending_voucher (voucher_id, sealed_recipe, created_at)
                VALUES (?, ?, ?)
                ON CONFLICT (voucher_id) DO UPDATE SET sealed_recipe = EXCLUDED.sealed_recipe
                """;
        try (Connection conn = dataSource.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, pending.voucherId());
            // The voucher id is both the key column and the seal's bound data, so the recipe opens
            // only when given this same id.
            stmt.setBytes(2, seal.seal(pending.voucherId(), JSON.writeValueAsBytes(pending)));
            stmt.setTimestamp(3, Timestamp.from(pending.issuedAt()));
            stmt.executeUpdate();
        } catch (SQLException | JsonProcessingException e) {
            throw new IllegalStateException("could not record pending voucher " + pending.voucherId(), e);
        }
    }

    @Override
    public Optional<VoucherRecords.PendingVoucher> find(String voucherId) {
        String sql = "SELECT voucher_id, sealed_recipe FROM pending_voucher WHERE voucher_id = ?";
        try (Connection conn = dataSource.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, voucherId);
            try (ResultSet rows = stmt.executeQuery()) {
                // An unreadable recipe makes find throw IllegalStateException, whereas claimDue
                // skips such a row.
                return rows.next() ? Optional.of(read(rows.getString(1), rows.getBytes(2))) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("could not read pending voucher " + voucherId, e);
        }
    }

    /**
     * Leases up to limit rows created before createdBefore whose claim has lapsed (claimed_until
     * at or before now), least recently attempted first. In one statement, each claimed row gets
     * attempted_at = now, claimed_until = claimUntil and one more attempt. RETURNING sees the
     * updated row, so attempts - 1 is the count before this claim: a row at 2 is stored as 3 and
     * handed out with 2.
     */
    @Override
    public List<ClaimedRecipe> claimDue(Instant createdBefore, Instant now, Instant claimUntil, int limit) {
        // SKIP LOCKED lets concurrent claimers pass over rows another one is claiming.
        String sql = """
                UPDATE pending_voucher p
                   SET attempted_at = ?, attempts = p.attempts + 1, claimed_until = ?
                 WHERE p.voucher_id IN (
                       SELECT voucher_id FROM pending_voucher
                        WHERE created_at < ? AND claimed_until <= ?
                        ORDER BY attempted_at, created_at
                        LIMIT ?
                        FOR UPDATE SKIP LOCKED)
                RETURNING p.voucher_id, p.sealed_recipe, p.attempts - 1
                """;
        try (Connection conn = dataSource.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The parameters follow the placeholders' order, so now is bound twice: as
            // attempted_at and in the lapse check.
            stmt.setTimestamp(1, Timestamp.from(now));
            stmt.setTimestamp(2, Timestamp.from(claimUntil));
            stmt.setTimestamp(3, Timestamp.from(createdBefore));
            stmt.setTimestamp(4, Timestamp.from(now));
            stmt.setInt(5, limit);
            try (ResultSet rows = stmt.executeQuery()) {
                List<ClaimedRecipe> claimed = new ArrayList<>();
                while (rows.next()) {
                    // A row whose recipe cannot be read is not handed out; its claim
                    // lapses, so a later pass finds it again. The row is kept.
                    readable(rows.getString(1), rows.getBytes(2))
                            .ifPresent(recipe -> claimed.add(new ClaimedRecipe(recipe, attempts(rows))));
                }
                return claimed;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("could not claim pending vouchers", e);
        }
    }

    /**
     * Wraps the checked SQLException so the call can sit inside the ifPresent lambda.
     */
    private static int attempts(ResultSet row) {
        try {
            return row.getInt(3);
        } catch (SQLException e) {
            throw new IllegalStateException("could not read pending voucher attempts", e);
        }
    }

    /**
     * A recipe that fails to open or parse becomes an empty result plus an alert log, so one bad
     * row does not abort the whole claim.
     */
    private Optional<VoucherRecords.PendingVoucher> readable(String voucherId, byte[] sealed) {
        try {
            return Optional.of(read(voucherId, sealed));
        } catch (IllegalStateException unreadable) {
            LOGGER.error("[alert] pending_voucher_unreadable voucher_id={} error={}"
                            + ". The recipe does not open, so this voucher cannot be resumed. Check"
                            + " WALLET_PASSPHRASE; the row is kept. Issue #150.",
                    voucherId, unreadable.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public void delete(String voucherId) {
        // Idempotent: deleting a voucher with no row does nothing.
        String sql = "DELETE FROM pending_voucher WHERE voucher_id = ?";
        try (Connection conn = dataSource.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, voucherId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("could not delete pending voucher " + voucherId, e);
        }
    }

    /**
     * seal.open reports a bad length, version or tag as IllegalStateException, and the JSON parse
     * reports failure as IOException. Both leave here as IllegalStateException, which readable
     * catches.
     */
    private VoucherRecords.PendingVoucher read(String voucherId, byte[] sealed) {
        try {
            return JSON.readValue(seal.open(voucherId, sealed), VoucherRecords.PendingVoucher.class);
        } catch (IOException e) {
            throw new IllegalStateException("unreadable recipe for pending voucher " + voucherId, e);
        }
    }
}
