/*
 * Counts, times and sizes atomic send operations in a Micrometer registry, with one call per
 * event. The constructor registers the status counters, the active-sends gauge, two step timers, a
 * total-duration timer and an amount summary. The split, DM and reclaim counters are instead
 * looked up on each call from a name and a caller-given result tag. Timing takes two calls:
 * startTimer returns a sample, and one of the time methods stops it into its timer.
 */
package xyz.lanlevio.gateway.atomic.rest.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * Metrics collection for Atomic Send operations.
 *
 * <p>Tracks send lifecycle events, split operations, timing, and amounts.</p>
 */
@Component
public class AtomicSendMetrics {

    /**
     * Keeps these meter names apart from the purchase meters, which use atomic_purchase_.
     */
    private static final String PREFIX = "atomic_send_";

    private final MeterRegistry registry;

    // Counters for send lifecycle
    private final Counter sendInitiated;
    private final Counter sendCompleted;
    private final Counter sendFailed;
    private final Counter sendCancelled;
    private final Counter sendExpired;

    // Active sends gauge
    private final AtomicLong activeSends = new AtomicLong(0);

    // Step timers
    private final Timer stepSplit;
    private final Timer stepDmDelivery;
    /**
     * The two step timers share one name and differ by step tag, while this timer has its own name
     * for the whole send.
     */
    private final Timer durationSeconds;

    // Amount distribution
    private final DistributionSummary amountSats;

    /**
     * Registers the fixed meters up front so they exist at zero before any send; the gauge reads
     * activeSends, and the field keeps it strongly reachable.
     */
    public AtomicSendMetrics(MeterRegistry registry) {
        this.registry = registry;

        // Send lifecycle counters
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

        // Active sends gauge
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

        this.durationSeconds = Timer.builder(PREFIX + "duration_seconds")
                .description("Total send duration")
                .register(registry);

        // Amount distribution
        this.amountSats = DistributionSummary.builder(PREFIX + "amount_sats")
                .description("Distribution of send amounts in sats")
                .register(registry);
    }

    /**
     * Raises the active gauge, and each of the four end states below lowers it by one, so a send
     * should end in exactly one of them. For example, 4 initiated, 2 completed and 1 expired leave
     * 1 active.
     */
    public void recordSendInitiated() {
        sendInitiated.increment();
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

    public void recordSplit(String result) {
        // Name and tag are looked up on every call, so repeated results add to one series and each
        // new result string starts another.
        Counter.builder(PREFIX + "split_total")
                .tag("result", result)
                .register(registry)
                .increment();
    }

    public void recordDm(String result) {
        Counter.builder(PREFIX + "dm_total")
                .tag("result", result)
                .register(registry)
                .increment();
    }

    /**
     * Reclaims are counted here only and do not change the active gauge.
     */
    public void recordReclaim(String result) {
        Counter.builder(PREFIX + "reclaim_total")
                .tag("result", result)
                .register(registry)
                .increment();
    }

    public void recordAmount(long sats) {
        amountSats.record(sats);
    }

    public Timer.Sample startTimer() {
        return Timer.start(registry);
    }

    public void timeSplit(Timer.Sample sample) {
        sample.stop(stepSplit);
    }

    public void timeDmDelivery(Timer.Sample sample) {
        sample.stop(stepDmDelivery);
    }

    /**
     * Pass a sample started at the beginning of the send, not a step sample; a start at 0 and a
     * stop at 2.5 s records 2.5 s.
     */
    public void timeDuration(Timer.Sample sample) {
        sample.stop(durationSeconds);
    }

    public long getActiveSends() {
        return activeSends.get();
    }
}
