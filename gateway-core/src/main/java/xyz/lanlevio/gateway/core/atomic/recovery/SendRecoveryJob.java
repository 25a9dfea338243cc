/*
 * Runs seven independent scheduled recovery passes over voucher sends stored through
 * VoucherSendJdbcRepository. Each pass holds its own named ShedLock lock, so only one node runs a
 * given pass at a time. Most passes load a batch of sends in some state and then, for each send,
 * do one of three things: re-run AtomicSendService.processSendWork, move the send through
 * SendStateMachine with the SCHEDULER actor, or hand it to SendReclaimService or the optional
 * OrphanedSwapRecoveryService. Exceptions are caught per send and again per pass, so one bad row
 * never stops the rest of a batch. Passes share only the injected collaborators and properties and
 * keep no state between runs.
 */
package xyz.lanlevio.gateway.core.atomic.recovery;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.core.atomic.config.AtomicSendProperties;
import xyz.lanlevio.gateway.core.atomic.metrics.AtomicSendMetrics;
import xyz.lanlevio.gateway.core.atomic.saga.SendSagaOrchestrator;
import xyz.lanlevio.gateway.core.atomic.service.AtomicSendService;
import xyz.lanlevio.gateway.core.atomic.service.SendReclaimService;
import xyz.lanlevio.gateway.core.atomic.service.VoucherSendJdbcRepository;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendState;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendStateTransition;
import xyz.lanlevio.gateway.core.atomic.statemachine.TransitionActor;

/**
 * Scheduled job for recovering stuck sends.
 *
 * <p>This job runs periodically to:
 * <ul>
 *   <li>Process QUEUED sends that haven't been picked up</li>
 *   <li>Retry stuck DM deliveries (DM_ERROR, DM_RETRY_PENDING)</li>
 *   <li>Expire old INITIATED sends</li>
 *   <li>Auto-reclaim unclaimed sends after the configured timeout</li>
 * </ul>
 *
 * <p>Uses ShedLock for distributed locking to prevent duplicate execution in HA deployments.
 */
@Component
@ConditionalOnProperty(name = "gateway.atomic-send.recovery.enabled", havingValue = "true", matchIfMissing = true)
public class SendRecoveryJob {

    private static final Logger log = LoggerFactory.getLogger(SendRecoveryJob.class);

    private final VoucherSendJdbcRepository sendRepository;
    private final SendStateMachine stateMachine;
    private final SendSagaOrchestrator sagaOrchestrator;
    private final AtomicSendProperties properties;
    private final AtomicSendService sendService;
    private final AtomicSendMetrics metrics;
    private final SendReclaimService reclaimService;
    /**
     * Wrapped in Optional so the job can start without an orphaned-swap recovery bean;
     * recoverOrphanedSwaps checks for it first and returns early when it is absent.
     */
    private final Optional<OrphanedSwapRecoveryService> orphanedSwapRecovery;

    /**
     * The qualifier picks the repository bean named jdbcVoucherSendRepository. The constructor
     * only stores its arguments and calls nothing.
     */
    public SendRecoveryJob(
            @Qualifier("jdbcVoucherSendRepository")
            VoucherSendJdbcRepository sendRepository,
            SendStateMachine stateMachine,
            SendSagaOrchestrator sagaOrchestrator,
            AtomicSendProperties properties,
            AtomicSendService sendService,
            AtomicSendMetrics metrics,
            SendReclaimService reclaimService,
            Optional<OrphanedSwapRecoveryService> orphanedSwapRecovery) {
        this.sendRepository = sendRepository;
        this.stateMachine = stateMachine;
        this.sagaOrchestrator = sagaOrchestrator;
        this.properties = properties;
        this.sendService = sendService;
        this.metrics = metrics;
        this.reclaimService = reclaimService;
        this.orphanedSwapRecovery = orphanedSwapRecovery;
    }

