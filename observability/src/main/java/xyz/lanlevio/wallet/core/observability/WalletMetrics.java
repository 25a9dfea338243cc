package xyz.lanlevio.wallet.core.observability;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.undertow.Undertow;
import io.undertow.util.Headers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.observability.spi.MetricsExtension;

/**
 * Centralized Micrometer metrics for the Cashu Wallet.
 *
 * <p>This class provides a thread-safe singleton for recording wallet metrics with
 * Prometheus integration. Metrics are exposed via an HTTP endpoint on a configurable port
 * (default: 9090) and scraped by Prometheus servers.</p>
 *
 * <h2>Metrics Categories:</h2>
 * <ul>
 *   <li><strong>Payment Metrics:</strong> Track payment attempts, successes, failures, and duration</li>
 *   <li><strong>Proof Metrics:</strong> Monitor proof lifecycle (import, spend, pending)</li>
 *   <li><strong>Balance Metrics:</strong> Track wallet balance in satoshis</li>
 *   <li><strong>Relay Metrics:</strong> Monitor Nostr relay connections and publish operations</li>
 *   <li><strong>JVM Metrics:</strong> Automatically collected memory, GC, threads, and CPU stats</li>
 * </ul>
 *
 * <h2>Configuration:</h2>
 * <ul>
 *   <li>{@code WALLET_METRICS_ENABLED}: Enable/disable metrics (default: {@code false})</li>
 *   <li>{@code WALLET_METRICS_PORT}: HTTP server port (default: {@code 9090})</li>
 * </ul>
 *
 * <h2>Usage Example:</h2>
 * <pre>{@code
 * // Initialize metrics at application startup
 * WalletMetrics metrics = WalletMetrics.initialize();
 *
 * try {
 *     // Record payment attempt
 *     metrics.recordPaymentAttempt(mintUrl);
 *
 *     // Time a payment operation
 *     Timer.Sample sample = Timer.start(metrics.getRegistry());
 *     boolean success = payment.execute();
 *     sample.stop(metrics.getPaymentTimer());
 *
 *     if (success) {
 *         metrics.recordPaymentSuccess(mintUrl);
 *     } else {
 *         metrics.recordPaymentFailure(mintUrl, "timeout");
 *     }
 *
 *     // Update balance
 *     metrics.updateBalance(wallet.getBalanceSats());
 *
 * } finally {
 *     // Shutdown cleanly
 *     metrics.close();
 * }
 *
 * // Scrape metrics endpoint
 * // curl http://localhost:9090/metrics
 * }</pre>
 *
 * @see MeterRegistry
 * @see PrometheusMeterRegistry
 */
