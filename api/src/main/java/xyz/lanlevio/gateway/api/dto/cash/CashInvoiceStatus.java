package xyz.lanlevio.gateway.api.dto.cash;

/**
 * Enumeration of cash invoice lifecycle states.
 * 
 * <p>An invoice progresses through these states from creation to completion:
 * <ul>
 *   <li>{@link #PENDING} - Initial state after invoice creation</li>
 *   <li>{@link #INTENT_RECEIVED} - Customer has submitted a payment intent via Nostr</li>
 *   <li>{@link #CONFIRMING} - Payment confirmed, voucher creation in progress</li>
 *   <li>{@link #VOUCHER_CREATED} - Voucher successfully created by gateway backend</li>
 *   <li>{@link #DELIVERED} - Voucher delivered to customer via Nostr DM</li>
 *   <li>{@link #COMPLETED} - Transaction completed successfully</li>
 *   <li>{@link #DELIVERY_PENDING} - Voucher created but delivery failed, awaiting customer pickup</li>
 *   <li>{@link #EXPIRED} - Invoice expired before completion</li>
 *   <li>{@link #CANCELLED} - Invoice was cancelled by the customer</li>
 *   <li>{@link #MANUAL_ATTENTION} - Error state requiring manual intervention</li>
 * </ul>
 */
public enum CashInvoiceStatus {
    
    /**
     * Initial state after invoice creation. Waiting for payment.
     */
    PENDING,
    
    /**
     * Customer has submitted a payment intent via Nostr.
     */
    INTENT_RECEIVED,
    
    /**
     * Payment confirmation received, voucher creation in progress.
     */
    CONFIRMING,
    
    /**
     * Voucher successfully created by the gateway's backend.
     */
    VOUCHER_CREATED,
    
    /**
     * Voucher delivered to customer via Nostr DM.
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
     * Invoice expired before completion. Terminal state.
     */
    EXPIRED,
    
    /**
     * Invoice was cancelled by the customer. Terminal state.
     */
    CANCELLED,
    
    /**
     * Error state requiring manual intervention. Terminal state.
     */
    MANUAL_ATTENTION;
    
    /**
     * Returns true if this is a terminal state (no further transitions possible).
     */
    public boolean isTerminal() {
        // DELIVERY_PENDING and DELIVERED are not terminal, so callers keep tracking the invoice in
        // those states. A new final state must be added to this list, or it will be treated as
        // still in progress.
        return this == COMPLETED
            || this == MANUAL_ATTENTION
            || this == EXPIRED
            || this == CANCELLED;
    }
    
    /**
     * Returns true if this state indicates the invoice can be cancelled.
     */
    public boolean isCancellable() {
        // Cancellation is allowed only before confirmation starts. From CONFIRMING onward, and in
        // every terminal state, this returns false.
        return this == PENDING || this == INTENT_RECEIVED;
    }
}
