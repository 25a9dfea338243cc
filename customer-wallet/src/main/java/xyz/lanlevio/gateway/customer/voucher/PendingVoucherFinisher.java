package xyz.lanlevio.gateway.customer.voucher;

import xyz.lanlevio.gateway.customer.voucher.VoucherRecords.PendingVoucher;

public interface PendingVoucherFinisher {

    /** True when the voucher is already finished -- nothing to do. */
    boolean isFinished(String voucherId);

    /** Whether the quote is paid at the mint. */
    boolean isPaid(PendingVoucher recipe);

    /** Completes a paid voucher. */
    Outcome finish(PendingVoucher recipe);

    /**
     * FINISHED and ABANDONED make the resumer delete the recipe. RETRY keeps it for a later claim.
     */
    enum Outcome { FINISHED, ABANDONED, RETRY }
}
