/*
 * Runs five scheduled maintenance passes over voucher sends stored by the JDBC repository: driving
 * queued work, retrying or giving up on failed DM deliveries, expiring or failing stalled sends,
 * reverse-swapping old reclaimable tokens back to senders, and clearing aged keep tokens. Each
 * pass holds its own named ShedLock lock, so only one instance runs a given pass at a time; a tick
 * that finds its lock held is skipped, not queued. The passes share no in-memory state, only the
 * stored rows, and each moves status through the state machine, naming both the expected source
 * and the target state with the SCHEDULER actor. Every pass catches exceptions per send so one bad
 * row does not stop the batch, plus an outer catch so the scheduler thread gets no exception from
 * these methods.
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

import xyz.lanlevio.gateway.api.dto.wallet.ReceiveRequest;
import xyz.lanlevio.gateway.atomic.rest.client.WalletPortAdapter;
import xyz.lanlevio.gateway.atomic.rest.config.AtomicSendProperties;
import xyz.lanlevio.gateway.atomic.rest.metrics.AtomicSendMetrics;
import xyz.lanlevio.gateway.atomic.rest.saga.SendSagaOrchestrator;
import xyz.lanlevio.gateway.atomic.rest.service.AtomicSendService;
import xyz.lanlevio.gateway.atomic.rest.service.VoucherSendJdbcRepository;
import xyz.lanlevio.gateway.atomic.rest.statemachine.SendState;
import xyz.lanlevio.gateway.atomic.rest.statemachine.SendStateMachine;
import xyz.lanlevio.gateway.atomic.rest.statemachine.SendStateTransition;
import xyz.lanlevio.gateway.atomic.rest.statemachine.TransitionActor;

/**
 * Scheduled recovery job for stuck sends.
 *
 * <h3>Jobs</h3>
 * <ul>
 *   <li><b>processQueuedSends</b>: Process sends ready for the worker</li>
 *   <li><b>retryStuckDmDeliveries</b>: Retry DM_ERROR sends</li>
 *   <li><b>expireOldSends</b>: Expire old INITIATED sends</li>
 *   <li><b>autoReclaimOldSends</b>: Auto-reclaim RECLAIM_READY sends after auto-reclaim-after</li>
 *   <li><b>cleanupExpiredKeepTokens</b>: Clear keep tokens older than 48 hours</li>
 * </ul>
 *
 * <h3>Distributed Scheduling</h3>
 * Uses ShedLock for distributed locking to prevent concurrent execution
 * across multiple instances.
 *
 * <h3>Conditional Activation</h3>
 * <p>SendRecoveryJob is only enabled when {@code gateway.atomic-send.recovery.enabled=true},
 * which is the default.
 */
@Component
@ConditionalOnProperty(name = "gateway.atomic-send.recovery.enabled", havingValue = "true", matchIfMissing = true)
public class SendRecoveryJob {

    private static final Logger log = LoggerFactory.getLogger(SendRecoveryJob.class);

    /**
     * Supplies every query here (ready-for-worker, by status, expired, reclaim-ready) and the
     * writes for retry counts and tokens; the qualifier picks the bean named
     * jdbcVoucherSendRepository.
     */
    private final VoucherSendJdbcRepository sendRepository;
    /**
     * All status changes in this class go through this state machine rather than direct row
     * updates, each call naming the state the row is expected to be in.
     */
    private final SendStateMachine stateMachine;
    private final SendSagaOrchestrator sagaOrchestrator;
    private final WalletPortAdapter walletPortAdapter;
    /**
     * Source of batch size, max retries and the auto-reclaim-after duration; read on every tick,
     * not cached in fields.
     */
    private final AtomicSendProperties properties;
    private final AtomicSendService sendService;
    private final AtomicSendMetrics metrics;

    public SendRecoveryJob(
            @Qualifier("jdbcVoucherSendRepository") VoucherSendJdbcRepository sendRepository,
            SendStateMachine stateMachine,
            SendSagaOrchestrator sagaOrchestrator,
            WalletPortAdapter walletPortAdapter,
            AtomicSendProperties properties,
            AtomicSendService sendService,
            AtomicSendMetrics metrics) {
        this.sendRepository = sendRepository;
        this.stateMachine = stateMachine;
        this.sagaOrchestrator = sagaOrchestrator;
        this.walletPortAdapter = walletPortAdapter;
        this.properties = properties;
        this.sendService = sendService;
        this.metrics = metrics;
    }