public class WalletMetrics implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(WalletMetrics.class);

    private static final int DEFAULT_METRICS_PORT = 9090;
    private static final String METRICS_PATH = "/metrics";

    private final PrometheusMeterRegistry registry;
    private final Undertow httpServer;

    private final boolean enabled;

    private final Counter paymentTotal;
    private final Counter paymentSuccess;
    private final Counter paymentFailure;

    private final Counter proofImported;
    private final Counter proofSpent;

    private final Counter relayPublishTotal;
    private final Counter relayPublishSuccess;
    private final Counter relayPublishFailure;

    private final Counter cashuSnapshotPublishSuccess;
    private final Counter cashuSnapshotPublishFailure;
    private final Counter cashuSnapshotReceived;
    private final Counter cashuHistoryPublishSuccess;
    private final Counter cashuHistoryPublishFailure;
    private final Counter cashuHistoryReceived;

    private final Timer paymentTimer;
    private final Timer proofImportTimer;
    private final Timer relayPublishTimer;

    private static final ReentrantLock INSTANCE_LOCK = new ReentrantLock();
    /**
     * Guarded by INSTANCE_LOCK. Every read and write happens under the lock, so concurrent
     * initialize calls build at most one instance and bind the port at most once.
     */
    private static WalletMetrics INSTANCE;

    /**
     * Gauges read these holders on each scrape. Micrometer keeps only a weak reference to a
     * gauge's state object, so these must stay strong fields of the instance. A local AtomicLong
     * could be garbage-collected, and its gauge would then report NaN.
     */
    private final AtomicLong pendingProofs = new AtomicLong(0);
    private final AtomicLong currentBalance = new AtomicLong(0);
    private final AtomicLong connectedRelays = new AtomicLong(0);

    /**
     * Registers every wallet meter, each tagged application=cashu-wallet. This runs for live and
     * no-op instances alike, so the recording methods need no null or enabled checks.
     */
    private WalletMetrics(PrometheusMeterRegistry registry, Undertow httpServer, boolean enabled) {
        this.registry = registry;
        this.httpServer = httpServer;
        this.enabled = enabled;

        this.paymentTotal = Counter.builder("wallet.payment.total")
                .description("Total payment attempts")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.paymentSuccess = Counter.builder("wallet.payment.success")
                .description("Successful payments")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.paymentFailure = Counter.builder("wallet.payment.failure")
                .description("Failed payments")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.proofImported = Counter.builder("wallet.proof.imported")
                .description("Proofs imported")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.proofSpent = Counter.builder("wallet.proof.spent")
                .description("Proofs spent")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.relayPublishTotal = Counter.builder("nostr.relay.publish.total")
                .description("Total relay publish attempts")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.relayPublishSuccess = Counter.builder("nostr.relay.publish.success")
                .description("Successful relay publishes")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.relayPublishFailure = Counter.builder("nostr.relay.publish.failure")
                .description("Failed relay publishes")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuSnapshotPublishSuccess = Counter.builder("nostr.cashu.snapshot.publish.success")
                .description("Published NIP-60 snapshots successfully")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuSnapshotPublishFailure = Counter.builder("nostr.cashu.snapshot.publish.failure")
                .description("Failed NIP-60 snapshot publishes")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuSnapshotReceived = Counter.builder("nostr.cashu.snapshot.received")
                .description("Received NIP-60 snapshots")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuHistoryPublishSuccess = Counter.builder("nostr.cashu.history.publish.success")
                .description("Published NIP-61 history successfully")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuHistoryPublishFailure = Counter.builder("nostr.cashu.history.publish.failure")
                .description("Failed NIP-61 history publishes")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.cashuHistoryReceived = Counter.builder("nostr.cashu.history.received")
                .description("Received NIP-61 history")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.paymentTimer = Timer.builder("wallet.payment.duration")
                .description("Payment duration in milliseconds")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.proofImportTimer = Timer.builder("wallet.proof.import.duration")
                .description("Proof import duration in milliseconds")
                .tag("application", "cashu-wallet")
                .register(registry);

        this.relayPublishTimer = Timer.builder("nostr.relay.publish.duration")
                .description("Relay publish duration in milliseconds")
                .tag("application", "cashu-wallet")
                .register(registry);

        Gauge.builder("wallet.proof.pending", pendingProofs, AtomicLong::get)
                .description("Number of pending proofs")
                .tag("application", "cashu-wallet")
                .register(registry);

        Gauge.builder("wallet.balance.sats", currentBalance, AtomicLong::get)
                .description("Current wallet balance in satoshis")
                .tag("application", "cashu-wallet")
                .register(registry);

        Gauge.builder("nostr.relay.connected", connectedRelays, AtomicLong::get)
                .description("Number of connected Nostr relays")
                .tag("application", "cashu-wallet")
                .register(registry);
    }

    /**
     * Initialize metrics with default configuration.
     * Creates PrometheusMeterRegistry and starts HTTP server on the configured port
     * (default 9090) if enabled.
     *
     * @return Initialized WalletMetrics instance
     */
    public static WalletMetrics initialize() {
        INSTANCE_LOCK.lock();
        try {
            // A later call returns the first instance unchanged, even if the enabling properties
            // have changed since. If create throws, for example on a non-numeric port, INSTANCE
            // stays null and the next call tries again.
            if (INSTANCE == null) {
                INSTANCE = create();
            }
            return INSTANCE;
        } finally {
            INSTANCE_LOCK.unlock();
        }
    }

    /**
     * Reset singleton - for tests only.
     */
    static void resetForTests() {
        INSTANCE_LOCK.lock();
        try {
            if (INSTANCE != null) {
                // Close failures are swallowed so the singleton is always cleared and the next
                // test starts fresh.
                try {
                    INSTANCE.close();
                } catch (Exception ignored) {
                }
                INSTANCE = null;
            }
        } finally {
            INSTANCE_LOCK.unlock();
        }
    }

    /**
     * Get existing WalletMetrics instance.
     * Returns a no-op instance if not initialized.
     *
     * @return WalletMetrics instance
     */
    public static WalletMetrics getInstance() {
        INSTANCE_LOCK.lock();
        try {
            // The no-op instance is built fresh, with its own registry, on every call and is never
            // stored. Values recorded on it are lost and are not carried into a later initialize.
            if (INSTANCE == null) {
                log.warn("WalletMetrics not initialized, returning no-op instance");
                return createNoOp();
            }
            return INSTANCE;
        } finally {
            INSTANCE_LOCK.unlock();
        }
    }

    /**
     * Load and register metrics from all MetricsExtension implementations.
     *
     * <p>Extensions are loaded in deterministic order based on their priority.
     * Lower priority values are loaded first. Failures in individual extensions
     * are logged but do not prevent other extensions from loading.</p>
     *
     * <p>This method should be called before starting the HTTP server to ensure
     * all metrics are registered before the first scrape.</p>
     *
     * @param registry The MeterRegistry to pass to extensions
     */
    private static void loadMetricsExtensions(MeterRegistry registry) {
        // Providers are looked up through the thread context class loader. A malformed provider
        // entry raises ServiceConfigurationError during iteration; that is an Error, so it is not
        // caught below and aborts create.
        ServiceLoader<MetricsExtension> loader = ServiceLoader.load(MetricsExtension.class);
        List<MetricsExtension> extensions = new ArrayList<>();

        // Load all extensions
        for (MetricsExtension extension : loader) {
            extensions.add(extension);
            log.debug("metrics_extension_discovered name={} priority={}",
                extension.getName(), extension.getPriority());
        }

        // With no providers there is nothing to sort or register. Otherwise List.sort is stable,
        // so equal priorities keep discovery order: priorities 10, 0, 10 register as 0, then both
        // 10s in the order found.
        if (extensions.isEmpty()) {
            log.debug("No MetricsExtension implementations found via ServiceLoader");
            return;
        }

        // Sort by priority for deterministic registration
        extensions.sort(Comparator.comparingInt(MetricsExtension::getPriority));

        // Register each extension with error isolation
        for (MetricsExtension extension : extensions) {
            try {
                log.info("metrics_extension_initializing name={} priority={}",
                    extension.getName(), extension.getPriority());

                // Only Exceptions are isolated here; an Error thrown by an extension propagates
                // out of create. Meters an extension registered before it threw stay in the
                // registry.
                extension.registerMetrics(registry);

                log.info("metrics_extension_initialized name={} priority={}",
                    extension.getName(), extension.getPriority());
            } catch (Exception e) {
                log.error("metrics_extension_failed name={} error={}",
                    extension.getName(), e.getMessage(), e);
                // Continue with next extension
            }
        }
    }

    /**
     * Create and initialize WalletMetrics with Prometheus registry and HTTP endpoint.
     *
     * <p>Also loads and registers any {@link MetricsExtension} implementations
     * discovered via ServiceLoader. Extensions are initialized before the HTTP
     * server starts to ensure metrics are available on first scrape.</p>
     *
     * @return Configured WalletMetrics instance
     */
    private static WalletMetrics create() {
        // A system property overrides the environment variable of the same name.
        // Boolean.parseBoolean accepts only "true" in any letter case, so values such as "1" or
        // "yes" leave metrics off.
        boolean enabled = Boolean.parseBoolean(
                System.getProperty("WALLET_METRICS_ENABLED",
                        System.getenv().getOrDefault("WALLET_METRICS_ENABLED", "false")));

        if (!enabled) {
            log.info("Metrics disabled (WALLET_METRICS_ENABLED=false)");
            return createNoOp();
        }

        // A non-numeric port throws NumberFormatException out of initialize before any meter or
        // server exists. Range and availability are checked only when the listener binds in
        // start().
        int port = Integer.parseInt(
                System.getProperty("WALLET_METRICS_PORT",
                        System.getenv().getOrDefault("WALLET_METRICS_PORT", String.valueOf(DEFAULT_METRICS_PORT))));

        log.info("Initializing Micrometer metrics with Prometheus registry on port {}", port);

        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

        // JVM binders are attached only on the enabled path, before the server starts, so the
        // first scrape already includes them.
        new ClassLoaderMetrics().bindTo(registry);
        new JvmMemoryMetrics().bindTo(registry);
        new JvmGcMetrics().bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);

        // Load and register extension metrics before starting HTTP server
        loadMetricsExtensions(registry);

        // Stays null if build or start throws, for example when the port is taken. The instance is
        // still returned as enabled and keeps recording, so scrape() works in-process, but nothing
        // is served over HTTP.
        Undertow httpServer = null;
        try {
            httpServer = Undertow.builder()
                    .addHttpListener(port, "0.0.0.0")
                    .setHandler(exchange -> {
                        // Path is checked before method, so any method on an unknown path gets
                        // 404. Only an exact "/metrics" match continues; a trailing slash fails,
                        // while a query string is not part of the request path.
                        if (!METRICS_PATH.equals(exchange.getRequestPath())) {
                            exchange.setStatusCode(404);
                            exchange.getResponseSender().send("Not Found", StandardCharsets.UTF_8);
                            return;
                        }
                        // Every method other than GET, HEAD included, gets 405 with an Allow
                        // header naming GET.
                        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod().toString())) {
                            exchange.setStatusCode(405);
                            exchange.getResponseHeaders().put(Headers.ALLOW, "GET");
                            exchange.getResponseSender().send("Method Not Allowed", StandardCharsets.UTF_8);
                            return;
                        }
                        // Each request renders the whole registry: wallet, JVM and extension
                        // meters.
                        String response = registry.scrape();
                        // This is the content type Prometheus servers expect for the text
                        // exposition format returned by scrape().
                        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain; version=0.0.4; charset=utf-8");
                        exchange.getResponseSender().send(response, StandardCharsets.UTF_8);
                    })
                    .build();

            httpServer.start();

            log.info("Prometheus metrics endpoint started at http://localhost:{}{}", port, METRICS_PATH);
        } catch (RuntimeException e) {
            log.error("Failed to start metrics HTTP server on port {}", port, e);
        }

        return new WalletMetrics(registry, httpServer, true);
    }

    /**
     * Create no-op instance for disabled metrics.
     *
     * @return No-op WalletMetrics instance
     */
    private static WalletMetrics createNoOp() {
        // A real registry rather than a stub, so registration and recording behave identically. It
        // is simply never served over HTTP and has no JVM binders.
        PrometheusMeterRegistry noopRegistry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        return new WalletMetrics(noopRegistry, null, false);
    }

    /**
     * Get the PrometheusMeterRegistry for direct access to metrics.
     *
     * @return MeterRegistry instance
     */
    public MeterRegistry getRegistry() {
        return registry;
    }

    /**
     * Check if metrics are enabled.
     *
     * @return true if metrics are enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the current scrape output as a String.
     *
     * @return Prometheus text format
     */
    public String scrape() {
        return registry.scrape();
    }

    /**
     * Record payment attempt.
     *
     * @param mintUrl Mint URL
     */
    public void recordPaymentAttempt(String mintUrl) {
        // The counter has no per-mint tag, so attempts for every mint add to one series.
        paymentTotal.increment();
    }

    /**
     * Record payment success.
     *
     * @param mintUrl Mint URL
     */
    public void recordPaymentSuccess(String mintUrl) {
        paymentSuccess.increment();
    }

    /**
     * Record payment failure.
     *
     * @param mintUrl    Mint URL
     * @param reason     Failure reason
     */
    public void recordPaymentFailure(String mintUrl, String reason) {
        // One series whatever the reason; failures are not broken down by reason or mint.
        paymentFailure.increment();
    }

    /**
     * Get payment duration timer.
     *
     * @return Payment timer
     */
    public Timer getPaymentTimer() {
        return paymentTimer;
    }

    /**
     * Record proof imported.
     *
     * @param count Number of proofs imported
     */
    public void recordProofImported(int count) {
        // Adds the whole count in one step: importing 5 proofs raises the counter by 5, not by 1.
        proofImported.increment(count);
    }

    /**
     * Record proof spent.
     *
     * @param count Number of proofs spent
     */
    public void recordProofSpent(int count) {
        proofSpent.increment(count);
    }

    /**
     * Update pending proofs count.
     *
     * @param count Number of pending proofs
     */
    public void updatePendingProofs(long count) {
        // Gauge semantics: the value is replaced, not added, so callers pass the full current
        // total.
        pendingProofs.set(count);
    }

    /**
     * Get proof import duration timer.
     *
     * @return Proof import timer
     */
    public Timer getProofImportTimer() {
        return proofImportTimer;
    }

    /**
     * Update current balance.
     *
     * @param sats Balance in satoshis
     */
    public void updateBalance(long sats) {
        // Replaces the reported balance. The gauge shows the last value set, and 0 until the first
        // call.
        currentBalance.set(sats);
    }

    /**
     * Record relay publish attempt.
     *
     * @param relayUrl Relay URL
     */
    public void recordRelayPublishAttempt(String relayUrl) {
        // The counter has no per-relay tag, so every relay adds to one series.
        relayPublishTotal.increment();
    }

    /**
     * Record relay publish success.
     *
     * @param relayUrl Relay URL
     */
    public void recordRelayPublishSuccess(String relayUrl) {
        relayPublishSuccess.increment();
    }

    /**
     * Record relay publish failure.
     *
     * @param relayUrl  Relay URL
     * @param reason    Failure reason
     */
    public void recordRelayPublishFailure(String relayUrl, String reason) {
        relayPublishFailure.increment();
    }

    /**
     * Update connected relays count.
     *
     * @param count Number of connected relays
     */
    public void updateConnectedRelays(long count) {
        // Replaced, not incremented, so callers pass the current total of connected relays.
        connectedRelays.set(count);
    }

    /**
     * Get relay publish duration timer.
     *
     * @return Relay publish timer
     */
    public Timer getRelayPublishTimer() {
        return relayPublishTimer;
    }

    /**
     * Record NIP-60 snapshot published successfully.
     */
    public void recordSnapshotPublishSuccess() {
        cashuSnapshotPublishSuccess.increment();
    }

    /**
     * Record NIP-60 snapshot publish failure.
     */
    public void recordSnapshotPublishFailure() {
        cashuSnapshotPublishFailure.increment();
    }

    /**
     * Record NIP-60 snapshot received.
     */
    public void recordSnapshotReceived() {
        cashuSnapshotReceived.increment();
    }

    /**
     * Record NIP-61 history published successfully.
     */
    public void recordHistoryPublishSuccess() {
        cashuHistoryPublishSuccess.increment();
    }

    /**
     * Record NIP-61 history publish failure.
     */
    public void recordHistoryPublishFailure() {
        cashuHistoryPublishFailure.increment();
    }

    /**
     * Record NIP-61 history received.
     */
    public void recordHistoryReceived() {
        cashuHistoryReceived.increment();
    }

    /**
     * Close the HTTP server and registry.
     */
    @Override
    public void close() {
        // httpServer is null for no-op instances and when startup failed. Closing does not clear
        // INSTANCE, so initialize and getInstance keep returning this closed instance until
        // resetForTests.
        if (httpServer != null) {
            log.info("Shutting down metrics HTTP server");
            httpServer.stop();
        }
        if (registry != null) {
            registry.close();
        }
    }

}
