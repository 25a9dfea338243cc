package xyz.lanlevio.gateway.api.port;

import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseResponse;

/**
 * Port for broadcasting atomic purchase status change events to connected SSE clients.
 */
public interface AtomicPurchaseSsePort {

    /**
     * Sends the full response for one purchase ID, not a delta.
     */
    void notifyStatusChange(String purchaseId, AtomicPurchaseResponse response);
}
