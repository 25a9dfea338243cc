// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import xyz.lanlevio.cashu.voucher.domain.BackingStrategy;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/** The voucher lifecycle on top of the wallet: issue, list, import, mark redeemed, back up. */
public interface VoucherService {

    Optional<StoredVoucher> getVoucher(String voucherId);

    /** @throws IllegalStateException before the service is initialised */
    List<StoredVoucher> listVouchers();

    IssueVoucherResult issueAndBackup(IssueVoucherRequest request);

    /** Stores a voucher issued elsewhere; {@code overwrite} replaces a record with the same id. */
    StoredVoucher importVoucher(StoredVoucher voucher, boolean overwrite);

    /** Marks a voucher redeemed and publishes that to the ledger. */
    void publishRedeemedFromLedger(String voucherId);

    /** Publishes a redemption for a voucher known only by these fields. */
    void publishRedeemedFromFields(String voucherId, String issuerPubkeyHex, long faceValue, String faceUnit,
                                   Integer faceDecimals);

    record IssueVoucherRequest(long faceValue, String unit, String mintUrl, Integer expiresInDays, String memo,
                               BackingStrategy backingStrategy, Integer faceDecimals,
                               Map<String, Object> merchantMetadata, String issuerId) {
    }

    record IssueVoucherResult(StoredVoucher voucher, String token) {
    }
}
