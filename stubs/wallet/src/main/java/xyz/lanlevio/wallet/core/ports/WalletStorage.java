// Stand-in for the wallet library (xyz.lanlevio.wallet.core.ports): see the README's stubs section.
package xyz.lanlevio.wallet.core.ports;

import java.util.List;
import java.util.Optional;

import xyz.lanlevio.wallet.core.state.StoredVoucher;

/** Where the wallet keeps its vouchers. */
public interface WalletStorage {

    /** Inserts or replaces the voucher with the same id. */
    void saveVoucher(StoredVoucher voucher);

    Optional<StoredVoucher> findVoucher(String voucherId);

    /** All vouchers, newest first. */
    List<StoredVoucher> listVouchers();
}
