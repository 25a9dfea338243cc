// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.sql.DataSource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/** Keeps {@link StoredVoucher}s as JSON rows of the wallet database; the DataSource is resolved on use. */
public class H2WalletStorageAdapter implements WalletStorage {

    static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Supplier<DataSource> dataSource;

    public H2WalletStorageAdapter(Supplier<DataSource> dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void saveVoucher(StoredVoucher voucher) {
        try (Connection c = dataSource.get().getConnection();
             PreparedStatement del = c.prepareStatement("DELETE FROM wallet_voucher WHERE voucher_id = ?");
             PreparedStatement ins = c.prepareStatement(
                     "INSERT INTO wallet_voucher (voucher_id, status, issued_at, payload) VALUES (?, ?, ?, ?)")) {
            c.setAutoCommit(false);
            del.setString(1, voucher.voucherId());
            del.executeUpdate();
            ins.setString(1, voucher.voucherId());
            ins.setString(2, voucher.status());
            ins.setTimestamp(3, voucher.issuedAt() == null ? null : Timestamp.from(voucher.issuedAt()));
            ins.setString(4, JSON.writeValueAsString(voucher));
            ins.executeUpdate();
            c.commit();
        } catch (SQLException | JsonProcessingException e) {
            throw new IllegalStateException("voucher store failed: " + e.getMessage(), e);
        }
    }

    @Override
    public Optional<StoredVoucher> findVoucher(String voucherId) {
        List<StoredVoucher> found = query("SELECT payload FROM wallet_voucher WHERE voucher_id = ?", voucherId);
        return found.stream().findFirst();
    }

    @Override
    public List<StoredVoucher> listVouchers() {
        return query("SELECT payload FROM wallet_voucher ORDER BY issued_at DESC, voucher_id", null);
    }

    private List<StoredVoucher> query(String sql, String param) {
        try (Connection c = dataSource.get().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            if (param != null) {
                ps.setString(1, param);
            }
            List<StoredVoucher> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(JSON.readValue(rs.getString(1), StoredVoucher.class));
                }
            }
            return out;
        } catch (SQLException | JsonProcessingException e) {
            throw new IllegalStateException("voucher read failed: " + e.getMessage(), e);
        }
    }
}
