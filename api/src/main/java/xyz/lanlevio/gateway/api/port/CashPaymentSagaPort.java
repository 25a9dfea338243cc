package xyz.lanlevio.gateway.api.port;

import xyz.lanlevio.gateway.api.dto.cash.CashPaymentStatusResponse;

/**
 * Port abstraction for cash payment saga operations.
 *
 * <p>Mirrors {@link ReceiveEscrowPort}: the interface lives in the api module
 * so handlers can depend on it; the implementation lives in the server module.
 */
public interface CashPaymentSagaPort {

    /**
     * Process payment for a confirmed cash invoice.
     */
    void processAfterCashConfirmation(String ref, Long amountSats, String mintUrl, String nostrPubkey, String issuerId);

    /**
     * Get the saga status for an invoice reference.
     */
    CashPaymentStatusResponse getSagaStatus(String ref);

    /**
     * Claim a voucher from a completed saga.
     *
     * @param ref invoice reference
     * @param nostrPubkey claiming buyer's pubkey
     * @return the voucherId if successful
     */
    String claimVoucher(String ref, String nostrPubkey);
}
