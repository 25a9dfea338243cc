package xyz.lanlevio.wallet.core.observability;

import java.util.List;
import java.util.Map;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.opentelemetry.api.trace.SpanKind;

import xyz.lanlevio.wallet.core.security.ProofSecretLayerCensus;
import xyz.lanlevio.wallet.core.security.SecretLayer;

/**
 * Runs the metrics and tracing classes once: a traced, timed payment through a circuit breaker,
 * a proof import, a balance and a secret-layer census, then prints the wallet series.
 * {@code WALLET_METRICS_ENABLED=true} also serves them on {@code WALLET_METRICS_PORT}/metrics and
 * {@code WALLET_TRACING_ENABLED=true} exports the spans over OTLP.
 */
public final class ObservabilityExample {

    private ObservabilityExample() {
    }

    public static void main(String[] args) {
        WalletMetrics metrics = WalletMetrics.initialize();
        WalletTracing tracing = WalletTracing.initialize();
        try {
            SpanHelper spans = new SpanHelper(tracing.getTracer());
            MetricsHelper timing = new MetricsHelper(metrics);
            CircuitBreaker breaker = CircuitBreaker.ofDefaults("example-mint");
            new Resilience4jMetrics(metrics.getRegistry()).registerCircuitBreaker(breaker.getName(), breaker);

            String paid = spans.executeInSpan("wallet.payment", SpanKind.CLIENT,
                    () -> timing.timePayment("http://127.0.0.1:3338", () -> breaker.executeSupplier(() -> "paid")));
            timing.timeProofImport(3, () -> 3);
            metrics.updateBalance(42);
            ProofSecretLayerMetrics.register(metrics.getRegistry(), List.of("sat"),
                    () -> new ProofSecretLayerCensus(Map.of("sat",
                            Map.of(SecretLayer.PLAINTEXT, new ProofSecretLayerCensus.Tally(3, 42)))))
                    .refresh();

            System.out.println("payment: " + paid + ", tracing enabled: " + tracing.isEnabled());
            metrics.scrape().lines()
                    .filter(line -> line.startsWith("wallet_") || line.startsWith("resilience4j_circuitbreaker_state"))
                    .forEach(System.out::println);
        } finally {
            tracing.forceFlush();
            tracing.close();
            metrics.close();
        }
    }
}
