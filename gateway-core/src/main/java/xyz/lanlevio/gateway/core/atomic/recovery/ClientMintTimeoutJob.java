/*
 * A scheduled sweep, gated by the client-side mint flag, fetches a capped batch of purchases older
 * than the configured TTL and moves each from CLIENT_MINTING to CLIENT_MINT_TIMEOUT through
 * PurchaseStateMachine, counting the moves that succeed. Unlike the expiry job it only changes
 * state and starts no refund.
 */
package xyz.lanlevio.gateway.core.atomic.recovery;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.core.atomic.config.AtomicPurchaseProperties;
import xyz.lanlevio.gateway.core.atomic.service.VoucherPurchaseJdbcRepository;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseState;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateTransition;

/**
 * Periodic cleanup for stalled client-side mint attempts.
 *
 * <p>Detection: rows returned by the repository as client-minting and aged past
 * {@code clientMintTtlSeconds}. Each is moved from {@code CLIENT_MINTING} to
 * {@code CLIENT_MINT_TIMEOUT}.
 *
 * <p>Cadence controlled by {@code gateway.atomic-purchase.client-mint-timeout-job-interval-millis}
 * (default 60s); the @Scheduled annotation lives on {@link #scanAndTransition()}.
 */
@Component
public class ClientMintTimeoutJob {

    private static final Logger log = LoggerFactory.getLogger(ClientMintTimeoutJob.class);

    /**
     * Caps each run at 100 rows.
     */
    private static final int BATCH_LIMIT = 100;

    private final VoucherPurchaseJdbcRepository purchaseRepository;
    private final PurchaseStateMachine stateMachine;
    private final AtomicPurchaseProperties properties;

    public ClientMintTimeoutJob(VoucherPurchaseJdbcRepository purchaseRepository,
                                PurchaseStateMachine stateMachine,
                                AtomicPurchaseProperties properties) {
        this.purchaseRepository = purchaseRepository;
        this.stateMachine = stateMachine;
        this.properties = properties;
    }

    /**
     * Default rate is 60000 ms, counted between run starts; the property key overrides it.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-purchase.client-mint-timeout-job-interval-millis:60000}")
    public void scanAndTransition() {
        if (!properties.clientSideMintEnabled()) {
            // Feature flag off: nothing to clean up.
            return;
        }
        // The TTL in seconds is passed to the repository query, which decides which rows count as
        // aged past it.
        long ttlSeconds = properties.clientMintTtlSeconds();
        List<VoucherPurchaseJdbcRepository.VoucherPurchase> rows =
                purchaseRepository.findClientMintingAgedPastTtl(ttlSeconds, BATCH_LIMIT);
        if (rows.isEmpty()) {
            return;
        }
        log.info("client_mint_timeout_job_scan ttl_seconds={} batch_size={}", ttlSeconds, rows.size());
        int transitioned = 0;
        for (VoucherPurchaseJdbcRepository.VoucherPurchase row : rows) {
            try {
                // The from-state is always given as CLIENT_MINTING, unlike the expiry job, which
                // reads it from the row; the string SYSTEM is passed as the final argument.
                stateMachine.transition(
                        row.purchaseId(),
                        PurchaseState.CLIENT_MINTING,
                        PurchaseState.CLIENT_MINT_TIMEOUT,
                        PurchaseStateTransition.CLIENT_MINT_TTL_EXCEEDED,
                        "SYSTEM"
                );
                // Incremented only after the transition call returns without throwing, so the
                // final log reports successes against the batch size; for example 100 rows with 3
                // failures logs transitioned=97.
                transitioned++;
                log.info("client_mint_timeout_marked purchase_id={} attempt_id={}",
                        row.purchaseId(), row.clientMintAttemptId());
            } catch (Exception e) {
                // Logs only the exception message, not the stack trace.
                log.warn("client_mint_timeout_transition_failed purchase_id={} error={}",
                        row.purchaseId(), e.getMessage());
                // Continue: one bad row must not block the batch.
            }
        }
        log.info("client_mint_timeout_job_done transitioned={} batch_size={}", transitioned, rows.size());
    }
}
