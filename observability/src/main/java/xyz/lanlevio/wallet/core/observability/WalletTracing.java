package xyz.lanlevio.wallet.core.observability;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.semconv.resource.attributes.ResourceAttributes;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized OpenTelemetry tracing for Cashu Wallet operations.
 * <p>
 * This class provides a thread-safe singleton for initializing and managing distributed
 * tracing using OpenTelemetry SDK. Spans are exported via OTLP gRPC
 * and follow W3C Trace Context propagation standards.
 * </p>
 *
 * <h2>Features</h2>
 * <ul>
 *   <li>Thread-safe singleton initialization</li>
 *   <li>OTLP gRPC span exporter</li>
 *   <li>W3C Trace Context propagation</li>
 *   <li>Configurable sampling strategies</li>
 *   <li>Resource attributes (service name, version)</li>
 *   <li>Auto-configuration from system properties and environment variables</li>
 * </ul>
 *
 * <h2>Configuration (Environment Variables)</h2>
 * <ul>
 *   <li>{@code OTEL_SERVICE_NAME} - Service name (default: "cashu-wallet")</li>
 *   <li>{@code OTEL_SERVICE_VERSION} - Service version (default: "0.3.0-M3")</li>
 *   <li>{@code OTEL_EXPORTER_OTLP_ENDPOINT} - OTLP endpoint (default: "http://localhost:4317")</li>
 *   <li>{@code OTEL_TRACES_SAMPLER} - Sampler type (default: "parentbased_always_on")</li>
 *   <li>{@code OTEL_TRACES_SAMPLER_ARG} - Sampler argument (e.g., "0.1" for 10% sampling in ratio samplers)</li>
 *   <li>{@code WALLET_TRACING_ENABLED} - Global enable/disable switch (default: "false")</li>
 * </ul>
 *
 * <h2>Sampler Options</h2>
 * <ul>
 *   <li>{@code "always_on"} - Sample all traces (100%)</li>
 *   <li>{@code "always_off"} - Don't sample any traces (0%)</li>
 *   <li>{@code "traceidratio"} - Sample based on trace ID ratio (requires sampler arg)</li>
 *   <li>{@code "parentbased_traceidratio"} - Respect parent span decision, ratio sampling for root</li>
 *   <li>Any other value - Respect parent span decision, always sample for root (default)</li>
 * </ul>
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * // Initialize tracing at application startup
 * WalletTracing tracing = WalletTracing.initialize();
 *
 * try {
 *     // Use tracer for manual instrumentation
 *     Tracer tracer = tracing.getTracer();
 *     Span span = tracer.spanBuilder("payment.send")
 *         .setAttribute("payment.amount", 1000)
 *         .setAttribute("payment.mint", mintUrl)
 *         .startSpan();
 *
 *     try (Scope scope = span.makeCurrent()) {
 *         // Execute payment
 *         String id = paymentRequest.pay();
 *         span.setAttribute("payment.id", id);
 *         return id;
 *     } catch (Exception e) {
 *         span.recordException(e);
 *         span.setStatus(StatusCode.ERROR, e.getMessage());
 *         throw e;
 *     } finally {
 *         span.end();
 *     }
 * } finally {
 *     // Shutdown cleanly
 *     tracing.close();
 * }
 * }</pre>
 *
 * <h2>Environment Variables Example</h2>
 * <pre>
 * # Enable tracing and configure OTLP exporter
 * export WALLET_TRACING_ENABLED=true
 * export OTEL_SERVICE_NAME=cashu-wallet
 * export OTEL_EXPORTER_OTLP_ENDPOINT=http://jaeger:4317
 * export OTEL_TRACES_SAMPLER=traceidratio
 * export OTEL_TRACES_SAMPLER_ARG=0.1
 * </pre>
 *
 * @see GlobalOpenTelemetry
 * @see WalletMetrics
 */
