/*
 * Collects Micrometer meters for the send saga. Fixed meters are registered in the constructor.
 * Counters for split, DM, reclaim and receive-redeemed are built from the registry on each call,
 * and a @PostConstruct pass creates their known series at zero. Lifecycle calls tick a
 * status-tagged send_total counter and move the active-send gauge. Separate untagged counters and
 * timers track completions, source-proof and persistence problems, and redemption latency. Timing
 * uses a sample from startTimer, which the caller stops into the meter for the step it measured.
 */
package xyz.lanlevio.gateway.core.atomic.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * Metrics collector for atomic send operations.
 */
@Component
public class AtomicSendMetrics {

    /**
     * Differs from the purchase prefix, so both classes can register into one registry without
     * their meter names colliding.
     */
    private static final String PREFIX = "atomic_send_";

    /**
     * Kept for the per-call counter lookups and the clock that startTimer reads.
     */
    private final MeterRegistry registry;

    // Send lifecycle counters
    private final Counter sendInitiated;
    private final Counter sendCompleted;
    private final Counter sendFailed;
    private final Counter sendCancelled;
    private final Counter sendExpired;

    // Active send gauge
    private final AtomicLong activeSends;

    // Timers
    private final Timer stepSplit;
    private final Timer stepDmDelivery;
    private final Timer durationSeconds;

    // Redemption-defect remediation metrics
    private final Counter sourceProofsNotUnspent;
    private final Timer noSwapBranchSwapDuration;
    private final Counter splitSwappedButUnpersisted;
    private final Counter sendCompletedTotal;
    private final Timer redemptionLatency;

    // Distribution
    private final DistributionSummary amountSats;

    /**
     * The five send_total counters differ only by their status tag, and the two
     * step_duration_seconds timers only by their step tag, so each group exports as one metric
     * with several series.
     */
    public AtomicSendMetrics(MeterRegistry registry) {
        this.registry = registry;

        // Lifecycle counters
        this.sendInitiated = Counter.builder(PREFIX + "send_total")
                .tag("status", "initiated")
                .description("Total sends initiated")
                .register(registry);

        this.sendCompleted = Counter.builder(PREFIX + "send_total")
                .tag("status", "completed")
                .description("Total sends completed")
                .register(registry);

        this.sendFailed = Counter.builder(PREFIX + "send_total")
                .tag("status", "failed")
                .description("Total sends failed")
                .register(registry);

        this.sendCancelled = Counter.builder(PREFIX + "send_total")
                .tag("status", "cancelled")
                .description("Total sends cancelled")
                .register(registry);

        this.sendExpired = Counter.builder(PREFIX + "send_total")
                .tag("status", "expired")
                .description("Total sends expired")
                .register(registry);

        // Active gauge
        this.activeSends = new AtomicLong(0);
        // Micrometer holds gauge state weakly, so the activeSends field is what keeps this gauge
        // reporting.
        Gauge.builder(PREFIX + "send_active", activeSends, AtomicLong::doubleValue)
                .description("Currently active sends")
                .register(registry);

        // Step timers
        this.stepSplit = Timer.builder(PREFIX + "step_duration_seconds")
                .tag("step", "split")
                .description("Time for token split step")
                .register(registry);

        this.stepDmDelivery = Timer.builder(PREFIX + "step_duration_seconds")
                .tag("step", "dm_delivery")
                .description("Time for DM delivery step")
                .register(registry);

        // Total duration
        this.durationSeconds = Timer.builder(PREFIX + "duration_seconds")
                .description("Total send duration")
                .register(registry);

        // Redemption defect remediation
        this.sourceProofsNotUnspent = Counter.builder(PREFIX + "source_proofs_not_unspent_total")
                .description("First-attempt detection of externally-spent source proofs in the forced no-swap-branch swap")
                .register(registry);
        this.noSwapBranchSwapDuration = Timer.builder(PREFIX + "no_swap_branch_swap_duration_seconds")
                .description("Latency of the forced same-amount swap on the previously-shortcut branch (Defense A)")
                .register(registry);
        this.splitSwappedButUnpersisted = Counter.builder(PREFIX + "split_swapped_but_unpersisted_total")
                .description("Mint swap returned but updateSplitResult did not commit — durability-contract violation counter")
                .register(registry);
        // This counter is separate from the status-tagged completed series.
        // recordSendCompletedTotal ticks only this counter and leaves the active gauge alone,
        // while recordSendCompleted ticks the tagged series and lowers the gauge.
        this.sendCompletedTotal = Counter.builder(PREFIX + "completed_total")
                .description("Total saga completions (every COMPLETED transition increments exactly once)")
                .register(registry);
        this.redemptionLatency = Timer.builder(PREFIX + "redemption_latency_seconds")
                .description("Latency from saga completed_at to recipient claim time")
                .register(registry);

        // Distribution
        this.amountSats = DistributionSummary.builder(PREFIX + "amount_sats")
                .description("Distribution of send amounts in sats")
                .register(registry);
    }

