/*
 * Turns each committed PurchaseWorkAvailableEvent into a call to
 * AtomicPurchaseService.processAfterEscrowWork for that purchase id. Delivery waits for the
 * commit, so the service reads the state that the publishing transaction wrote. The listener
 * itself adds only logging and a catch that keeps errors inside the async thread.
 */
package xyz.lanlevio.gateway.atomic.rest.worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

import xyz.lanlevio.gateway.atomic.rest.service.AtomicPurchaseService;
import xyz.lanlevio.gateway.atomic.rest.statemachine.PurchaseWorkAvailableEvent;

/**
 * Event listener that reacts to {@link PurchaseWorkAvailableEvent} by running
 * the purchase's after-escrow work.
 *
 * <p>Processing runs asynchronously, once the publishing transaction has committed.</p>
 */
@Component
public class AtomicPurchaseWorkListener {

    private static final Logger log = LoggerFactory.getLogger(AtomicPurchaseWorkListener.class);

    private final AtomicPurchaseService atomicPurchaseService;

    public AtomicPurchaseWorkListener(AtomicPurchaseService atomicPurchaseService) {
        this.atomicPurchaseService = atomicPurchaseService;
    }

    /**
     * With the default fallbackExecution of false, Spring skips this listener entirely when the
     * event is published outside a transaction, so publishers must be transactional.
     */
    @Async
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onPurchaseWorkAvailable(PurchaseWorkAvailableEvent event) {
        log.info("atomic_purchase_work_wakeup purchase_id={}", event.purchaseId());
        try {
            atomicPurchaseService.processAfterEscrowWork(event.purchaseId());
        } catch (Exception e) {
            log.error("atomic_purchase_work_wakeup_failed purchase_id={} error={}",
                    event.purchaseId(), e.getMessage(), e);
        }
    }
}