public class WalletTracing implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(WalletTracing.class);

    private static final String DEFAULT_SERVICE_NAME = "cashu-wallet";
    private static final String DEFAULT_SERVICE_VERSION = "0.3.0-M3";
    private static final String DEFAULT_OTLP_ENDPOINT = "http://localhost:4317";

    private static final ReentrantLock INSTANCE_LOCK = new ReentrantLock();
    private static WalletTracing INSTANCE;

    private final OpenTelemetry openTelemetry;
    private final SdkTracerProvider sdkTracerProvider;
    private final Tracer tracer;
    private final boolean enabled;

    private WalletTracing(OpenTelemetry openTelemetry, SdkTracerProvider sdkTracerProvider, Tracer tracer, boolean enabled) {
        this.openTelemetry = openTelemetry;
        this.sdkTracerProvider = sdkTracerProvider;
        this.tracer = tracer;
        this.enabled = enabled;
    }

    /**
     * Initialize tracing with auto-configuration from environment variables and system properties.
     * <p>
     * Creates and configures OpenTelemetry SDK with:
     * - Resource attributes (service name, version, environment)
     * - OTLP gRPC exporter
     * - Batch span processor for efficient export
     * - Configured sampling strategy
     * - W3C Trace Context propagator
     * </p>
     * <p>
     * If {@code WALLET_TRACING_ENABLED} is false, returns a no-op tracer.
     * </p>
     *
     * @return Initialized WalletTracing instance
     */
    public static WalletTracing initialize() {
        INSTANCE_LOCK.lock();
        try {
            if (INSTANCE == null) {
                // create() registers the SDK globally, so this guard also stops
                // buildAndRegisterGlobal from running twice; a second global registration throws
                // IllegalStateException.
                INSTANCE = create();
            }
            return INSTANCE;
        } finally {
            INSTANCE_LOCK.unlock();
        }
    }

    /**
     * Get existing WalletTracing instance.
     * Returns no-op instance if not initialized.
     *
     * @return WalletTracing instance
     */
    public static WalletTracing getInstance() {
        INSTANCE_LOCK.lock();
        try {
            if (INSTANCE == null) {
                log.warn("WalletTracing not initialized, returning no-op instance");
                // Built fresh on each call and never stored, so a later initialize is not affected
                // by it.
                return createNoOp();
            }
            return INSTANCE;
        } finally {
            INSTANCE_LOCK.unlock();
        }
    }

    /**
     * Create and initialize WalletTracing with OpenTelemetry SDK.
     *
     * @return Configured WalletTracing instance
     */
    private static WalletTracing create() {
        // A system property overrides the environment variable of the same name. Only "true" in
        // any letter case enables tracing.
        boolean enabled = Boolean.parseBoolean(
                System.getProperty("WALLET_TRACING_ENABLED",
                        System.getenv().getOrDefault("WALLET_TRACING_ENABLED", "false")));

        if (!enabled) {
            log.info("Tracing disabled (WALLET_TRACING_ENABLED=false)");
            return createNoOp();
        }

        // Each setting reads the system property first, then the environment variable, then the
        // built-in default.
        String serviceName = System.getProperty("OTEL_SERVICE_NAME",
                System.getenv().getOrDefault("OTEL_SERVICE_NAME", DEFAULT_SERVICE_NAME));

        String serviceVersion = System.getProperty("OTEL_SERVICE_VERSION",
                System.getenv().getOrDefault("OTEL_SERVICE_VERSION", DEFAULT_SERVICE_VERSION));

        // Must be an OTLP gRPC address. The exporter allows 10 s per export, within the batch
        // processor's 30 s exporter timeout.
        String otlpEndpoint = System.getProperty("OTEL_EXPORTER_OTLP_ENDPOINT",
                System.getenv().getOrDefault("OTEL_EXPORTER_OTLP_ENDPOINT", DEFAULT_OTLP_ENDPOINT));

        // In the resource built next, the merged attributes win over the SDK defaults on conflict,
        // so service.name replaces the default name. OTEL_DEPLOYMENT_ENVIRONMENT is read only from
        // the environment, never from system properties. Once 2048 spans are queued, further spans
        // are dropped until a 5 s cycle or a full 512-span batch drains the queue.
        log.info("Initializing OpenTelemetry tracing: service={}, version={}, endpoint={}",
                serviceName, serviceVersion, otlpEndpoint);

        // Create resource with service name and version
        Resource resource = Resource.getDefault()
                .merge(Resource.create(Attributes.builder()
                        .put(ResourceAttributes.SERVICE_NAME, serviceName)
                        .put(ResourceAttributes.SERVICE_VERSION, serviceVersion)
                        .put(ResourceAttributes.DEPLOYMENT_ENVIRONMENT,
                                System.getenv().getOrDefault("OTEL_DEPLOYMENT_ENVIRONMENT", "development"))
                        .build()));

        // Configure OTLP span exporter
        OtlpGrpcSpanExporter spanExporter = OtlpGrpcSpanExporter.builder()
                .setEndpoint(otlpEndpoint)
                .setTimeout(Duration.ofSeconds(10))
                .setCompression("gzip")
                .build();

        // Configure batch span processor for efficient export
        BatchSpanProcessor batchSpanProcessor = BatchSpanProcessor.builder(spanExporter)
                .setScheduleDelay(Duration.ofSeconds(5))   // Export every 5 seconds
                .setMaxQueueSize(2048)                      // Max 2048 spans in queue
                .setMaxExportBatchSize(512)                 // Max 512 spans per batch
                .setExporterTimeout(Duration.ofSeconds(30)) // Timeout for export calls
                .build();

        // Configure sampling strategy
        Sampler sampler = configureSampler();

        // Build tracer provider
        SdkTracerProvider sdkTracerProvider = SdkTracerProvider.builder()
                .setResource(resource)
                .addSpanProcessor(batchSpanProcessor)
                .setSampler(sampler)
                .build();

        // Build OpenTelemetry SDK
        OpenTelemetrySdk openTelemetrySdk = OpenTelemetrySdk.builder()
                .setTracerProvider(sdkTracerProvider)
                .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
                .buildAndRegisterGlobal();

        // Spans carry instrumentation scope xyz.lanlevio.wallet with the service version; the
        // no-op path uses the same scope name without a version.
        Tracer tracer = openTelemetrySdk.getTracer("xyz.lanlevio.wallet", serviceVersion);

        // Add shutdown hook for clean SDK shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // This hook runs at JVM exit even if close() or resetForTests has already shut the
            // provider down. Every enabled create adds another hook that is never removed. The
            // join waits at most 10 s and ignores its result.
            log.info("Shutting down OpenTelemetry tracing");
            sdkTracerProvider.shutdown().join(10, TimeUnit.SECONDS);
        }));

        log.info("OpenTelemetry tracing initialized successfully");

        return new WalletTracing(openTelemetrySdk, sdkTracerProvider, tracer, true);
    }

    /**
     * Configure sampling strategy based on environment variables.
     * <p>
     * Supported samplers:
     * - always_on: Sample all traces
     * - always_off: Sample no traces
     * - traceidratio: Sample based on trace ID ratio
     * - parentbased_traceidratio: Respect parent, ratio sampling for root
     * - anything else: Respect parent, always sample for root
     * </p>
     *
     * @return Configured sampler
     */
    private static Sampler configureSampler() {
        String samplerType = System.getProperty("OTEL_TRACES_SAMPLER",
                System.getenv().getOrDefault("OTEL_TRACES_SAMPLER", "parentbased_always_on"));

        // Matching is exact and case-sensitive. The default value "parentbased_always_on" and any
        // unknown or misspelled name fall to the parent-based always-on sampler.
        return switch (samplerType) {
            case "always_on" -> Sampler.alwaysOn();
            case "always_off" -> Sampler.alwaysOff();
            case "traceidratio" -> {
                // The argument is read only by the two ratio samplers; 0.1 keeps about 1 in 10
                // root traces. A non-numeric value throws NumberFormatException, and
                // traceIdRatioBased rejects values outside 0 to 1, so either error escapes
                // initialize.
                double ratio = Double.parseDouble(
                        System.getProperty("OTEL_TRACES_SAMPLER_ARG",
                                System.getenv().getOrDefault("OTEL_TRACES_SAMPLER_ARG", "0.1")));
                yield Sampler.traceIdRatioBased(ratio);
            }
            case "parentbased_traceidratio" -> {
                double ratio = Double.parseDouble(
                        System.getProperty("OTEL_TRACES_SAMPLER_ARG",
                                System.getenv().getOrDefault("OTEL_TRACES_SAMPLER_ARG", "0.1")));
                // Child spans follow the parent's sampled flag; the ratio applies only to spans
                // without a parent.
                yield Sampler.parentBased(Sampler.traceIdRatioBased(ratio));
            }
            default -> Sampler.parentBasedBuilder(Sampler.alwaysOn()).build();
        };
    }

    /**
     * Create no-op instance for disabled tracing.
     * Returns a tracer that doesn't export spans.
     *
     * @return No-op WalletTracing instance
     */
    private static WalletTracing createNoOp() {
        // Create no-op OpenTelemetry instance
        OpenTelemetry noopOpenTelemetry = OpenTelemetry.noop();
        // A null provider makes close() and forceFlush() do nothing here; nothing is registered
        // globally.
        Tracer noopTracer = noopOpenTelemetry.getTracer("xyz.lanlevio.wallet");
        return new WalletTracing(noopOpenTelemetry, null, noopTracer, false);
    }

    /**
     * Reset singleton - for tests only.
     * Closes existing instance and clears global OpenTelemetry.
     */
    public static void resetForTests() {
        INSTANCE_LOCK.lock();
        try {
            if (INSTANCE != null) {
                try {
                    // The finally clears the slot even if close throws. That exception then
                    // propagates, and the global reset below is skipped.
                    INSTANCE.close();
                } finally {
                    INSTANCE = null;
                }
            }
            try {
                // Clears the global registration so a following create can call
                // buildAndRegisterGlobal again without throwing.
                GlobalOpenTelemetry.resetForTest();
            } catch (UnsupportedOperationException ignored) {
                log.debug("GlobalOpenTelemetry reset not supported in current runtime");
            }
        } finally {
            INSTANCE_LOCK.unlock();
        }
    }

    /**
     * Get the OpenTelemetry instance.
     *
     * @return OpenTelemetry instance
     */
    public OpenTelemetry getOpenTelemetry() {
        return openTelemetry;
    }

    /**
     * Get the tracer for creating spans.
     *
     * @return Tracer instance
     */
    public Tracer getTracer() {
        return tracer;
    }

    /**
     * Check if tracing is enabled.
     *
     * @return true if tracing is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Close and shutdown the tracing system.
     * Flushes all pending spans and shuts down the tracer provider.
     */
    @Override
    public void close() {
        if (sdkTracerProvider != null) {
            log.info("Closing WalletTracing");
            // Waits at most 10 s, and a timed-out or failed shutdown is not reported. INSTANCE is
            // not cleared, so the singleton keeps returning this closed instance.
            sdkTracerProvider.shutdown().join(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Force flush all pending spans to the exporter.
     * Useful for ensuring spans are exported before shutdown.
     */
    public void forceFlush() {
        if (sdkTracerProvider != null) {
            log.debug("Force flushing spans");
            // Blocks the caller for up to 10 s and ignores the result; the provider keeps working
            // afterwards.
            sdkTracerProvider.forceFlush().join(10, TimeUnit.SECONDS);
        }
    }
}
