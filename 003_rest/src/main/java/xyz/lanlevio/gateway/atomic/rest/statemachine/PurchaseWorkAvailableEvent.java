package xyz.lanlevio.gateway.atomic.rest.statemachine;

/**
 * Carries only the purchase id, with no state or transition.
 */
public record PurchaseWorkAvailableEvent(String purchaseId) {
}
