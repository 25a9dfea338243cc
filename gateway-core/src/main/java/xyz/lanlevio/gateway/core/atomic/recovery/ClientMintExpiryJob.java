/*
 * A scheduled sweep takes the feature flag and grace seconds from AtomicPurchaseProperties,
 * fetches one capped batch from the JDBC purchase repository, and for each row first moves it
 * through PurchaseStateMachine, then passes its purchase ID to MintRecoveryService. Each row has
 * its own try block, so one failure is logged and the rest of the batch still runs.
 */
package xyz.lanlevio.gateway.core.atomic.recovery;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.core.atomic.config.AtomicPurchaseProperties;
import xyz.lanlevio.gateway.core.atomic.service.MintRecoveryService;
import xyz.lanlevio.gateway.core.atomic.service.VoucherPurchaseJdbcRepository;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseState;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateTransition;

/**
 * Periodic cleanup for client-side mint attempts whose grace window has passed.
 *
 * <p>Detection: rows returned by the repository as client-minting past the grace window
 * derived from {@code clientMintGraceSeconds}. Each is escalated to
 * {@code CLIENT_MINT_ABANDONED} and a gateway-side melt refund is attempted.
 *
 * <p>Distinct from {@link ClientMintTimeoutJob} (TTL-based). Both run only when
 * {@code clientSideMintEnabled=true}.
 */
@Component
public class ClientMintExpiryJob {

    private static final Logger log = LoggerFactory.getLogger(ClientMintExpiryJob.class);

    /**
     * At most 100 rows are fetched and processed per run.
     */
    private static final int BATCH_LIMIT = 100;

    private final VoucherPurchaseJdbcRepository purchaseRepository;
    private final PurchaseStateMachine stateMachine;
    private final MintRecoveryService mintRecoveryService;
    private final AtomicPurchaseProperties properties;

    public ClientMintExpiryJob(VoucherPurchaseJdbcRepository purchaseRepository,
                               PurchaseStateMachine stateMachine,
                               MintRecoveryService mintRecoveryService,
                               AtomicPurchaseProperties properties) {
        this.purchaseRepository = purchaseRepository;
        this.stateMachine = stateMachine;
        this.mintRecoveryService = mintRecoveryService;
        this.properties = properties;
    }

    /**
     * Fires every 300000 ms (five minutes) unless the property overrides it; with fixed rate the
     * interval is measured between run start times, not from the end of the previous run.
     */
    @Scheduled(fixedRateString = "${gateway.atomic-purchase.client-mint-expiry-job-interval-millis:300000}")
    public void scanAndEscalate() {
        // The flag is checked on each run, so the scheduler still fires when the feature is off
        // and each run exits here before any query.
        if (!properties.clientSideMintEnabled()) {
            return;
        }
        long graceSeconds = properties.clientMintGraceSeconds();
        List<VoucherPurchaseJdbcRepository.VoucherPurchase> rows =
                purchaseRepository.findClientMintingPastGraceWindow(graceSeconds, BATCH_LIMIT);
        if (rows.isEmpty()) {
            return;
        }
        log.info("client_mint_expiry_job_scan grace_seconds={} batch_size={}", graceSeconds, rows.size());
        int escalated = 0;
        for (VoucherPurchaseJdbcRepository.VoucherPurchase row : rows) {
            try {
                // Branch transition on from-state: CLIENT_MINTING uses the direct
                // transition, any other state uses the regular quote-expired one.
                PurchaseState fromState = PurchaseState.valueOf(row.currentState());
                // valueOf throws IllegalArgumentException for a state name outside PurchaseState;
                // the catch below logs it and skips the row. Both branches target
                // CLIENT_MINT_ABANDONED, and only the transition label differs.
                PurchaseStateTransition transition = fromState == PurchaseState.CLIENT_MINTING
                        ? PurchaseStateTransition.CLIENT_MINT_QUOTE_EXPIRED_DIRECT
                        : PurchaseStateTransition.CLIENT_MINT_QUOTE_EXPIRED;
                stateMachine.transition(
                        row.purchaseId(),
                        fromState,
                        PurchaseState.CLIENT_MINT_ABANDONED,
                        transition,
                        "SYSTEM"
                );
                log.info("client_mint_abandoned purchase_id={} from_state={} attempt_id={}",
                        row.purchaseId(), fromState, row.clientMintAttemptId());
                // The refund runs only after the transition returns; if the transition throws, no
                // refund is attempted, and if the refund throws, the row has already been moved
                // but is not counted in escalated.
                mintRecoveryService.attemptMeltRefund(row.purchaseId());
                escalated++;
            } catch (Exception e) {
                // Only the exception message is logged, without the stack trace, and the loop
                // moves on to the next row.
                log.warn("client_mint_expiry_escalation_failed purchase_id={} error={}",
                        row.purchaseId(), e.getMessage());
            }
        }
        log.info("client_mint_expiry_job_done escalated={} batch_size={}", escalated, rows.size());
    }
}
