/*
 * Records Micrometer meters for sending, receiving and reassembling token DMs that are split into
 * chunks. The constructor registers three counters, a chunk-count distribution, a reassembly timer
 * and an in-flight gauge, all under one name prefix. The failure and fallback counters are instead
 * looked up in the registry on each call, tagged by a normalised reason. Reassembly time can be
 * measured from a first-seen instant or with a startTimer/stopTimer sample pair, and both feed the
 * same timer. noop() returns a subclass whose recording methods do nothing.
 */
package xyz.lanlevio.gateway.customer.adapter;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Micrometer instrumentation for token DM chunking.
 */
public class TokenDmChunkingMetrics {

    /**
     * Prepended to every meter name, so the send counter, for example, is exported as
     * token_dm_chunk_send_total.
     */
    private static final String PREFIX = "token_dm_chunk_";

    private final MeterRegistry registry;
    private final Counter sendTotal;
    private final Counter receiveTotal;
    private final Counter assemblyCompletedTotal;
    private final DistributionSummary chunkCount;
    private final Timer reassemblyDuration;
    /**
     * Holds the value behind the inflight gauge, which reads it on each scrape. Micrometer holds
     * gauge state weakly, so this field keeps the AtomicInteger from being collected.
     */
    private final AtomicInteger inflightAssemblies = new AtomicInteger(0);

    public TokenDmChunkingMetrics(MeterRegistry registry) {
        // A null registry fails here with a NullPointerException instead of at the first record
        // call.
        this.registry = Objects.requireNonNull(registry, "registry is required");
        this.sendTotal = Counter.builder(PREFIX + "send_total")
                .description("Total logical chunked DM send attempts")
                .register(registry);
        this.receiveTotal = Counter.builder(PREFIX + "receive_total")
                .description("Total chunk envelopes processed on receive")
                .register(registry);
        this.assemblyCompletedTotal = Counter.builder(PREFIX + "assembly_completed_total")
                .description("Total completed chunked DM assemblies")
                .register(registry);
        // Fed by both recordSendStarted and recordAssemblyCompleted. A 3-chunk send followed by
        // its 3-chunk reassembly therefore records two samples of 3.
        this.chunkCount = DistributionSummary.builder(PREFIX + "chunk_count")
                .description("Chunk count per logical transfer")
                .publishPercentileHistogram()
                .register(registry);
        // Receives samples from both recordReassemblyDuration and stopTimer. The 0.5, 0.95 and
        // 0.99 percentiles are computed in this process.
        this.reassemblyDuration = Timer.builder(PREFIX + "reassembly_duration_seconds")
                .description("Chunked DM reassembly duration")
                .publishPercentiles(0.5, 0.95, 0.99)
                .register(registry);
        Gauge.builder(PREFIX + "inflight", inflightAssemblies, AtomicInteger::get)
                .description("Current number of incomplete chunked DM assemblies")
                .register(registry);
    }

    public static TokenDmChunkingMetrics noop() {
        return new NoOpTokenDmChunkingMetrics();
    }

    public void recordSendStarted(int chunks) {
        sendTotal.increment();
        chunkCount.record(chunks);
    }

    public void recordSendFailure(String reason) {
        // The registry creates one counter per distinct reason tag and reuses it afterwards.
        // Because reasons are normalised first, "Bad Hash" and "bad hash " share the single series
        // bad_hash.
        registry.counter(PREFIX + "send_failures_total", "reason", sanitizeReason(reason)).increment();
    }

    public void recordReceive() {
        receiveTotal.increment();
    }

    public void recordAssemblyCompleted(int chunks) {
        assemblyCompletedTotal.increment();
        chunkCount.record(chunks);
    }

    public void recordAssemblyFailure(String reason) {
        registry.counter(PREFIX + "assembly_failures_total", "reason", sanitizeReason(reason)).increment();
    }

    public void recordClaimFallback() {
        registry.counter(PREFIX + "claim_fallback_total").increment();
    }

    public void updateInflight(long assemblies) {
        // Negative counts are clamped to 0, so -3 is stored as 0.
        inflightAssemblies.set((int) Math.max(0, assemblies));
    }

    public void recordReassemblyDuration(Instant firstSeenAt) {
        if (firstSeenAt == null) {
            return;
        }
        // Measured from the caller-supplied firstSeenAt to now, so waiting time between chunks
        // counts as well as processing time.
        Duration elapsed = Duration.between(firstSeenAt, Instant.now());
        reassemblyDuration.record(elapsed);
    }

    public io.micrometer.core.instrument.Timer.Sample startTimer() {
        // The sample starts on the registry's clock; passing it to stopTimer records the elapsed
        // time into the reassembly timer.
        return Timer.start(registry);
    }

    public Duration stopTimer(io.micrometer.core.instrument.Timer.Sample sample) {
        if (sample == null) {
            return Duration.ZERO;
        }
        // stop records the elapsed nanoseconds into reassemblyDuration and returns them, and they
        // are converted to a Duration here for the caller.
        long nanos = sample.stop(reassemblyDuration);
        return Duration.ofNanos(nanos);
    }

    private String sanitizeReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "unknown";
        }
        // Uses the default locale for lowercasing and replaces only spaces, so tabs and other
        // characters pass through unchanged. For example, " Timeout Exceeded " becomes
        // "timeout_exceeded".
        return reason.trim().toLowerCase().replace(' ', '_');
    }

    private static final class NoOpTokenDmChunkingMetrics extends TokenDmChunkingMetrics {
        private NoOpTokenDmChunkingMetrics() {
            // A private SimpleMeterRegistry satisfies the parent constructor, so the meters are
            // still registered there, but every recording method below is overridden to do
            // nothing.
            super(new SimpleMeterRegistry());
        }

        @Override
        public void recordSendStarted(int chunks) {
            // no-op
        }

        @Override
        public void recordSendFailure(String reason) {
            // no-op
        }

        @Override
        public void recordReceive() {
            // no-op
        }

        @Override
        public void recordAssemblyCompleted(int chunks) {
            // no-op
        }

        @Override
        public void recordAssemblyFailure(String reason) {
            // no-op
        }

        @Override
        public void recordClaimFallback() {
            // no-op
        }

        @Override
        public void updateInflight(long assemblies) {
            // no-op
        }

        @Override
        public void recordReassemblyDuration(Instant firstSeenAt) {
            // no-op
        }

        @Override
        public io.micrometer.core.instrument.Timer.Sample startTimer() {
            // The parent's stopTimer also accepts null and returns Duration.ZERO, so a null sample
            // is harmless either way.
            return null;
        }

        @Override
        public Duration stopTimer(io.micrometer.core.instrument.Timer.Sample sample) {
            return Duration.ZERO;
        }
    }
}
