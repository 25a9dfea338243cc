package xyz.lanlevio.gateway.portal.rest.controller;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;

/**
 * Counts how issuances authorise themselves and the reasons a warrant is
 * refused.
 */
public class WarrantObservability {
    /**
     * Every label value callers pass should be listed here; an unlisted value still creates a
     * series, but only once it is first used.
     */
    private static final List<String> OUTCOMES = List.of("merchant", "processor", "delegated", "none", "absent", "refused");
    private static final List<String> REFUSAL_REASONS = List.of("denomination", "ceiling", "signature", "malformed");

    private final MeterRegistry registry;

    public WarrantObservability(MeterRegistry registry) {
        this.registry = registry;
    }

    /**
     * Pre-registers every known label value as a series so the domain is
     * enumerable from the first scrape, zero valued until first seen.
     */
    void registerClosedDomainSeries() {
        // The registry returns the existing meter for the same name and tags, so calling this
        // again does not duplicate series.
        OUTCOMES.forEach(this::outcomeCounter);
        REFUSAL_REASONS.forEach(this::refusalCounter);
    }

    /** Counts one issuance under the given outcome. */
    public void recordIssuance(String outcome) {
        // The outcome is not checked against OUTCOMES, so any string creates its own series.
        outcomeCounter(outcome).increment();
    }

    /** Counts a refused warrant under the given reason. */
    public void recordRefusal(String reason) {
        // A refused warrant is also counted under the "refused" outcome.
        outcomeCounter("refused").increment();
        // One refusal bumps two counters; also calling recordIssuance("refused") for it would
        // count that refusal twice.
        refusalCounter(reason).increment();
    }

    private Counter outcomeCounter(String outcome) {
        return Counter.builder("voucher_issuance_warrant_total")
                .description("Voucher issuances by the authorisation evidence they carried")
                .tag("outcome", outcome)
                .register(registry);
    }

    private Counter refusalCounter(String reason) {
        return Counter.builder("voucher_issuance_warrant_refused_total")
                .description("Warrants refused, by why they did not authorise the sale")
                .tag("reason", reason)
                .register(registry);
    }
}