    // Lifecycle
    public void recordSendInitiated() {
        sendInitiated.increment();
        // Raises the active gauge. Completed, failed, cancelled and expired each lower it by one,
        // so every initiated send must end in exactly one of those four for the gauge to return to
        // zero.
        activeSends.incrementAndGet();
    }

    public void recordSendCompleted() {
        sendCompleted.increment();
        activeSends.decrementAndGet();
    }

    public void recordSendFailed() {
        sendFailed.increment();
        activeSends.decrementAndGet();
    }

    public void recordSendCancelled() {
        sendCancelled.increment();
        activeSends.decrementAndGet();
    }

    public void recordSendExpired() {
        sendExpired.increment();
        activeSends.decrementAndGet();
    }

    // Pre-registers the known split/DM/reclaim and receive-redeemed series so they
    // exist before first use. The builder is idempotent, so other tag values are
    // still registered on demand when recorded.
    @PostConstruct
    void registerClosedDomainSeries() {
        // Two results across split, DM and reclaim give six series. Adding reclaim auto_success
        // and the two receive paths brings the total to nine series at zero before any send is
        // recorded.
        for (String r : new String[]{"success", "failure"}) {
            splitCounter(r);
            dmCounter(r);
            reclaimCounter(r);
        }
        reclaimCounter("auto_success");
        receiveRedeemedCounter("legacy_wallet_receive");
        receiveRedeemedCounter("dm_tokens_claim");
    }

    // Split
    public void recordSplit(String result) {
        // Looks up or creates the series for this result, so a string outside the pre-registered
        // pair still counts, under a new series.
        splitCounter(result).increment();
    }

    private Counter splitCounter(String result) {
        return Counter.builder(PREFIX + "split_total")
                .tag("result", result)
                .register(registry);
    }

    // DM
    public void recordDm(String result) {
        dmCounter(result).increment();
    }

    private Counter dmCounter(String result) {
        return Counter.builder(PREFIX + "dm_total")
                .tag("result", result)
                .register(registry);
    }

    // Reclaim
    public void recordReclaim(String result) {
        reclaimCounter(result).increment();
    }

    private Counter reclaimCounter(String result) {
        return Counter.builder(PREFIX + "reclaim_total")
                .tag("result", result)
                .register(registry);
    }

    // Amount
    public void recordAmount(long sats) {
        // Feeds only the amount distribution; no gauge or counter changes here.
        amountSats.record(sats);
    }

    // Timing
    public Timer.Sample startTimer() {
        // The sample holds the start time. It is recorded only when handed to one of the time
        // methods, and the method chosen decides which timer receives it.
        return Timer.start(registry);
    }

    public void timeSplit(Timer.Sample sample) {
        sample.stop(stepSplit);
    }

    public void timeDmDelivery(Timer.Sample sample) {
        sample.stop(stepDmDelivery);
    }

    public void timeDuration(Timer.Sample sample) {
        // Records under duration_seconds, which is a separate metric from step_duration_seconds.
        sample.stop(durationSeconds);
    }

    /**
     * Latency of the forced same-amount swap on the previously-shortcut branch.
     */
    public void timeNoSwapBranchSwap(Timer.Sample sample) {
        sample.stop(noSwapBranchSwapDuration);
    }

    /**
     * Ticks on first-attempt detection of externally-spent source proofs
     * in the forced no-swap-branch swap.
     */
    public void recordSourceProofsNotUnspent() {
        sourceProofsNotUnspent.increment();
    }

    /**
     * Ticks when the mint swap returned but
     * {@code updateSplitResult} did not commit. Durability-contract violation.
     */
    public void recordSplitSwappedButUnpersisted() {
        splitSwappedButUnpersisted.increment();
    }

    /**
     * Ticks once per saga completion ({@code COMPLETED} transition).
     */
    public void recordSendCompletedTotal() {
        sendCompletedTotal.increment();
    }

    /**
     * Records a successful recipient redemption, labeled by the path that
     * handled it. A null path is recorded as {@code unknown}.
     */
    public void recordReceiveRedeemed(String path) {
        // Mapping null to unknown means every call carries a tag value. The legacy_wallet_receive
        // and dm_tokens_claim series already exist from pre-registration and are reused when those
        // paths are passed.
        receiveRedeemedCounter(path == null ? "unknown" : path).increment();
    }

    private Counter receiveRedeemedCounter(String path) {
        return Counter.builder(PREFIX + "receive_redeemed_total")
                .tag("path", path)
                .description("Successful recipient redemption count, labeled by the handling path")
                .register(registry);
    }

    /**
     * Records redemption latency from saga {@code completed_at} to the
     * recipient's claim. Null and negative durations are ignored silently.
     */
    public void recordRedemptionLatency(Duration latency) {
        // Duration.ZERO passes this check, because isNegative is false for zero, and is recorded
        // as a zero-length sample.
        if (latency != null && !latency.isNegative()) {
            redemptionLatency.record(latency);
        }
    }

    // Getters
    public long getActiveSends() {
        // Returns the value the active gauge exports, as a long.
        return activeSends.get();
    }
}
