/*
 * Turns purchase domain events into processing and client notifications. Once the transaction that
 * published a PurchaseWorkAvailableEvent commits, the purchase id goes to
 * AtomicPurchaseService.processAfterEscrowWork. On a PurchaseStateChangedEvent, the purchase's
 * current status is read from the same service and pushed through the optional SSE port. Both
 * handlers catch and log any exception instead of rethrowing it.
 */
package xyz.lanlevio.gateway.core.atomic.worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

import xyz.lanlevio.gateway.api.port.AtomicPurchaseSsePort;
import xyz.lanlevio.gateway.core.atomic.service.AtomicPurchaseService;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseWorkAvailableEvent;

/**
 * Listens for purchase work wakeup events and triggers the appropriate
 * processing step.
 *
 * <p>Uses {@link TransactionPhase#AFTER_COMMIT} to ensure that the domain
 * transaction is committed before processing starts.</p>
 */
@Component
public class AtomicPurchaseWorkListener {

    private static final Logger log = LoggerFactory.getLogger(AtomicPurchaseWorkListener.class);

    private final AtomicPurchaseService atomicPurchaseService;
    /**
     * Stays null when no AtomicPurchaseSsePort bean exists, which turns off state-change
     * forwarding.
     */
    private AtomicPurchaseSsePort ssePort;

    public AtomicPurchaseWorkListener(AtomicPurchaseService atomicPurchaseService) {
        this.atomicPurchaseService = atomicPurchaseService;
    }

    @Autowired(required = false)
    public void setSsePort(AtomicPurchaseSsePort ssePort) {
        this.ssePort = ssePort;
    }

    /**
     * Fires after the publishing transaction has been committed and runs
     * asynchronously (via {@link Async}).
     */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onPurchaseWorkAvailable(PurchaseWorkAvailableEvent event) {
        log.info("atomic_purchase_work_wakeup purchase_id={}", event.purchaseId());
        try {
            // Because this runs after commit, the service reads the committed purchase.
            atomicPurchaseService.processAfterEscrowWork(event.purchaseId());
        } catch (Exception e) {
            // The handler runs off the publisher's thread, so this log line, with its stack trace,
            // is the only record of the failure.
            log.error("atomic_purchase_work_wakeup_failed purchase_id={} error={}",
                    event.purchaseId(), e.getMessage(), e);
        }
    }

    /**
     * Forwards purchase state changes to connected SSE clients.
     */
    @Async
    @EventListener
    public void onPurchaseStateChanged(PurchaseStateMachine.PurchaseStateChangedEvent event) {
        if (ssePort == null) return;
        try {
            // Status is re-read at handling time rather than taken from the event; an empty result
            // sends nothing.
            atomicPurchaseService.getStatus(event.purchaseId())
                    .ifPresent(status -> ssePort.notifyStatusChange(event.purchaseId(), status));
        } catch (Exception e) {
            // Only the message is logged here, without a stack trace.
            log.warn("atomic_purchase_state_change_handler_failed purchase_id={} error={}",
                    event.purchaseId(), e.getMessage());
        }
    }
}
