package xyz.lanlevio.gateway.api.port;

import xyz.lanlevio.gateway.api.dto.cash.CashPaymentStatusResponse;

/**
 * Port for SSE notifications of cash payment status changes.
 *
 * <p>Mirrors {@link AtomicPurchaseSsePort}: lets the saga publish status
 * events without depending on the server-module SSE registry.</p>
 */
public interface CashPaymentSsePort {

    /**
     * Notify stream subscribers of a payment status change.
     *
     * @param nostrPubkey the pubkey to notify
     * @param response the updated status response
     */
    void notifyStatusChange(String nostrPubkey, CashPaymentStatusResponse response);
}