    /**
     * Process sends that are ready for the worker.
     *
     * <p>Runs every 5 seconds (configurable via gateway.atomic-send.worker.interval).
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.worker.interval:5000}")
    @SchedulerLock(name = "send-queue-worker", lockAtMostFor = "5m", lockAtLeastFor = "1s")
    public void processQueuedSends() {
        // The lock is held for at least 1s and at most 5m, so if a holder dies mid-run, other
        // instances wait up to 5 minutes before taking this pass over.
        log.debug("send_recovery_process_queued_start");

        try {
            // Caps how many rows one tick handles; any others wait for later ticks.
            int batchSize = properties.recovery().batchSize();
            List<VoucherSendJdbcRepository.VoucherSend> readySends = sendRepository.findReadyForWorker(batchSize);

            int processed = 0;
            for (VoucherSendJdbcRepository.VoucherSend send : readySends) {
                // A failure here is logged and the loop moves on; nothing is written for the
                // failed send in this method.
                try {
                    sendService.processSendWork(send.sendId());
                    // Counts only sends whose processing returned without throwing.
                    processed++;
                } catch (Exception e) {
                    log.error("send_recovery_process_work_failed send_id={} error={}",
                        send.sendId(), e.getMessage(), e);
                }
            }

            // Info is logged only when at least one send succeeded; for example found=10
            // processed=0 leaves just the ten error lines.
            if (processed > 0) {
                log.info("send_recovery_process_queued_completed found={} processed={}",
                    readySends.size(), processed);
            }

        } catch (Exception e) {
            log.error("send_recovery_process_queued_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Retry DM deliveries that have failed.
     *
     * <p>Processes sends in DM_ERROR and DM_RETRY_PENDING states.
     * If retry count reaches max retries, transitions to RECLAIM_READY.
     *
     * <p>Runs every 2 minutes (configurable via gateway.atomic-send.recovery.interval).
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.recovery.interval:120000}")
    @SchedulerLock(name = "send-dm-retry", lockAtMostFor = "10m", lockAtLeastFor = "30s")
    public void retryStuckDmDeliveries() {
        log.debug("send_recovery_dm_retry_start");

        try {
            // Statuses are passed as enum names because the repository filters on the stored
            // string form.
            List<String> dmErrorStatuses = List.of(
                SendState.DM_ERROR.name(),
                SendState.DM_RETRY_PENDING.name()
            );

            // No batch size is passed here, so every row in either status is loaded in one tick.
            List<VoucherSendJdbcRepository.VoucherSend> stuck = sendRepository.findByStatusIn(dmErrorStatuses);

            int retried = 0;
            int exhausted = 0;

            for (VoucherSendJdbcRepository.VoucherSend send : stuck) {
                try {
                    // With maxRetries 3, rows with counts 0, 1 and 2 are retried (count rises to
                    // 1, 2, 3), and a row at count 3 is moved towards RECLAIM_READY on the next
                    // tick instead.
                    if (send.retryCount() >= properties.getMaxRetries()) {
                        // Exhausted retries, transition to RECLAIM_READY
                        // First transition to DM_RETRY_PENDING if in DM_ERROR
                        SendState currentState = SendState.valueOf(send.currentState());
                        if (currentState == SendState.DM_RETRY_PENDING) {
                            stateMachine.transition(
                                send.sendId(),
                                SendState.DM_RETRY_PENDING,
                                SendState.RECLAIM_READY,
                                SendStateTransition.DM_RETRIES_EXHAUSTED,
                                TransitionActor.SCHEDULER,
                                "DM retries exhausted after " + send.retryCount() + " attempts"
                            );
                            exhausted++;
                            log.info("send_recovery_dm_exhausted send_id={} retries={}",
                                send.sendId(), send.retryCount());
                        } else if (currentState == SendState.DM_ERROR) {
                            // First transition to DM_RETRY_PENDING, then to RECLAIM_READY
                            stateMachine.transition(
                                send.sendId(),
                                SendState.DM_ERROR,
                                SendState.DM_RETRY_PENDING,
                                SendStateTransition.DM_SCHEDULE_RETRY,
                                TransitionActor.SCHEDULER
                            );
                            stateMachine.transition(
                                send.sendId(),
                                SendState.DM_RETRY_PENDING,
                                SendState.RECLAIM_READY,
                                SendStateTransition.DM_RETRIES_EXHAUSTED,
                                TransitionActor.SCHEDULER,
                                "DM retries exhausted after " + send.retryCount() + " attempts"
                            );
                            exhausted++;
                            log.info("send_recovery_dm_exhausted send_id={} retries={}",
                                send.sendId(), send.retryCount());
                        }
                    } else {
                        // Increment retry count and re-run worker
                        sendRepository.incrementRetryCount(send.sendId());
                        // Re-runs the same worker path as processQueuedSends for this one send.
                        sendService.processSendWork(send.sendId());
                        retried++;
                    }
                } catch (Exception e) {
                    log.error("send_recovery_dm_retry_failed send_id={} error={}",
                        send.sendId(), e.getMessage(), e);
                }
            }

            // Rows that threw, or were in neither handled state, add to neither counter, so found
            // can be larger than retried plus exhausted.
            if (retried > 0 || exhausted > 0) {
                log.info("send_recovery_dm_retry_completed found={} retried={} exhausted={}",
                    stuck.size(), retried, exhausted);
            }

        } catch (Exception e) {
            log.error("send_recovery_dm_retry_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Expire old INITIATED sends and mark SPLIT_ERROR sends as FAILED.
     *
     * <p>Transitions:
     * <ul>
     *   <li>Expired INITIATED sends → EXPIRED</li>
     *   <li>SPLIT_ERROR sends with exhausted retries → FAILED</li>
     * </ul>
     *
     * <p>Runs every 5 minutes (configurable via gateway.atomic-send.recovery.expiry-interval).
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.recovery.expiry-interval:300000}")
    @SchedulerLock(name = "send-expiry", lockAtMostFor = "10m", lockAtLeastFor = "30s")
    public void expireOldSends() {
        // Two independent sweeps run in one tick: INITIATED rows the repository reports as
        // expired, then every SPLIT_ERROR row; a failure in the first loop does not stop the
        // second.
        log.debug("send_recovery_expire_start");

        try {
            // Handle INITIATED sends that haven't started processing
            List<VoucherSendJdbcRepository.VoucherSend> expiredInitiated = sendRepository.findExpired(List.of(SendState.INITIATED.name()));

            int expired = 0;
            for (VoucherSendJdbcRepository.VoucherSend send : expiredInitiated) {
                try {
                    // Moves the row from INITIATED to EXPIRED; if this throws, neither the metric
                    // nor the counter is updated.
                    stateMachine.transition(
                        send.sendId(),
                        SendState.INITIATED,
                        SendState.EXPIRED,
                        SendStateTransition.EXPIRE_INITIATED,
                        TransitionActor.SCHEDULER
                    );

                    metrics.recordSendExpired();
                    expired++;
                    // Age is measured from the row's creation time to now, so it includes time
                    // spent waiting for this 5-minute tick.
                    log.info("send_recovery_expired send_id={} age={}",
                        send.sendId(),
                        Duration.between(send.createdAt(), Instant.now()));
                } catch (Exception e) {
                    log.error("send_recovery_expire_failed send_id={} error={}",
                        send.sendId(), e.getMessage(), e);
                }
            }

            // Handle SPLIT_ERROR sends that have exhausted retries
            List<VoucherSendJdbcRepository.VoucherSend> splitErrors = sendRepository.findByStatusIn(List.of(SendState.SPLIT_ERROR.name()));

            int failed = 0;
            for (VoucherSendJdbcRepository.VoucherSend send : splitErrors) {
                try {
                    // Rows under the limit are left in SPLIT_ERROR; this method never raises their
                    // retry count, so they are re-read each tick without change.
                    if (send.retryCount() >= properties.getMaxRetries()) {
                        stateMachine.transition(
                            send.sendId(),
                            SendState.SPLIT_ERROR,
                            SendState.FAILED,
                            SendStateTransition.SPLIT_GIVE_UP,
                            TransitionActor.SCHEDULER,
                            "Split retries exhausted after " + send.retryCount() + " attempts"
                        );

                        // Recorded only after the transition to FAILED returns.
                        metrics.recordSendFailed();
                        failed++;
                        log.info("send_recovery_split_failed send_id={} retries={}",
                            send.sendId(), send.retryCount());
                    }
                } catch (Exception e) {
                    log.error("send_recovery_split_fail_failed send_id={} error={}",
                        send.sendId(), e.getMessage(), e);
                }
            }

            // The split-error loop has no error counter; its per-send failures appear only in the
            // error log.
            if (expired > 0 || failed > 0) {
                log.info("send_recovery_expire_completed expired={} failed={}", expired, failed);
            }

        } catch (Exception e) {
            log.error("send_recovery_expire_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Auto-reclaim old sends that have been unclaimed for a long time.
     *
     * <p>Transitions RECLAIM_READY sends to RECLAIMED via reverse swap.
     * Only processes sends older than auto-reclaim-after threshold.
     *
     * <p>Runs every 10 minutes (configurable via gateway.atomic-send.recovery.auto-reclaim-interval).
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.recovery.auto-reclaim-interval:600000}")
    @SchedulerLock(name = "send-auto-reclaim", lockAtMostFor = "15m", lockAtLeastFor = "1m")
    public void autoReclaimOldSends() {
        log.debug("send_recovery_auto_reclaim_start");

        try {
            // For example, with autoReclaimAfter of 7 days the cutoff is seven days before now,
            // and only rows the repository reports as older than that cutoff are returned.
            Duration autoReclaimAfter = properties.recovery().autoReclaimAfter();
            Instant threshold = Instant.now().minus(autoReclaimAfter);
            // The same batch size as the queue worker limits how many reclaims one tick attempts.
            int batchSize = properties.recovery().batchSize();

            List<VoucherSendJdbcRepository.VoucherSend> reclaimReady = sendRepository.findReclaimReady(threshold, batchSize);

            int reclaimed = 0;
            int skipped = 0;

            for (VoucherSendJdbcRepository.VoucherSend send : reclaimReady) {
                try {
                    String sendToken = send.sendToken();
                    // A row without a usable token cannot be swapped back, so it is counted as
                    // skipped and stays in RECLAIM_READY for later ticks.
                    if (sendToken == null || sendToken.isBlank()) {
                        log.warn("send_recovery_auto_reclaim_no_token send_id={}", send.sendId());
                        skipped++;
                        continue;
                    }

                    // Reverse swap: receive token to sender
                    walletPortAdapter.receive(ReceiveRequest.builder()
                        .token(sendToken)
                        .callerPubkey(send.senderPubkey())
                        .build());

                    // Transition to RECLAIMED
                    stateMachine.transition(
                        send.sendId(),
                        SendState.RECLAIM_READY,
                        SendState.RECLAIMED,
                        SendStateTransition.RECLAIM_FROM_READY,
                        TransitionActor.SCHEDULER
                    );

                    // Clear send token after successful reverse swap
                    sendRepository.clearSendToken(send.sendId());

                    metrics.recordReclaim("auto_success");
                    reclaimed++;
                    log.info("send_recovery_auto_reclaimed send_id={} sender={}",
                        send.sendId(), truncatePubkey(send.senderPubkey()));
                } catch (UnsupportedOperationException e) {
                    // Receive not yet available — count as skipped
                    log.debug("send_recovery_auto_reclaim_unsupported send_id={} — receive not yet available",
                        send.sendId());
                    skipped++;
                } catch (Exception e) {
                    log.error("send_recovery_auto_reclaim_failed send_id={} error={}",
                        send.sendId(), e.getMessage(), e);
                }
            }

            // Failed sends are counted in neither total, so found can exceed reclaimed plus
            // skipped.
            if (reclaimed > 0 || skipped > 0) {
                log.info("send_recovery_auto_reclaim_completed found={} reclaimed={} skipped={}",
                    reclaimReady.size(), reclaimed, skipped);
            }

        } catch (Exception e) {
            log.error("send_recovery_auto_reclaim_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Cleanup expired keep tokens after they have been unclaimed for too long.
     *
     * <p>Clears keep tokens older than 48 hours.
     *
     * <p>Runs every hour (configurable via gateway.atomic-send.recovery.keep-token-cleanup-interval).
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.recovery.keep-token-cleanup-interval:3600000}")
    @SchedulerLock(name = "send-keep-token-cleanup", lockAtMostFor = "15m", lockAtLeastFor = "1m")
    public void cleanupExpiredKeepTokens() {
        log.debug("send_recovery_cleanup_keep_tokens_start");

        try {
            // Keep tokens older than 48 hours should be invalidated
            Instant threshold = Instant.now().minus(Duration.ofHours(48));

            // The repository does the whole clear in one call and returns how many rows it
            // changed.
            int cleared = sendRepository.clearExpiredKeepTokens(threshold);

            if (cleared > 0) {
                log.info("send_recovery_cleanup_keep_tokens_completed cleared={}", cleared);
            }

        } catch (Exception e) {
            log.error("send_recovery_cleanup_keep_tokens_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Shortens a pubkey for logs: a 64-character key becomes its first 8 characters plus "...",
     * while null or keys of 8 characters or fewer are returned unchanged.
     */
    private static String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 8) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }
}
