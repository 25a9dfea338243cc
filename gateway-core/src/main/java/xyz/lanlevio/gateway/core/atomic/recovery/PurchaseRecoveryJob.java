package xyz.lanlevio.gateway.core.atomic.recovery;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.core.atomic.config.AtomicPurchaseProperties;
import xyz.lanlevio.gateway.core.atomic.metrics.AtomicPurchaseMetrics;
import xyz.lanlevio.gateway.core.atomic.saga.SagaOrchestrator;
import xyz.lanlevio.gateway.core.atomic.service.AtomicPurchaseQuoteJdbcRepository;
import xyz.lanlevio.gateway.core.atomic.service.AtomicPurchaseService;
import xyz.lanlevio.gateway.core.atomic.service.EscrowEntry;
import xyz.lanlevio.gateway.core.atomic.service.EscrowWalletService;
import xyz.lanlevio.gateway.core.atomic.service.PurchaseDeliveryService;
import xyz.lanlevio.gateway.core.atomic.service.RefundService;
import xyz.lanlevio.gateway.core.atomic.service.VoucherPurchaseJdbcRepository;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseState;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateTransition;

/**
 * Scheduled job for purchase lifecycle management and recovery.
 *
 * <p>Handles multiple responsibilities:
 * <ul>
 *   <li><b>Stuck purchase recovery:</b> Retry purchases in error states</li>
 *   <li><b>Purchase expiration:</b> Mark old INITIATED / ESCROW_PENDING purchases as expired</li>
 *   <li><b>Escrow refunds:</b> Refund escrow for stuck voucher creation</li>
 *   <li><b>Escrow cleanup:</b> Expire pending escrow entries</li>
 *   <li><b>Quote expiration:</b> Mark quotes past their expiry as expired</li>
 * </ul>
 *
 * @see EscrowWalletService
 * @see RefundService
 */
@Component
@ConditionalOnProperty(
        name = "gateway.atomic-purchase.recovery.enabled",
        havingValue = "true",
        matchIfMissing = true)
public class PurchaseRecoveryJob {

    private static final Logger log = LoggerFactory.getLogger(PurchaseRecoveryJob.class);

    private final VoucherPurchaseJdbcRepository purchaseRepository;
    private final AtomicPurchaseQuoteJdbcRepository quoteRepository;
    private final PurchaseDeliveryService deliveryService;
    private final PurchaseStateMachine stateMachine;
    private final SagaOrchestrator sagaOrchestrator;
    private final EscrowWalletService escrowService;
    private final AtomicPurchaseMetrics metrics;
    private final AtomicPurchaseProperties properties;
    private final RefundService refundService;
    private final AtomicPurchaseService atomicPurchaseService;

    /**
     * Qualifiers pick the JDBC-backed repository beans by name.
     */
    public PurchaseRecoveryJob(
            @Qualifier("jdbcVoucherPurchaseRepository") VoucherPurchaseJdbcRepository purchaseRepository,
            @Qualifier("jdbcAtomicPurchaseQuoteRepository") AtomicPurchaseQuoteJdbcRepository quoteRepository,
            PurchaseDeliveryService deliveryService,
            PurchaseStateMachine stateMachine,
            SagaOrchestrator sagaOrchestrator,
            EscrowWalletService escrowService,
            AtomicPurchaseMetrics metrics,
            AtomicPurchaseProperties properties,
            RefundService refundService,
            AtomicPurchaseService atomicPurchaseService) {
        this.purchaseRepository = purchaseRepository;
        this.quoteRepository = quoteRepository;
        this.deliveryService = deliveryService;
        this.stateMachine = stateMachine;
        this.sagaOrchestrator = sagaOrchestrator;
        this.escrowService = escrowService;
        this.metrics = metrics;
        this.properties = properties;
        this.refundService = refundService;
        this.atomicPurchaseService = atomicPurchaseService;
    }

