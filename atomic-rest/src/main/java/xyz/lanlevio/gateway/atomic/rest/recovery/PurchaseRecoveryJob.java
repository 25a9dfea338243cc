/*
 * Runs five independently scheduled sweeps over voucher purchases, escrows and quotes, each
 * guarded by its own ShedLock lock name so that across instances only one node runs a given sweep
 * at a time. The purchase sweeps share one pattern: load a capped batch by status from the JDBC
 * repository, measure each row's age from its last state change, then retry it, expire it, or hand
 * it to RefundService. Retries and expiries go through PurchaseStateMachine with the actor
 * "SCHEDULER", while escrow and quote cleanup delegate wholly to their services. Each row has its
 * own try/catch, so one bad row is logged and skipped without ending the batch. An outer catch
 * keeps query failures in the same log format.
 */
package xyz.lanlevio.gateway.atomic.rest.recovery;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.atomic.rest.config.AtomicPurchaseProperties;
import xyz.lanlevio.gateway.atomic.rest.metrics.AtomicPurchaseMetrics;
import xyz.lanlevio.gateway.atomic.rest.saga.SagaOrchestrator;
import xyz.lanlevio.gateway.atomic.rest.service.AtomicPurchaseQuoteJdbcRepository;
import xyz.lanlevio.gateway.atomic.rest.service.EscrowWalletService;
import xyz.lanlevio.gateway.atomic.rest.service.PurchaseDeliveryService;
import xyz.lanlevio.gateway.atomic.rest.service.RefundService;
import xyz.lanlevio.gateway.atomic.rest.service.VoucherPurchaseJdbcRepository;
import xyz.lanlevio.gateway.atomic.rest.statemachine.PurchaseState;
import xyz.lanlevio.gateway.atomic.rest.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.atomic.rest.statemachine.PurchaseStateTransition;

/**
 * Scheduled tasks for recovering stuck purchases and cleaning up expired
 * escrows.
 *
 * <p>Runs periodically to:</p>
 * <ul>
 *   <li>Retry stuck VOUCHER_ERROR or PAYMENT_ERROR purchases</li>
 *   <li>Expire purchases that have been INITIATED or ESCROW_PENDING too long</li>
 *   <li>Clean up expired PENDING escrows</li>
 * </ul>
 *
 * @see xyz.lanlevio.gateway.atomic.rest.service.EscrowWalletService#expirePendingEscrows()
 */
@Component
@ConditionalOnProperty(
        name = "gateway.atomic-purchase.recovery.enabled",
        havingValue = "true",
        matchIfMissing = true
)
public class PurchaseRecoveryJob {

    private static final Logger log = LoggerFactory.getLogger(PurchaseRecoveryJob.class);

    /**
     * The qualifiers pick the JDBC-backed repository beans by name; the fully qualified types
     * match the imported ones.
     */
    private final xyz.lanlevio.gateway.atomic.rest.service.VoucherPurchaseJdbcRepository purchaseRepository;
    private final xyz.lanlevio.gateway.atomic.rest.service.AtomicPurchaseQuoteJdbcRepository quoteRepository;
    private final PurchaseDeliveryService deliveryService;
    private final PurchaseStateMachine stateMachine;
    private final SagaOrchestrator sagaOrchestrator;
    private final EscrowWalletService escrowService;
    private final AtomicPurchaseMetrics metrics;
    /**
     * Supplies every tunable used here: batch size, stuck threshold, escrow expiry, max retries
     * and the backoff bounds.
     */
    private final AtomicPurchaseProperties properties;
    private final RefundService refundService;

    public PurchaseRecoveryJob(
            @Qualifier("jdbcVoucherPurchaseRepository") xyz.lanlevio.gateway.atomic.rest.service.VoucherPurchaseJdbcRepository purchaseRepository,
            @Qualifier("jdbcAtomicPurchaseQuoteRepository") xyz.lanlevio.gateway.atomic.rest.service.AtomicPurchaseQuoteJdbcRepository quoteRepository,
            PurchaseDeliveryService deliveryService,
            PurchaseStateMachine stateMachine,
            SagaOrchestrator sagaOrchestrator,
            EscrowWalletService escrowService,
            AtomicPurchaseMetrics metrics,
            AtomicPurchaseProperties properties,
            RefundService refundService) {
        this.purchaseRepository = purchaseRepository;
        this.quoteRepository = quoteRepository;
        this.deliveryService = deliveryService;
        this.stateMachine = stateMachine;
        this.sagaOrchestrator = sagaOrchestrator;
        this.escrowService = escrowService;
        this.metrics = metrics;
        this.properties = properties;
        this.refundService = refundService;
    }

