package xyz.lanlevio.gateway.api.dto.cash;

/**
 * Status values for a cash saga as reported by the gateway API.
 * 
 * <p>This enum represents the lifecycle of a cash saga from payment confirmation
 * through voucher creation to final completion. It maps to the backend saga
 * state machine states for polling and status queries.
 */
public enum CashSagaStatus {
    /**
     * Payment has been confirmed, voucher creation is in progress.
     */
    CONFIRMING,

    /**
     * Voucher has been successfully created by the gateway backend.
     */
    VOUCHER_CREATED,

    /**
     * Voucher has been delivered to the customer via Nostr DM.
     */
    DELIVERED,

    /**
     * Transaction completed successfully. Terminal state.
     */
    COMPLETED,

    /**
     * Voucher was created but delivery failed. Customer can claim via polling.
     */
    DELIVERY_PENDING,

    /**
     * Error state requiring manual intervention. Terminal state.
     */
    MANUAL_ATTENTION;

    /**
     * Returns true if this is a terminal state that will not transition further.
     * 
     * @return true if status is COMPLETED or MANUAL_ATTENTION
     */
    public boolean isTerminal() {
        // DELIVERY_PENDING is not terminal here, so pollers keep waiting while the voucher awaits
        // pickup. This enum has no EXPIRED or CANCELLED, unlike CashInvoiceStatus.
        return this == COMPLETED || this == MANUAL_ATTENTION;
    }

    /**
     * Returns true if this status indicates successful completion.
     * 
     * @return true if status is COMPLETED
     */
    public boolean isSuccess() {
        return this == COMPLETED;
    }

    /**
     * Returns true if this status indicates the voucher is available for claim.
     * This happens when delivery failed but the voucher was created.
     * 
     * @return true if status is DELIVERY_PENDING
     */
    public boolean isClaimable() {
        // A voucher is reported claimable only after failed delivery. DELIVERED and COMPLETED
        // return false even though a voucher exists.
        return this == DELIVERY_PENDING;
    }
}