    /**
     * Recovers stuck purchases in VOUCHER_ERROR or PAYMENT_ERROR states.
     *
     * <p>Runs at configurable intervals (default 5 minutes).
     * Retries eligible purchases and re-drives them through
     * {@link AtomicPurchaseService#processAfterEscrowWork(String)}.
     * Uses ShedLock to ensure only one instance runs in a cluster.
     *
     * <p>PAYMENT_ERROR purchases that have exhausted their retries and whose escrow
     * is not yet released are escalated for manual attention instead of being retried.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-purchase.recovery.interval:300000}")
    @SchedulerLock(name = "purchase-recovery", lockAtMostFor = "10m", lockAtLeastFor = "30s")
    public void recoverStuckPurchases() {
        log.debug("purchase_recovery_stuck_start");

        try {
            List<String> errorStatuses = List.of(
                    PurchaseState.VOUCHER_ERROR.name(),
                    PurchaseState.PAYMENT_ERROR.name()
            );

            // Each run handles at most batchSize purchases. The rest wait for later runs.
            int batchSize = properties.recovery().batchSize();
            List<VoucherPurchaseJdbcRepository.VoucherPurchase> stuck =
                    purchaseRepository.findByStatusIn(errorStatuses, batchSize);

            int retried = 0;
            int escalated = 0;
            for (VoucherPurchaseJdbcRepository.VoucherPurchase purchase : stuck) {
                // Per-purchase catch: one failing purchase is logged and the rest of the batch
                // still runs.
                try {
                    // Detect already-released escrows before retrying
                    boolean released = escrowAlreadyReleased(purchase);

                    // Exhaustion is checked before retry eligibility. The escalation leaves the
                    // state at PAYMENT_ERROR, so the same purchase is found and escalated again on
                    // every run until something else moves it.
                    if (isPayoutExhausted(purchase) && !released) {
                        escalatePayoutExhausted(purchase);
                        escalated++;
                        continue;
                    }

                    // A released escrow bypasses both the retry limit and the backoff, because the
                    // retry does not release escrow again.
                    if (released || isRetryEligible(purchase)) {
                        retryPurchase(purchase);
                        retried++;

                        // Re-drive payout through the shared processAfterEscrowWork path
                        atomicPurchaseService.processAfterEscrowWork(purchase.purchaseId());
                    }
                } catch (Exception e) {
                    log.error("purchase_recovery_retry_failed purchase_id={} error={}",
                            purchase.purchaseId(), e.getMessage(), e);
                }
            }

            // Logs at info only when a run did some work, which keeps idle runs out of the info
            // log.
            if (retried > 0 || escalated > 0) {
                log.info("purchase_recovery_stuck_completed found={} retried={} escalated={}",
                        stuck.size(), retried, escalated);
            }

        } catch (Exception e) {
            log.error("purchase_recovery_stuck_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Expires old INITIATED and ESCROW_PENDING purchases.
     *
     * <p>Runs at configurable intervals (default 5 minutes).
     * Marks purchases as EXPIRED if they've been in their current state longer than the escrow expiry.
     * Uses ShedLock to ensure only one instance runs in a cluster.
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
            List<VoucherPurchaseJdbcRepository.VoucherPurchase> candidates =
                    purchaseRepository.findByStatusIn(initiatedStatuses, batchSize);

            Duration escrowExpiry = properties.getEscrowExpiry();
            // The threshold is fixed once per run, so all candidates are judged against the same
            // instant.
            Instant expiryThreshold = Instant.now().minus(escrowExpiry);

            int expired = 0;
            for (VoucherPurchaseJdbcRepository.VoucherPurchase purchase : candidates) {
                try {
                    Instant refTime = stateReferenceTime(purchase);
                    // The comparison is strict: a purchase exactly at the threshold is not expired
                    // yet.
                    if (refTime.isBefore(expiryThreshold)) {
                        // Mark as expired
                        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());
                        // Only INITIATED and ESCROW_PENDING are fetched, so any state other than
                        // INITIATED here is ESCROW_PENDING.
                        PurchaseStateTransition transition = (currentState == PurchaseState.INITIATED)
                                ? PurchaseStateTransition.EXPIRE_INITIATED
                                : PurchaseStateTransition.EXPIRE_ESCROW_PENDING;

                        stateMachine.transition(purchase.purchaseId(), currentState,
                                PurchaseState.EXPIRED, transition, "SCHEDULER");

                        // An expired purchase is counted as a failed purchase in the metrics.
                        metrics.recordPurchaseFailed();
                        expired++;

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
                log.info("purchase_recovery_expire_completed found={} expired={}",
                        candidates.size(), expired);
            }

        } catch (Exception e) {
            log.error("purchase_recovery_expire_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Sweeps stuck purchases in refundable states and re-drives escrow lifecycle.
     *
     * <p>Runs at configurable intervals (default 10 minutes).
     * Handles two recovery paths:</p>
     * <ul>
     *   <li><b>ESCROW_HELD / VOUCHER_ERROR:</b> Delegates to {@link RefundService}</li>
     *   <li><b>VOUCHER_CREATED:</b> Re-drives the purchase
     *       through {@link AtomicPurchaseService#processAfterEscrowWork(String)}</li>
     * </ul>
     * Uses ShedLock to ensure only one instance runs in a cluster.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-purchase.recovery.interval:600000}")
    @SchedulerLock(name = "purchase-refund-sweep", lockAtMostFor = "15m", lockAtLeastFor = "1m")
    public void refundStuckEscrow() {
        log.debug("purchase_recovery_refund_start");

        try {
            List<String> refundableStatuses = List.of(
                    PurchaseState.ESCROW_HELD.name(),
                    PurchaseState.VOUCHER_ERROR.name(),
                    PurchaseState.VOUCHER_CREATED.name()
            );

            int batchSize = properties.recovery().batchSize();
            List<VoucherPurchaseJdbcRepository.VoucherPurchase> candidates =
                    purchaseRepository.findByStatusIn(refundableStatuses, batchSize);

            // This uses the stuck threshold, a separate setting from the escrow expiry used by
            // expireOldPurchases.
            Duration stuckThreshold = properties.recovery().stuckThreshold();
            Instant threshold = Instant.now().minus(stuckThreshold);

            int refunded = 0;
            for (VoucherPurchaseJdbcRepository.VoucherPurchase purchase : candidates) {
                try {
                    Instant refTime = stateReferenceTime(purchase);
                    // Cheap age check on the snapshot first, so the extra database read happens
                    // only for candidates old enough to act on.
                    if (!refTime.isBefore(threshold)) {
                        continue;
                    }

                    // Fresh-read guard: check current state before acting
                    VoucherPurchaseJdbcRepository.VoucherPurchase fresh =
                            purchaseRepository.findById(purchase.purchaseId()).orElse(null);
                    // Skips the purchase if it is gone, its state changed, or it was touched
                    // recently enough to fall under the threshold again.
                    if (fresh == null
                            || !purchase.currentState().equals(fresh.currentState())
                            || !stateReferenceTime(fresh).isBefore(threshold)) {
                        continue;
                    }

                    // The batch state is used here, which the guard above has just shown equals
                    // the fresh state.
                    if (PurchaseState.VOUCHER_CREATED.name().equals(purchase.currentState())) {
                        log.warn("purchase_recovery_payout_redrive purchase_id={}", purchase.purchaseId());
                        atomicPurchaseService.processAfterEscrowWork(purchase.purchaseId());
                    } else {
                        // ESCROW_HELD / VOUCHER_ERROR → delegate to RefundService
                        RefundService.RefundResult result = refundService.processRefund(
                                purchase.purchaseId(), "SCHEDULER");

                        // Only completed refunds and pending claims are counted. Any other result
                        // is left in place for a later run.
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
                log.info("purchase_recovery_refund_completed found={} refunded={}",
                        candidates.size(), refunded);
            }
        } catch (Exception e) {
            log.error("purchase_recovery_refund_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Expires pending escrows.
     *
     * <p>Runs hourly.
     * Uses ShedLock to ensure only one instance runs in a cluster.
     */
    @Scheduled(fixedRate = 3600000) // 1 hour
    @SchedulerLock(name = "purchase-escrow-cleanup", lockAtMostFor = "15m", lockAtLeastFor = "1m")
    public void cleanupExpiredEscrow() {
        log.debug("purchase_recovery_cleanup_escrow_start");

        try {
            // Runs hourly at a fixed rate, independent of the recovery interval property.
            int expired = escrowService.expirePendingEscrows();

            if (expired > 0) {
                log.info("purchase_recovery_cleanup_escrow_completed expired={}", expired);
            }

        } catch (Exception e) {
            log.error("purchase_recovery_cleanup_escrow_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Expires old quotes.
     *
     * <p>Runs at configurable intervals (default 5 minutes).
     * Marks quotes as expired if they've passed their expiry time.
     * Uses ShedLock to ensure only one instance runs in a cluster.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-purchase.recovery.interval:300000}")
    @SchedulerLock(name = "purchase-quote-expiry", lockAtMostFor = "10m", lockAtLeastFor = "30s")
    public void expireQuotes() {
        log.debug("purchase_recovery_expire_quotes_start");

        try {
            int batchSize = properties.recovery().batchSize();
            // Quotes whose expiry is before now are marked, up to batchSize per run.
            int expired = quoteRepository.markExpiredBefore(Instant.now(), batchSize);

            if (expired > 0) {
                log.info("purchase_recovery_expire_quotes_completed expired={}", expired);
                // Recorded once per run that expired anything, not once per quote. For example, 40
                // quotes expired in one run give a single "expired" record.
                metrics.recordQuote("expired");
            }

        } catch (Exception e) {
            log.error("purchase_recovery_expire_quotes_failed error={}", e.getMessage(), e);
        }
    }

    // ==================== Payout Exhaustion Helpers ====================

    /**
     * Determines if a PAYMENT_ERROR purchase has exhausted its payout retries.
     *
     * @param purchase the purchase to check
     * @return true if the purchase is in PAYMENT_ERROR and its retry count reached the maximum
     */
    private boolean isPayoutExhausted(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        // The check is inclusive: with max retries 3, a count of 3 is exhausted.
        return PurchaseState.PAYMENT_ERROR.name().equals(purchase.currentState())
                && purchase.retryCount() >= properties.getMaxRetries();
    }

    /**
     * Checks if the purchase's escrow has already been released.
     *
     * <p>Only PAYMENT_ERROR purchases are checked; for them a RELEASED escrow
     * means the purchase can be retried without re-releasing escrow.</p>
     *
     * @param purchase the purchase to check
     * @return true if the escrow is already in RELEASED status
     */
    private boolean escrowAlreadyReleased(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        // Only PAYMENT_ERROR is looked up. VOUCHER_ERROR purchases, and purchases with no escrow
        // entry, yield false and depend on isRetryEligible.
        if (!PurchaseState.PAYMENT_ERROR.name().equals(purchase.currentState())) {
            return false;
        }
        return escrowService.getEscrowByPurchase(purchase.purchaseId())
                .map(e -> e.status() == EscrowEntry.EscrowStatus.RELEASED)
                .orElse(false);
    }

    /**
     * Escalates an exhausted payout purchase to require manual attention.
     *
     * <p>Records a PAYOUT_RETRIES_EXHAUSTED transition with the retry count and
     * whether a client mint was attempted, and logs it as MANUAL_ATTENTION.</p>
     *
     * @param purchase the exhausted purchase
     */
    private void escalatePayoutExhausted(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        stateMachine.transition(
                purchase.purchaseId(),
                PurchaseStateTransition.PAYOUT_RETRIES_EXHAUSTED,
                "SCHEDULER",
                null,  // No state change — already PAYMENT_ERROR
                Map.of(
                        "retry_count", purchase.retryCount(),
                        "client_mint", purchase.clientMintAttemptId() != null
                )
        );

        metrics.recordPurchaseManualAttention();

        log.error("purchase_recovery_payout_exhausted purchase_id={} retries={} client_mint={} — MANUAL_ATTENTION",
                purchase.purchaseId(), purchase.retryCount(),
                purchase.clientMintAttemptId() != null);
    }

    // ==================== Internal Methods ====================

    /**
     * Returns the reference timestamp used for stuck-detection thresholds.
     *
     * <p>Uses {@code lastStateChangeAt} to measure how long the purchase has been
     * in its current state. Falls back to {@code createdAt} if lastStateChangeAt
     * is not populated, and to the current time if neither is set.</p>
     */
    private Instant stateReferenceTime(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        if (purchase.lastStateChangeAt() != null) {
            return purchase.lastStateChangeAt();
        }
        // With no timestamps at all, "now" is returned, so such a purchase never passes an age
        // threshold and only passes a backoff check when the backoff is zero.
        return purchase.createdAt() != null ? purchase.createdAt() : Instant.now();
    }

    /**
     * Checks if a purchase is eligible for retry based on retry count and backoff.
     */
    private boolean isRetryEligible(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        // Same limit as isPayoutExhausted, so an exhausted PAYMENT_ERROR purchase has already been
        // escalated before reaching here.
        int maxRetries = properties.getMaxRetries();

        if (purchase.retryCount() >= maxRetries) {
            log.debug("purchase_recovery_retry_exhausted purchase_id={} retries={}",
                    purchase.purchaseId(), purchase.retryCount());
            return false;
        }

        // Calculate backoff: initial * 2^retry_count, capped at max backoff
        Duration initialBackoff = properties.retry().initialBackoff();
        Duration maxBackoff = properties.retry().maxBackoff();

        // Backoff doubles per retry, with the shift capped at 20 so it stays within a long. For
        // example, with a 30s initial backoff and 5m max, retry count 2 gives 30s × 4 = 2m, and
        // count 4 gives 8m, capped to 5m.
        long backoffMillis = initialBackoff.toMillis() * (1L << Math.min(purchase.retryCount(), 20));
        Duration requiredBackoff = Duration.ofMillis(Math.min(backoffMillis, maxBackoff.toMillis()));

        // Backoff is counted from when the purchase entered its current state, so a purchase
        // already idle longer than the required backoff is eligible at once.
        Instant refTime = stateReferenceTime(purchase);
        Instant earliestRetry = refTime.plus(requiredBackoff);

        if (Instant.now().isBefore(earliestRetry)) {
            log.debug("purchase_recovery_retry_backoff purchase_id={} retry_count={} earliest_retry={}",
                    purchase.purchaseId(), purchase.retryCount(), earliestRetry);
            return false;
        }

        return true;
    }

    /**
     * Retries a stuck purchase.
     *
     * <p>For VOUCHER_ERROR: transitions back to ESCROW_HELD.
     * For PAYMENT_ERROR: transitions back to VOUCHER_CREATED.
     * Increments the retry count before transitioning.
     */
    private void retryPurchase(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        // Determine transition and target state
        PurchaseStateTransition transition;
        PurchaseState targetState;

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

        // Increment retry count
        purchaseRepository.incrementRetryCount(purchase.purchaseId());

        // Transition state
        stateMachine.transition(
                purchase.purchaseId(),
                currentState,
                targetState,
                transition,
                "SCHEDULER"
        );

        log.info("purchase_recovery_retried purchase_id={} from={} to={} retry_count={}",
                purchase.purchaseId(), currentState, targetState, purchase.retryCount() + 1);
    }
}
