/*
 * Registers Micrometer counters once, in the constructor, and increments them from outcomes that
 * callers report. Replication runs arrive either as per-run totals through recordReplication or as
 * a single thrown run through recordReplicationFailed, and both paths bump runs_total. Restores
 * share one meter name, float_replication_restore_total, split by a source tag, alongside totals
 * for the proofs and sats they imported. Every meter is registered against the injected registry,
 * so that registry must be set before any counter is built.
 */
package xyz.lanlevio.gateway.customer.wallet;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Objects;

/**
 * Micrometer counters for float replication and restore, so their health is visible without
 * grepping logs.
 */
public class FloatReplicationMetrics {

    /**
     * Every meter name starts with this prefix, so "runs_total" registers as
     * "float_replication_runs_total".
     */
    private static final String PREFIX = "float_replication_";

    private final MeterRegistry registry;

    private final Counter runsTotal;
    private final Counter runsFailed;
    private final Counter runsIncomplete;
    private final Counter proofsPublished;
    private final Counter satsPublished;
    private final Counter eventsPublished;
    private final Counter batchesFailed;
    private final Counter proofsOversized;
    private final Counter vouchersIncluded;

    /**
     * Four series of the one restore_total meter, differing only in the value of their source tag.
     */
    private final Counter restoreRelayReplica;
    private final Counter restoreLocalCacheOnly;
    private final Counter restoreLocalIntact;
    private final Counter restoreUnavailable;
    private final Counter restoreProofsImported;
    private final Counter restoreSatsImported;

    public FloatReplicationMetrics(MeterRegistry registry) {
        // Assigned first because every counter built below registers against it, and
        // requireNonNull fails with "registry is required" rather than failing later inside a
        // builder.
        this.registry = Objects.requireNonNull(registry, "registry is required");

        this.runsTotal = counter("runs_total", "Float replication runs attempted");
        this.runsFailed = counter("runs_failed_total",
                "Replication runs that threw before publishing anything; the float is wholly unreplicated");
        this.runsIncomplete = counter("runs_incomplete_total",
                "Replication runs that did not get the whole float onto a relay");
        this.proofsPublished = counter("proofs_published_total", "Proofs published to the relay replica");
        this.satsPublished = counter("sats_published_total", "Value published to the relay replica, in sats");
        this.eventsPublished = counter("events_published_total", "NIP-60 proof events published");
        this.batchesFailed = counter("batches_failed_total",
                "Batches that no relay accepted; the float is unaffected but the replica is partial");
        this.proofsOversized = counter("proofs_oversized_total",
                "Proofs too large to fit one event; these exist ONLY in the local wallet database");
        this.vouchersIncluded = counter("vouchers_included_total",
                "Voucher proofs in the replica; they are bearer value and are replicated like any other proof");

        this.restoreRelayReplica = restoreCounter("relay_replica");
        this.restoreLocalCacheOnly = restoreCounter("local_cache_only");
        this.restoreLocalIntact = restoreCounter("local_wallet_intact");
        this.restoreUnavailable = restoreCounter("unavailable");
        this.restoreProofsImported = counter("restore_proofs_imported_total",
                "Proofs imported back into the wallet by a restore");
        this.restoreSatsImported = counter("restore_sats_imported_total",
                "Value imported back into the wallet by a restore, in sats");
    }

    private Counter counter(String name, String description) {
        return Counter.builder(PREFIX + name).description(description).register(registry);
    }

    /**
     * Each source gets the same name and description, and Micrometer keeps them apart by the tag,
     * so restore_total can be summed across sources or split by source.
     */
    private Counter restoreCounter(String source) {
        return Counter.builder(PREFIX + "restore_total")
                .description("Float restores, by where the answer came from")
                .tag("source", source)
                .register(registry);
    }

    /** Record one replication run, complete or not, from the service's own accounting. */
    public void recordReplication(int proofsPublished, long satsPublished, int eventsPublished,
                                  int eventsFailed, int proofsOversized, int vouchersIncluded,
                                  boolean complete) {
        // An incomplete run is still counted here, so complete runs equal runs_total minus
        // runs_incomplete_total minus runs_failed_total.
        runsTotal.increment();
        if (!complete) {
            runsIncomplete.increment();
        }
        // The guards pass only positive counts to increment. A run with proofsOversized = 0, for
        // example, leaves proofs_oversized_total unchanged.
        if (proofsPublished > 0) {
            this.proofsPublished.increment(proofsPublished);
        }
        if (satsPublished > 0) {
            this.satsPublished.increment(satsPublished);
        }
        if (eventsPublished > 0) {
            this.eventsPublished.increment(eventsPublished);
        }
        if (eventsFailed > 0) {
            this.batchesFailed.increment(eventsFailed);
        }
        if (proofsOversized > 0) {
            this.proofsOversized.increment(proofsOversized);
        }
        if (vouchersIncluded > 0) {
            this.vouchersIncluded.increment(vouchersIncluded);
        }
    }

    /** A replication run that threw outright — the float is wholly unreplicated. */
    public void recordReplicationFailed() {
        // A run that threw counts toward runs_total and runs_failed_total but not
        // runs_incomplete_total, so the two failure counters never count the same run.
        runsTotal.increment();
        runsFailed.increment();
    }

    /** Record a restore that found a replica. */
    public void recordRestoreFromReplica(FloatRestoreService.Source source, int proofsImported,
                                         long satsImported) {
        // Only LOCAL_CACHE_ONLY is split out, and every other value passed here counts as
        // relay_replica. Local-intact and unavailable outcomes have their own methods below.
        if (source == FloatRestoreService.Source.LOCAL_CACHE_ONLY) {
            restoreLocalCacheOnly.increment();
        } else {
            restoreRelayReplica.increment();
        }
        if (proofsImported > 0) {
            restoreProofsImported.increment(proofsImported);
        }
        if (satsImported > 0) {
            restoreSatsImported.increment(satsImported);
        }
    }

    /** Record a restore that fell back to a local wallet which turned out to be intact. */
    public void recordRestoreLocalWalletIntact() {
        // Called when relays gave nothing but the local wallet still held proofs, so no proofs or
        // sats are added to the import totals.
        restoreLocalIntact.increment();
    }

    /** Record a restore with nothing anywhere — relays unreadable and no local float. */
    public void recordRestoreUnavailable() {
        restoreUnavailable.increment();
    }
}
