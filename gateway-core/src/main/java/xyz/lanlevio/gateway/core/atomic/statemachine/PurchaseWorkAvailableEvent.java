/*
 * A record event that holds only a purchase id and no state data.
 */
package xyz.lanlevio.gateway.core.atomic.statemachine;

public record PurchaseWorkAvailableEvent(String purchaseId) {
}
