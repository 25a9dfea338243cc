package xyz.lanlevio.gateway.portal.rest.cashback;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Business-domain Micrometer instruments for the cashback lifecycle.
 * This component adds the {@code cashback_*} counters and timers.
 *
 * <p>Cardinality hygiene: the pre-registered tag values below are
 * closed domains kept as {@code private static final List<String>}.
 * {@link #registerClosedDomainSeries} registers these series at
 * startup so they are sampled as zero before any event fires.</p>
 *
 * <p>This component is <em>not</em> the place for issuer_pubkey or
 * claim_ref labels — those are high-cardinality.</p>
 */
@Component
public class CashbackObservability {

    // ── Closed-domain value sets ──
    private static final List<String> HOLDING_STORE_ENDPOINTS = List.of("deposit");
    /**
     * One endpoint times four outcomes gives four deposit counters pre-registered at startup. Each
     * added entry adds a series per endpoint.
     */
    private static final List<String> HOLDING_STORE_OUTCOMES  = List.of("ok", "duplicate", "5xx", "timeout");
    private static final List<String> COMPENSATION_OUTCOMES   = List.of("revoked", "manual_attention");
    /**
     * Tag values are case-sensitive, so "claimed" would start a series separate from "Claimed".
     */
    private static final List<String> TERMINAL_STATUSES       = List.of("Claimed", "Expired", "Revoked");

    private final MeterRegistry registry;

    public CashbackObservability(MeterRegistry registry) {
        this.registry = registry;
    }

    /**
     * Runs once after construction and creates 9 counters and 2 timers: the generate "ok" counter
     * and timer, 4 deposit counters and a deposit timer, 2 compensation counters and 3 terminal
     * counters.
     */
    @PostConstruct
    void registerClosedDomainSeries() {
        // Register the generate "ok" series and every holding-store,
        // compensation and terminal-status combination with value 0
        // so they are present from boot.
        generateCounter("ok");
        // Generate outcomes other than "ok" first appear when they are recorded.
        generateTimer("ok");
        for (String ep : HOLDING_STORE_ENDPOINTS) {
            // Only "deposit" is listed, so series for any other endpoint first appear on their
            // first record.
            holdingStoreTimer(ep);
            for (String out : HOLDING_STORE_OUTCOMES) {
                holdingStoreCounter(ep, out);
            }
        }
        COMPENSATION_OUTCOMES.forEach(this::compensationCounter);
        TERMINAL_STATUSES.forEach(this::terminalCounter);
    }

    // ── Record helpers ──

    /**
     * Record one generate completion with its outcome tag and the
     * elapsed time in nanoseconds.
     */
    public void recordGenerate(String outcome, long elapsedNanos) {
        // outcome is used verbatim as a tag value; each distinct string becomes a new series.
        generateCounter(outcome).increment();
        generateTimer(outcome).record(Duration.ofNanos(elapsedNanos));
    }

    /**
     * Record one outbound call to cashback-claim, tagged by
     * {@code endpoint} and {@code outcome}.
     */
    public void recordHoldingStoreCall(String endpoint, String outcome, long elapsedNanos) {
        holdingStoreCounter(endpoint, outcome).increment();
        // The timer is keyed by endpoint only, so ok, duplicate, 5xx and timeout latencies share
        // one histogram.
        holdingStoreTimer(endpoint).record(Duration.ofNanos(elapsedNanos));
    }

    /**
     * Record one transition into a terminal claim status
     * (e.g. Claimed/Expired/Revoked).
     */
    public void recordTerminalTransition(String terminalStatus) {
        terminalCounter(terminalStatus).increment();
    }

    /**
     * Record the outcome of a revoke-then-compensate attempt
     * (e.g. {@code revoked} or {@code manual_attention}).
     */
    public void recordCompensation(String outcome) {
        compensationCounter(outcome).increment();
    }

    // ── Instrument accessors ──
    // MeterRegistry caches Counter/Timer instances by (name + tags),
    // so repeated calls return the same instrument.

    private Counter generateCounter(String outcome) {
        return Counter.builder("cashback_generate_total")
            .tag("outcome", outcome)
            .register(registry);
    }

    private Timer generateTimer(String outcome) {
        // Histogram buckets are published for every distinct outcome, so each new outcome value
        // adds a whole set of bucket series.
        return Timer.builder("cashback_generate_duration_seconds")
            .tag("outcome", outcome)
            .publishPercentileHistogram()
            .register(registry);
    }

    private Counter holdingStoreCounter(String endpoint, String outcome) {
        return Counter.builder("cashback_holding_store_call_total")
            .tag("endpoint", endpoint)
            .tag("outcome", outcome)
            .register(registry);
    }

    private Timer holdingStoreTimer(String endpoint) {
        return Timer.builder("cashback_holding_store_call_duration_seconds")
            .tag("endpoint", endpoint)
            .publishPercentileHistogram()
            .register(registry);
    }

    private Counter terminalCounter(String terminalStatus) {
        return Counter.builder("cashback_status_terminal_total")
            .tag("terminal_status", terminalStatus)
            .register(registry);
    }

    private Counter compensationCounter(String outcome) {
        return Counter.builder("cashback_compensation_total")
            .tag("outcome", outcome)
            .register(registry);
    }
}
