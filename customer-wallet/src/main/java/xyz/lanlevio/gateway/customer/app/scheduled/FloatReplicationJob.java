package xyz.lanlevio.gateway.customer.app.scheduled;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;

import xyz.lanlevio.gateway.customer.wallet.FloatReplicationService;
import xyz.lanlevio.wallet.nip60.Nip60FloatReplicator;

/**
 * Periodically replicate the customer wallet's float via
 * {@link FloatReplicationService} for the configured unit and mint URL.
 *
 * <p>Failures are logged at WARN and never thrown — the next scheduled tick is
 * the retry path.
 */
public class FloatReplicationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(FloatReplicationJob.class);

    private final FloatReplicationService replicationService;
    /**
     * The unit defaults to "sat" when the property is absent.
     */
    private final String unit;
    private final String mintUrl;

    public FloatReplicationJob(
            FloatReplicationService replicationService,
            @Value("${gateway.customer-wallet.float-replication.unit:sat}") String unit,
            @Value("${gateway.customer-wallet.state.mint-url:}") String mintUrl
    ) {
        this.replicationService = replicationService;
        this.unit = unit;
        // This defaults to an empty string, which makes every tick skip with a warning until a
        // mint URL is set.
        this.mintUrl = mintUrl;
    }

    /**
     * Run a single replication tick. Skipped when the replication service is
     * disabled or no mint URL is configured.
     *
     * <p>Fixed-delay scheduling — the next tick starts {@code interval} after the
     * previous one finishes.
     */
    @Scheduled(
            initialDelayString = "${gateway.customer-wallet.float-replication.initial-delay-ms:120000}",
            fixedDelayString = "${gateway.customer-wallet.float-replication.interval-ms:900000}"
    )
    @SchedulerLock(name = "customer-wallet-float-replication", lockAtMostFor = "10m", lockAtLeastFor = "1m")
    public void replicateFloat() {
        // By default the first tick runs 120000 ms (2 min) after startup, and each later tick runs
        // 900000 ms (15 min) after the previous one finishes. A disabled service returns here
        // silently, with no log line.
        if (!replicationService.isEnabled()) {
            return;
        }
        // Blank is checked as well as null because the property default is the empty string.
        if (mintUrl == null || mintUrl.isBlank()) {
            LOGGER.warn(
                    "float_replication_job skipped reason=no_mint_url_configured "
                            + "remedy=set_gateway.customer-wallet.state.mint-url"
            );
            return;
        }
        try {
            Nip60FloatReplicator.ReplicationResult result =
                    replicationService.replicateNow(unit, mintUrl);
            // A null result is treated as nothing to report, and no line is logged.
            if (result != null) {
                LOGGER.info("float_replication_job ran complete={} proofs={} sats={} events={}",
                        result.complete(), result.proofsPublished(),
                        result.satsPublished(), result.eventsPublished());
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught, and only its message is logged, so the stack trace
            // is not kept.
            LOGGER.warn(
                    "float_replication_job failed reason={} outcome=will_retry_next_interval",
                    e.getMessage()
            );
        }
    }
}