    /**
     * Processes QUEUED sends that haven't been picked up by a worker.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.worker.interval:5000}")
    @SchedulerLock(name = "send-queue-worker", lockAtMostFor = "5m", lockAtLeastFor = "1s")
    public void processQueuedSends() {
        log.debug("send_recovery_process_queued_start");
        try {
            // The configured batch size caps how many ready sends one tick handles; the rest wait
            // for later ticks, which run every 5 seconds by default.
            int batchSize = properties.recovery().batchSize();
            var readySends = sendRepository.findReadyForWorker(batchSize);
            int processed = 0;
            for (var send : readySends) {
                try {
                    // Each send is isolated in its own try block, and processed counts only calls
                    // that returned normally. For example, found=10 processed=7 means three sends
                    // threw and were logged individually.
                    sendService.processSendWork(send.sendId());
                    processed++;
                } catch (Exception e) {
                    log.error("send_recovery_process_work_failed send_id={} error={}",
                            send.sendId(), e.getMessage(), e);
                }
            }
            // Ticks that processed nothing log only at debug level, which keeps the frequent
            // 5-second runs quiet.
            if (processed > 0) {
                log.info("send_recovery_process_queued_completed found={} processed={}",
                        readySends.size(), processed);
            }
        } catch (Exception e) {
            log.error("send_recovery_process_queued_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Retries stuck DM deliveries, moving sends whose retries are exhausted to RECLAIM_READY.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.recovery.interval:120000}")
    @SchedulerLock(name = "send-dm-retry", lockAtMostFor = "10m", lockAtLeastFor = "30s")
    public void retryStuckDmDeliveries() {
        log.debug("send_recovery_dm_retry_start");
        try {
            // The repository filters on stored state names as strings, so the two enum constants
            // are passed through name().
            List<String> dmErrorStatuses = List.of(
                    SendState.DM_ERROR.name(),
                    SendState.DM_RETRY_PENDING.name());
            // Unlike the queued and reclaim passes, this query takes no batch size, so every send
            // in either state is loaded on each run.
            var stuck = sendRepository.findByStatusIn(dmErrorStatuses);
            int retried = 0;
            int exhausted = 0;

            for (var send : stuck) {
                try {
                    // Worked example with maxRetries 3: a send at retryCount 2 is incremented to 3
                    // and re-attempted. If it is still in error on the next run, retryCount 3
                    // meets the limit and the send is exhausted instead of retried.
                    if (send.retryCount() >= properties.getMaxRetries()) {
                        // An unknown stored state name makes valueOf throw
                        // IllegalArgumentException; the per-send catch below logs it and the loop
                        // continues.
                        SendState currentState = SendState.valueOf(send.currentState());
                        if (currentState == SendState.DM_RETRY_PENDING) {
                            // Already in pending; exhaust to reclaim-ready
                            stateMachine.transition(
                                    send.sendId(),
                                    SendState.DM_RETRY_PENDING,
                                    SendState.RECLAIM_READY,
                                    SendStateTransition.DM_RETRIES_EXHAUSTED,
                                    TransitionActor.SCHEDULER,
                                    "DM retries exhausted after " + send.retryCount() + " attempts");
                            exhausted++;
                            log.info("send_recovery_dm_exhausted send_id={} retries={}",
                                    send.sendId(), send.retryCount());
                        } else if (currentState == SendState.DM_ERROR) {
                            // Transition to retry pending, then exhaust
                            stateMachine.transition(
                                    send.sendId(),
                                    SendState.DM_ERROR,
                                    SendState.DM_RETRY_PENDING,
                                    SendStateTransition.DM_SCHEDULE_RETRY,
                                    TransitionActor.SCHEDULER);
                            // A DM_ERROR send first moves to DM_RETRY_PENDING, so the exhaustion
                            // step always starts from DM_RETRY_PENDING, as in the branch above. If
                            // this second transition throws, the send is left in DM_RETRY_PENDING
                            // and a later run takes the first branch.
                            stateMachine.transition(
                                    send.sendId(),
                                    SendState.DM_RETRY_PENDING,
                                    SendState.RECLAIM_READY,
                                    SendStateTransition.DM_RETRIES_EXHAUSTED,
                                    TransitionActor.SCHEDULER,
                                    "DM retries exhausted after " + send.retryCount() + " attempts");
                            exhausted++;
                            log.info("send_recovery_dm_exhausted send_id={} retries={}",
                                    send.sendId(), send.retryCount());
                        }
                        // Exhausted sends never reach the increment and re-attempt below, even
                        // when neither state branch matched.
                        continue;
                    }

                    // Re-attempt the send
                    sendRepository.incrementRetryCount(send.sendId());
                    // The retry count is increased before processSendWork, so an attempt that
                    // throws still counts toward maxRetries.
                    sendService.processSendWork(send.sendId());
                    retried++;
                } catch (Exception e) {
                    log.error("send_recovery_dm_retry_failed send_id={} error={}",
                            send.sendId(), e.getMessage(), e);
                }
            }

            // found counts every loaded send, including those that failed, so found may exceed
            // retried plus exhausted.
            if (retried > 0 || exhausted > 0) {
                log.info("send_recovery_dm_retry_completed found={} retried={} exhausted={}",
                        stuck.size(), retried, exhausted);
            }
        } catch (Exception e) {
            log.error("send_recovery_dm_retry_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Expires old sends that have passed their timeout.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.recovery.expiry-interval:300000}")
    @SchedulerLock(name = "send-expiry", lockAtMostFor = "10m", lockAtLeastFor = "30s")
    public void expireOldSends() {
        log.debug("send_recovery_expire_start");
        try {
            // Expire old INITIATED sends
            var expiredInitiated = sendRepository.findExpired(List.of(SendState.INITIATED.name()));
            int expired = 0;
            for (var send : expiredInitiated) {
                try {
                    // If the transition throws, the expiry metric and the counter below are
                    // skipped for that send, and it may be picked up again on a later run.
                    stateMachine.transition(
                            send.sendId(),
                            SendState.INITIATED,
                            SendState.EXPIRED,
                            SendStateTransition.EXPIRE_INITIATED,
                            TransitionActor.SCHEDULER);
                    metrics.recordSendExpired();
                    expired++;
                    // The logged age is measured from createdAt to the moment of logging, not to
                    // the expiry cutoff.
                    log.info("send_recovery_expired send_id={} age={}",
                            send.sendId(), Duration.between(send.createdAt(), Instant.now()));
                } catch (Exception e) {
                    log.error("send_recovery_expire_failed send_id={} error={}",
                            send.sendId(), e.getMessage(), e);
                }
            }

            // Hand off or fail split errors
            var splitErrors = sendRepository.findByStatusIn(List.of(SendState.SPLIT_ERROR.name()));
            // Split errors are handled in the same pass as expiry. Sends below maxRetries are left
            // untouched here.
            int failed = 0;
            int handedOff = 0;
            for (var send : splitErrors) {
                try {
                    if (send.retryCount() >= properties.getMaxRetries()) {
                        // Try to hand an exhausted split off to recovery instead of failing it outright
                        if (sendService.handOffExhaustedSplitToRecovery(send, TransitionActor.SCHEDULER)) {
                            // A true result means the send was handed off to recovery, so it is
                            // counted as handed off and must not also be moved to FAILED.
                            handedOff++;
                            continue;
                        }
                        // Hand-off declined: give up and fail the send
                        stateMachine.transition(
                                send.sendId(),
                                SendState.SPLIT_ERROR,
                                SendState.FAILED,
                                SendStateTransition.SPLIT_GIVE_UP,
                                TransitionActor.SCHEDULER,
                                "Split retries exhausted after " + send.retryCount() + " attempts");
                        // The failure metric is recorded only after the transition to FAILED
                        // returned without throwing.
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

            // Counts of zero on every path suppress the summary log.
            if (expired > 0 || failed > 0 || handedOff > 0) {
                log.info("send_recovery_expire_completed expired={} failed={} handed_to_recovery={}",
                        expired, failed, handedOff);
            }
        } catch (Exception e) {
            log.error("send_recovery_expire_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Background job that automatically reclaims sends that exceeded the auto-reclaim timeout.
     *
     * <p>Finds reclaim-ready sends older than the configured auto-reclaim period and reclaims
     * them one by one through {@link SendReclaimService}.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.recovery.auto-reclaim-interval:600000}")
    @SchedulerLock(name = "send-auto-reclaim", lockAtMostFor = "15m", lockAtLeastFor = "1m")
    public void autoReclaimOldSends() {
        log.debug("send_recovery_auto_reclaim_start");
        try {
            Duration autoReclaimAfter = properties.recovery().autoReclaimAfter();
            // Example: with autoReclaimAfter of 24 hours, a run at noon passes the previous day's
            // noon as the cutoff to findReclaimReady.
            Instant threshold = Instant.now().minus(autoReclaimAfter);
            int batchSize = properties.recovery().batchSize();

            var reclaimReady = sendRepository.findReclaimReady(threshold, batchSize);
            int reclaimed = 0;
            int skipped = 0;

            for (var send : reclaimReady) {
                try {
                    // Sanity check: send must still have a token
                    String sendToken = send.sendToken();
                    // A missing or blank token only increments skipped. Nothing changes the send's
                    // state here, so later runs meet it again.
                    if (sendToken == null || sendToken.isBlank()) {
                        log.warn("send_recovery_auto_reclaim_no_token send_id={}", send.sendId());
                        skipped++;
                        continue;
                    }

                    // Reclaim through the shared reclaim service; failures are caught per send below.
                    reclaimService.reclaim(send.sendId());

                    // Re-read the stored state to tell a completed reclaim from a deferred one.
                    String stateAfter = sendRepository.findById(send.sendId())
                            .map(VoucherSendJdbcRepository.VoucherSend::currentState)
                            .orElse(send.currentState());
                    // The send state is re-read because reclaim may return without finishing. If
                    // the row can no longer be found, orElse falls back to the state loaded before
                    // the reclaim, which is then counted as deferred.
                    if (SendState.RECLAIMED.name().equals(stateAfter)) {
                        metrics.recordReclaim("auto_success");
                        reclaimed++;
                        log.info("send_recovery_auto_reclaimed send_id={} sender={}",
                                send.sendId(), truncatePubkey(send.senderPubkey()));
                    } else {
                        // Any state other than RECLAIMED, such as still RECLAIM_READY, counts as
                        // skipped and is retried on a later tick, because the send stays eligible.
                        skipped++;
                        log.debug("send_recovery_auto_reclaim_deferred send_id={} state={} \u2014 will retry next tick",
                                send.sendId(), stateAfter);
                    }
                } catch (Exception e) {
                    // A send whose reclaim throws is counted neither as reclaimed nor as skipped,
                    // so found can exceed reclaimed plus skipped.
                    log.error("send_recovery_auto_reclaim_failed send_id={} error={}",
                            send.sendId(), e.getMessage(), e);
                }
            }

            if (reclaimed > 0 || skipped > 0) {
                log.info("send_recovery_auto_reclaim_completed found={} reclaimed={} skipped={}",
                        reclaimReady.size(), reclaimed, skipped);
            }
        } catch (Exception e) {
            log.error("send_recovery_auto_reclaim_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Finalizes sends stalled in DM_SENT for more than a minute by re-running their send work.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.recovery.stalled-dm-sent-interval:60000}")
    @SchedulerLock(name = "send-stalled-dm-sent", lockAtMostFor = "5m", lockAtLeastFor = "10s")
    public void finalizeStalledSends() {
        log.debug("send_recovery_stalled_dm_sent_start");
        try {
            // The 60-second cutoff is fixed in code and does not depend on the configured run
            // interval or on properties.
            Instant threshold = Instant.now().minus(Duration.ofSeconds(60));
            var stalled = sendRepository.findStalledDmSent(threshold, properties.recovery().batchSize());
            // An empty result returns before the completion log, so idle runs produce only the
            // debug start line.
            if (stalled.isEmpty()) {
                return;
            }
            int finalized = 0;
            for (var send : stalled) {
                try {
                    sendService.processSendWork(send.sendId());
                    // finalized counts calls that returned normally; the resulting state of the
                    // send is not checked.
                    finalized++;
                    log.warn("send_recovery_stalled_dm_sent_finalized send_id={} stalled_for={}",
                            send.sendId(), Duration.between(send.lastStateChangeAt(), Instant.now()));
                } catch (Exception e) {
                    log.error("send_recovery_stalled_dm_sent_failed send_id={} error={}",
                            send.sendId(), e.getMessage(), e);
                }
            }
            log.info("send_recovery_stalled_dm_sent_completed found={} finalized={}", stalled.size(), finalized);
        } catch (Exception e) {
            log.error("send_recovery_stalled_dm_sent_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Clears keep-tokens after 48 hours.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.recovery.keep-token-cleanup-interval:3600000}")
    @SchedulerLock(name = "send-keep-token-cleanup", lockAtMostFor = "15m", lockAtLeastFor = "1m")
    public void cleanupExpiredKeepTokens() {
        log.debug("send_recovery_cleanup_keep_tokens_start");
        try {
            // The 48-hour cutoff is fixed in code. clearExpiredKeepTokens returns how many rows it
            // changed, which drives the log below.
            Instant threshold = Instant.now().minus(Duration.ofHours(48));
            int cleared = sendRepository.clearExpiredKeepTokens(threshold);
            if (cleared > 0) {
                log.info("send_recovery_cleanup_keep_tokens_completed cleared={}", cleared);
            }
        } catch (Exception e) {
            log.error("send_recovery_cleanup_keep_tokens_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Recovers orphaned-swap candidates through {@link OrphanedSwapRecoveryService}, when that
     * service is available, and logs a summary of the outcomes.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-send.recovery.orphan-swap-interval:30000}")
    @SchedulerLock(name = "send-orphan-swap-recovery", lockAtMostFor = "5m", lockAtLeastFor = "10s")
    public void recoverOrphanedSwaps() {
        // This check sits outside the try block, so the pass exits before any query when no
        // recovery service is wired.
        if (orphanedSwapRecovery.isEmpty()) {
            log.debug("send_recovery_orphan_swap_skipped reason=service_not_wired");
            return;
        }
        log.debug("send_recovery_orphan_swap_start");
        try {
            // Candidates must be at least 30 seconds past the cutoff. At most 50 are taken per
            // run, and the attempts cap of 5 is passed to the query; all three values are fixed
            // here rather than read from properties.
            Instant threshold = Instant.now().minus(Duration.ofSeconds(30));
            int attemptsCap = 5;
            int batchSize = 50;
            var candidates = sendRepository.findOrphanedSwapCandidates(threshold, batchSize, attemptsCap);
            if (candidates.isEmpty()) {
                return;
            }
            int recovered = 0;
            int noMatch = 0;
            int terminal = 0;
            int failed = 0;
            for (var candidate : candidates) {
                try {
                    var outcome = orphanedSwapRecovery.get().recover(candidate.sendId());
                    // Outcomes are bucketed for the summary log. PARTIAL, EXHAUSTED and
                    // NEVER_SIGNED are grouped together as terminal.
                    switch (outcome) {
                        case RECOVERED -> recovered++;
                        case NO_MATCH -> noMatch++;
                        case PARTIAL, EXHAUSTED, NEVER_SIGNED -> terminal++;
                        case FAILED -> failed++;
                    }
                } catch (Exception e) {
                    log.error("send_recovery_orphan_swap_failed send_id={} error={}",
                            candidate.sendId(), e.getMessage(), e);
                    // Unlike the other passes, an exception here is also counted in failed, so the
                    // summary's counters add up to found.
                    failed++;
                }
            }
            log.info("send_recovery_orphan_swap_completed found={} recovered={} no_match={} terminal={} failed={}",
                    candidates.size(), recovered, noMatch, terminal, failed);
        } catch (Exception e) {
            log.error("send_recovery_orphan_swap_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Shortens a key for logs to its first 8 characters plus "...". For example, "abcdef0123"
     * becomes "abcdef01...". Null values and strings of 8 or fewer characters are returned
     * unchanged.
     */
    private static String truncatePubkey(String pubkey) {
        return pubkey != null && pubkey.length() > 8 ? pubkey.substring(0, 8) + "..." : pubkey;
    }
}