    /**
     * Retry stuck purchases that encountered errors.
     *
     * <p>Finds purchases in VOUCHER_ERROR or PAYMENT_ERROR state and attempts
     * to retry the failed operation. Respects retry limits and exponential
     * backoff.</p>
     */
    @Scheduled(fixedRateString = "${gateway.atomic-purchase.recovery.interval:300000}")
    @SchedulerLock(name = "purchase-recovery", lockAtMostFor = "10m", lockAtLeastFor = "30s")
    public void recoverStuckPurchases() {
        log.debug("purchase_recovery_stuck_start");

        try {
            // These are exactly the two states retryPurchase knows how to move forward; any other
            // state there is only logged.
            List<String> errorStatuses = List.of(
                    PurchaseState.VOUCHER_ERROR.name(),
                    PurchaseState.PAYMENT_ERROR.name()
            );

            // The limit caps how many rows one run handles; rows beyond it wait for a later tick.
            int batchSize = properties.recovery().batchSize();
            List<xyz.lanlevio.gateway.atomic.rest.service.VoucherPurchaseJdbcRepository.VoucherPurchase> stuck =
                    purchaseRepository.findByStatusIn(errorStatuses, batchSize);

            int retried = 0;
            for (var purchase : stuck) {
                // Per-row try so an exception from one purchase does not stop the rest of the
                // batch.
                try {
                    // Rows refused for exhausted retries or unfinished backoff are skipped quietly
                    // at debug level and not counted.
                    if (isRetryEligible(purchase)) {
                        retryPurchase(purchase);
                        retried++;
                    }
                } catch (Exception e) {
                    log.error("purchase_recovery_retry_failed purchase_id={} error={}",
                            purchase.purchaseId(), e.getMessage(), e);
                }
            }

            // Info is logged only when work was done, so idle runs stay silent above debug.
            if (retried > 0) {
                log.info("purchase_recovery_stuck_completed found={} retried={}", stuck.size(), retried);
            }
        } catch (Exception e) {
            log.error("purchase_recovery_stuck_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Expire old INITIATED and ESCROW_PENDING purchases.
     *
     * <p>Purchases that have been in the expiry-prone states for longer than
     * the escrow expiry are marked as EXPIRED.</p>
     */
    @Scheduled(fixedRateString = "${gateway.atomic-purchase.recovery.interval:300000}")
    @SchedulerLock(name = "purchase-expiry", lockAtMostFor = "10m", lockAtLeastFor = "30s")
    public void expireOldPurchases() {
        log.debug("purchase_recovery_expire_start");

        try {
            List<String> initiatedStatuses = List.of(
                    PurchaseState.INITIATED.name(),
                    PurchaseState.ESCROW_PENDING.name()
            );

            int batchSize = properties.recovery().batchSize();
            List<xyz.lanlevio.gateway.atomic.rest.service.VoucherPurchaseJdbcRepository.VoucherPurchase> candidates =
                    purchaseRepository.findByStatusIn(initiatedStatuses, batchSize);

            Duration escrowExpiry = properties.getEscrowExpiry();
            // Example: with a 15-minute escrow expiry and now at 12:00, the threshold is 11:45, so
            // a purchase that entered ESCROW_PENDING at 11:40 expires and one from 11:50 waits.
            Instant expiryThreshold = Instant.now().minus(escrowExpiry);
            int expired = 0;

            for (var purchase : candidates) {
                try {
                    // If both timestamps are null the fallback is the current time, which is never
                    // before the threshold, so such a row is not expired.
                    Instant refTime = stateReferenceTime(purchase);

                    if (refTime.isBefore(expiryThreshold)) {
                        // An unknown status string makes valueOf throw IllegalArgumentException,
                        // which the per-row catch logs.
                        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());
                        // Only two statuses were queried, so anything that is not INITIATED is
                        // treated as ESCROW_PENDING.
                        PurchaseStateTransition transition = (currentState == PurchaseState.INITIATED)
                                ? PurchaseStateTransition.EXPIRE_INITIATED
                                : PurchaseStateTransition.EXPIRE_ESCROW_PENDING;

                        stateMachine.transition(
                                purchase.purchaseId(),
                                currentState,
                                PurchaseState.EXPIRED,
                                transition,
                                "SCHEDULER"
                        );

                        // An expiry is counted in metrics as a failed purchase.
                        metrics.recordPurchaseFailed();
                        expired++;

                        // The logged age uses a fresh Instant.now(), so it can be slightly larger
                        // than the age the threshold check saw.
                        log.info("purchase_recovery_expired purchase_id={} state={} age={}",
                                purchase.purchaseId(),
                                currentState,
                                Duration.between(refTime, Instant.now()));
                    }
                } catch (Exception e) {
                    log.error("purchase_recovery_expire_failed purchase_id={} error={}",
                            purchase.purchaseId(), e.getMessage(), e);
                }
            }

            if (expired > 0) {
                log.info("purchase_recovery_expire_completed found={} expired={}", candidates.size(), expired);
            }

        } catch (Exception e) {
            log.error("purchase_recovery_expire_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Refund stuck purchases that still hold escrow.
     *
     * <p>Purchases stuck in ESCROW_HELD, VOUCHER_ERROR, VOUCHER_CREATED,
     * or PAYMENT_ERROR for longer than the stuck threshold are passed to
     * the refund service.</p>
     */
    @Scheduled(fixedRateString = "${gateway.atomic-purchase.recovery.interval:600000}")
    @SchedulerLock(name = "purchase-refund-sweep", lockAtMostFor = "15m", lockAtLeastFor = "1m")
    public void refundStuckEscrow() {
        // The same interval property drives all three sweeps that use it; the 600000 ms default
        // here applies only when the property is absent.
        log.debug("purchase_recovery_refund_start");

        try {
            // Find purchases with escrow held that are stuck in error or intermediate states
            List<String> refundableStatuses = List.of(
                    PurchaseState.ESCROW_HELD.name(),
                    PurchaseState.VOUCHER_ERROR.name(),
                    PurchaseState.VOUCHER_CREATED.name(),
                    PurchaseState.PAYMENT_ERROR.name()
            );

            // The batch is filled without regard to age, so rows younger than the threshold still
            // take up slots in it.
            int batchSize = properties.recovery().batchSize();
            List<xyz.lanlevio.gateway.atomic.rest.service.VoucherPurchaseJdbcRepository.VoucherPurchase> candidates =
                    purchaseRepository.findByStatusIn(refundableStatuses, batchSize);

            Duration stuckThreshold = properties.recovery().stuckThreshold();
            // Example: with a 30-minute stuck threshold and now at 12:00, only rows whose last
            // state change was before 11:30 are refunded.
            Instant threshold = Instant.now().minus(stuckThreshold);
            int refunded = 0;

            for (var purchase : candidates) {
                try {
                    Instant refTime = stateReferenceTime(purchase);

                    // VOUCHER_ERROR and PAYMENT_ERROR are also read by the retry sweep, so this
                    // age check decides when a purchase in an error state is handed to refund.
                    if (refTime.isBefore(threshold)) {
                        RefundService.RefundResult result = refundService.processRefund(
                                purchase.purchaseId(), "SCHEDULER");

                        // A refund counts when it completed or is waiting for a claim. Any other
                        // result is neither counted nor logged at info, and the row is picked up
                        // again next run if its status is unchanged.
                        if (result.completed() || result.isPendingClaim()) {
                            refunded++;
                            log.info("purchase_recovery_refund_processed purchase_id={} method={} state={}",
                                    purchase.purchaseId(), result.method(), result.state());
                        }
                    }
                } catch (Exception e) {
                    log.error("purchase_recovery_refund_failed purchase_id={} error={}",
                            purchase.purchaseId(), e.getMessage(), e);
                }
            }

            if (refunded > 0) {
                log.info("purchase_recovery_refund_completed found={} refunded={}", candidates.size(), refunded);
            }

        } catch (Exception e) {
            log.error("purchase_recovery_refund_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Clean up expired PENDING escrows.
     *
     * <p>Expires escrows that have passed their expiry time.</p>
     */
    @Scheduled(fixedRate = 3600000) // Every hour
    @SchedulerLock(name = "purchase-escrow-cleanup", lockAtMostFor = "15m", lockAtLeastFor = "1m")
    public void cleanupExpiredEscrow() {
        log.debug("purchase_recovery_cleanup_escrow_start");

        try {
            // Selection and the state change of escrows are left wholly to EscrowWalletService.
            // Only its returned count is used here.
            int expired = escrowService.expirePendingEscrows();

            if (expired > 0) {
                log.info("purchase_recovery_cleanup_escrow_completed expired={}", expired);
            }
        } catch (Exception e) {
            log.error("purchase_recovery_cleanup_escrow_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Expire stale quotes.
     *
     * <p>Marks quotes that have passed their expiry time as expired.</p>
     */
    @Scheduled(fixedRateString = "${gateway.atomic-purchase.recovery.interval:300000}")
    @SchedulerLock(name = "purchase-quote-expiry", lockAtMostFor = "10m", lockAtLeastFor = "30s")
    public void expireQuotes() {
        log.debug("purchase_recovery_expire_quotes_start");

        try {
            int batchSize = properties.recovery().batchSize();
            // Quotes whose expiry lies before now are marked, at most batchSize per run.
            int expired = quoteRepository.markExpiredBefore(Instant.now(), batchSize);

            if (expired > 0) {
                log.info("purchase_recovery_expire_quotes_completed expired={}", expired);
                // One metric event is recorded per run that expired anything, not one per quote.
                metrics.recordQuote("expired");
            }
        } catch (Exception e) {
            log.error("purchase_recovery_expire_quotes_failed error={}", e.getMessage(), e);
        }
    }

    // ========================================
    // Helper methods
    // ========================================

    /**
     * Get the reference timestamp for state expiry checks.
     * Uses lastStateChangeAt (when entering current state), falling back to
     * createdAt and then to the current time.
     */
    private Instant stateReferenceTime(
            xyz.lanlevio.gateway.atomic.rest.service.VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        // The fallback goes lastStateChangeAt, then createdAt, then now. The last choice makes the
        // row look brand new, so it fails every age and backoff check.
        return purchase.lastStateChangeAt() != null
                ? purchase.lastStateChangeAt()
                : (purchase.createdAt() != null ? purchase.createdAt() : Instant.now());
    }

    private boolean isRetryEligible(xyz.lanlevio.gateway.atomic.rest.service.VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        // Example: with maxRetries 3, retry counts 0, 1 and 2 are eligible and 3 or more are
        // refused.
        int maxRetries = properties.getMaxRetries();
        if (purchase.retryCount() >= maxRetries) {
            log.debug("purchase_recovery_retry_exhausted purchase_id={} retries={}",
                    purchase.purchaseId(), purchase.retryCount());
            return false;
        }

        Duration initialBackoff = properties.retry().initialBackoff();
        Duration maxBackoff = properties.retry().maxBackoff();
        // Doubling backoff: an initial 1 s and retryCount 3 give 1000 × 2³ = 8000 ms. The shift is
        // capped at 20 so the multiplier never exceeds 1,048,576, and the next line caps the
        // result at maxBackoff.
        long backoffMillis = initialBackoff.toMillis() * (1L << Math.min(purchase.retryCount(), 20));
        Duration requiredBackoff = Duration.ofMillis(Math.min(backoffMillis, maxBackoff.toMillis()));

        Instant refTime = stateReferenceTime(purchase);
        // The backoff is measured from when the purchase entered its current state, not from its
        // creation.
        Instant earliestRetry = refTime.plus(requiredBackoff);

        // Example: entered VOUCHER_ERROR at 12:00:00 with an 8 s backoff, so the earliest retry is
        // 12:00:08. A run at 12:00:05 skips the row and leaves it for a later tick.
        if (Instant.now().isBefore(earliestRetry)) {
            log.debug("purchase_recovery_retry_backoff purchase_id={} retry_count={} earliest_retry={}",
                    purchase.purchaseId(), purchase.retryCount(), earliestRetry);
            return false;
        }

        return true;
    }

    private void retryPurchase(xyz.lanlevio.gateway.atomic.rest.service.VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        // The state is re-read from the loaded row, so a purchase that changed status after the
        // query is handled by its state as loaded.
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());
        PurchaseStateTransition transition;
        PurchaseState targetState;

        // VOUCHER_ERROR goes back to ESCROW_HELD and PAYMENT_ERROR back to VOUCHER_CREATED.
        if (currentState == PurchaseState.VOUCHER_ERROR) {
            transition = PurchaseStateTransition.VOUCHER_RETRY;
            targetState = PurchaseState.ESCROW_HELD;
        } else if (currentState == PurchaseState.PAYMENT_ERROR) {
            transition = PurchaseStateTransition.PAYMENT_RETRY;
            targetState = PurchaseState.VOUCHER_CREATED;
        } else {
            log.warn("purchase_recovery_retry_unexpected_state purchase_id={} state={}",
                    purchase.purchaseId(), currentState);
            return;
        }

        // The count is raised before the transition, so an attempt whose transition throws still
        // uses up one of the allowed retries.
        purchaseRepository.incrementRetryCount(purchase.purchaseId());

        stateMachine.transition(
                purchase.purchaseId(),
                currentState,
                targetState,
                transition,
                "SCHEDULER"
        );

        // The loaded record still holds the old count, so one is added to log the value just
        // stored.
        log.info("purchase_recovery_retried purchase_id={} from={} to={} retry_count={}",
                purchase.purchaseId(),
                currentState,
                targetState,
                purchase.retryCount() + 1);
    }
}
