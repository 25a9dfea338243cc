package xyz.lanlevio.gateway.customer.voucher;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import xyz.lanlevio.gateway.customer.voucher.VoucherRecords.PendingVoucher;

public interface PendingVoucherStore {

    void save(PendingVoucher pending);

    Optional<PendingVoucher> find(String voucherId);

    /**
     * Atomically selects and marks due recipes (issued before {@code
     * createdBefore}, not claimed beyond {@code now}), least recently attempted
     * first, up to {@code limit}. Marking hides a row until {@code claimUntil}
     * so two instances never probe the treasury for the same quote. Each row is
     * returned with the attempts recorded before this claim.
     */
    List<ClaimedRecipe> claimDue(Instant createdBefore, Instant now, Instant claimUntil, int limit);

    void delete(String voucherId);

    /**
     * previousAttempts excludes the current claim; callers add one for it.
     */
    record ClaimedRecipe(PendingVoucher recipe, int previousAttempts) {
    }
}
