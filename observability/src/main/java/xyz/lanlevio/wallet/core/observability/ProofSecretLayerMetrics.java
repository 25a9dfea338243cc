package xyz.lanlevio.wallet.core.observability;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.security.ProofSecretLayerCensus;
import xyz.lanlevio.wallet.core.security.SecretLayer;

/**
 * Exports the {@link ProofSecretLayerCensus} tallies as per-unit, per-state gauges, one pair
 * per {@link SecretLayer}.
 *
 * <p>The caller owns the cadence, calling {@link #refresh()}; gauge reads only return the last
 * census and never run a scan. {@code wallet.proof.secret.layers.scan.ok} goes to {@code 0}
 * when a refresh fails.
 */
public final class ProofSecretLayerMetrics {

    private static final Logger LOG = LoggerFactory.getLogger(ProofSecretLayerMetrics.class);

    /** Unspent-proof count per (unit, state) - the per-layer depth census. */
    static final String PROOFS = "wallet.proof.secret.layers.proofs";
    /** Sum of {@code amount} over unspent proofs per (unit, state); minor units of the unit. */
    static final String VALUE = "wallet.proof.secret.layers.value";
    /** {@code 1} when the last scan succeeded, {@code 0} until the first one / after a failure. */
    static final String SCAN_OK = "wallet.proof.secret.layers.scan.ok";

    private final MeterRegistry registry;
    private final Supplier<ProofSecretLayerCensus> scan;
    /**
     * Set.add returning false marks a unit whose gauges already exist. This keeps every (unit,
     * layer) gauge pair registered exactly once.
     */
    private final Set<String> publishedUnits = ConcurrentHashMap.newKeySet();
    // Single-flight guard: a refresh that overlaps a running one is skipped, never queued.
    private final ReentrantLock refreshing = new ReentrantLock();

    /** Most recent successful census; written only by {@link #refresh()}, read by gauge suppliers. */
    private volatile ProofSecretLayerCensus last;

    /**
     * Volatile because gauge suppliers read it from scrape threads. It is false until the first
     * successful refresh.
     */
    private volatile boolean lastScanOk;

    /**
     * Registers the per-unit, per-state gauges for {@code units} plus the scan-health gauge.
     * Units found by later {@link #refresh() refreshes} are registered as they appear.
     */
    public static ProofSecretLayerMetrics register(MeterRegistry registry,
                                                   Collection<String> units,
                                                   Supplier<ProofSecretLayerCensus> scan) {
        ProofSecretLayerMetrics metrics = new ProofSecretLayerMetrics(registry, scan);
        // Gauges for these units read Tally.NONE until the first successful refresh sets last.
        units.forEach(metrics::publish);
        // strongReference(true) makes the registry hold this instance. With Micrometer's default
        // weak reference, the gauge could report NaN once the caller dropped the returned object.
        Gauge.builder(SCAN_OK, metrics,
                        m -> m.lastScanOk ? 1d : 0d)
                .description("1 when the last proof secret layer scan succeeded, 0 before the "
                        + "first and after a failure")
                .strongReference(true)
                .register(registry);
        return metrics;
    }

    private ProofSecretLayerMetrics(MeterRegistry registry, Supplier<ProofSecretLayerCensus> scan) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.scan = Objects.requireNonNull(scan, "scan");
    }

    /**
     * Runs one scan, publishes its census and logs its deviations, registering gauges for any
     * unit not seen before. A scan failure keeps the previous census in place and clears the
     * healthy signal rather than propagating.
     */
    public void refresh() {
        // tryLock does not wait. A second caller returns at once instead of running a second scan
        // in parallel.
        if (!refreshing.tryLock()) {
            return;  // previous scan still in flight: skip, never queue
        }
        try {
            ProofSecretLayerCensus census = scan.get();
            // Gauges for newly seen units are registered before the census is swapped in. Their
            // first read then already finds them in the new census.
            census.units().forEach(this::publish);
            last = census;
            lastScanOk = true;
            // Each deviation reported by the census is logged as an alert.
            census.describeDeviations().forEach(deviation ->
                    LOG.error("[alert] proof_secret_layer_deviation {}", deviation));
        } catch (RuntimeException scanFailed) {
            // last is left as it was, so gauges keep showing the previous good census, or NONE if
            // none ever succeeded. Only RuntimeException is handled; an Error propagates after the
            // lock is released.
            lastScanOk = false;
            LOG.warn("proof_secret_layer_scan_failed cause={} impact=gauges_show_the_last_good_census",
                    scanFailed.toString());
        } finally {
            // Reached only after tryLock succeeded, so unlock always matches a held lock.
            refreshing.unlock();
        }
    }

    private void publish(String unit) {
        if (!publishedUnits.add(unit)) {
            return;
        }
        for (SecretLayer layer : SecretLayer.values()) {
            // Each layer gets one PROOFS and one VALUE gauge tagged with that layer's label and
            // the unit. A unit therefore adds two gauges per SecretLayer value.
            Tags tags = Tags.of("state", layer.label(), "unit", unit);
            // Held strongly for the same reason as the scan-health gauge. The lambda captures unit
            // and layer, so each gauge always reads its own cell of the latest census.
            Gauge.builder(PROOFS, this, m -> m.tally(unit, layer).proofs())
                    .description("Unspent proofs whose stored secret is in this encryption state")
                    .tags(tags)
                    .strongReference(true)
                    .register(registry);
            Gauge.builder(VALUE, this, m -> m.tally(unit, layer).value())
                    .description("Value, in minor units, of unspent proofs in this encryption state")
                    .tags(tags)
                    .strongReference(true)
                    .register(registry);
        }
    }

    private ProofSecretLayerCensus.Tally tally(String unit, SecretLayer layer) {
        // The volatile field is read once, so the null check and the lookup use the same census
        // even if refresh replaces it in between.
        ProofSecretLayerCensus census = last;
        return census == null ? ProofSecretLayerCensus.Tally.NONE : census.tally(unit, layer);
    }
}
