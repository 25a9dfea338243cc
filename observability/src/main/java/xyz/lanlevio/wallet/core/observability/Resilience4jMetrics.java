package xyz.lanlevio.wallet.core.observability;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for registering [Resilience4j](https://resilience4j.readme.io/) circuit breaker metrics.
 * <p>
 * This class provides dynamic registration of circuit breakers into the Micrometer registry,
 * making their state and metrics available for monitoring and alerting.
 * <p>
 * Example usage:
 * <pre>{@code
 * // In application initialization
 * MeterRegistry registry = MetricsFactory.getRegistry();
 * Resilience4jMetrics metrics = new Resilience4jMetrics(registry);
 *
 * // Register wallet circuit breakers
 * CircuitBreaker paymentBreaker = CircuitBreaker.ofDefaults("wallet-payment");
 * metrics.registerCircuitBreaker("wallet-payment", paymentBreaker);
 *
 * CircuitBreaker nostrBreaker = CircuitBreaker.ofDefaults("nostr-relay");
 * metrics.registerCircuitBreaker("nostr-relay", nostrBreaker);
 * }</pre>
 * <p>
 * Registered metrics:
 * <ul>
 *   <li>{@code resilience4j.circuitbreaker.state} - Current circuit breaker state (0=CLOSED, 1=OPEN, 2=HALF_OPEN, etc.)</li>
 *   <li>{@code resilience4j.circuitbreaker.failure.rate} - Current failure rate percentage</li>
 *   <li>{@code resilience4j.circuitbreaker.slow.call.rate} - Slow call rate percentage</li>
 *   <li>{@code resilience4j.circuitbreaker.buffered.calls} - Number of buffered calls in sliding window</li>
 *   <li>{@code resilience4j.circuitbreaker.successful.calls} - Number of successful calls in sliding window</li>
 *   <li>{@code resilience4j.circuitbreaker.failed.calls} - Number of failed calls in sliding window</li>
 *   <li>{@code resilience4j.circuitbreaker.slow.calls} - Number of slow calls in sliding window</li>
 *   <li>{@code resilience4j.circuitbreaker.slow.successful.calls} - Slow successful calls</li>
 *   <li>{@code resilience4j.circuitbreaker.slow.failed.calls} - Slow failed calls</li>
 *   <li>{@code resilience4j.circuitbreaker.not.permitted.calls} - Calls rejected by open circuit</li>
 * </ul>
 * <p>
 * Note: This class requires the [Resilience4j](https://resilience4j.readme.io/) circuit breaker dependency:
 * <pre>{@code
 * <dependency>
 *     <groupId>io.github.resilience4j</groupId>
 *     <artifactId>resilience4j-circuitbreaker</artifactId>
 * </dependency>
 * }</pre>
 */
public class Resilience4jMetrics {

    private static final Logger log = LoggerFactory.getLogger(Resilience4jMetrics.class);

    private final MeterRegistry registry;
    /**
     * Keyed by metrics name. The entry also keeps the breaker strongly reachable while gauges,
     * built without strongReference, refer to it only weakly.
     */
    private final Map<String, CircuitBreaker> registeredBreakers = new ConcurrentHashMap<>();

    /**
     * Creates a new metrics helper for Resilience4j components.
     *
     * @param registry the Micrometer registry to register metrics with
     */
    public Resilience4jMetrics(MeterRegistry registry) {
        this.registry = registry;
    }

    /**
     * Registers a circuit breaker to start tracking its metrics.
     * <p>
     * The circuit breaker will be tracked with the provided name, and all its state and
     * call metrics will be exposed through Micrometer gauges. A name that is already
     * registered is ignored.
     *
     * @param name the name to use for this circuit breaker in metrics
     * @param circuitBreaker the Resilience4j circuit breaker instance to track
     */
    public void registerCircuitBreaker(String name, CircuitBreaker circuitBreaker) {
        // Only the name is checked. A different breaker passed under an existing name is ignored,
        // and the gauges keep reading the first one.
        if (registeredBreakers.containsKey(name)) {
            log.debug("Circuit breaker {} already registered", name);
            return;
        }

        log.info("Registering circuit breaker metrics for: {}", name);
        registeredBreakers.put(name, circuitBreaker);

        // Micrometer identifies a meter by name plus tags. Registering again under this name after
        // unregisterCircuitBreaker returns the existing gauges, which still read the breaker from
        // the first registration.
        var tags = Tags.of(
                Tag.of("name", name),
                Tag.of("application", "cashu-wallet")
        );

        // State gauge: 0=CLOSED, 1=OPEN, 2=HALF_OPEN, 3=DISABLED, 4=FORCED_OPEN, 5=METRICS_ONLY
        Gauge.builder("resilience4j.circuitbreaker.state", circuitBreaker, cb -> switch (cb.getState()) {
                    case CLOSED -> 0.0;
                    case OPEN -> 1.0;
                    case HALF_OPEN -> 2.0;
                    case DISABLED -> 3.0;
                    case FORCED_OPEN -> 4.0;
                    case METRICS_ONLY -> 5.0;
                })
                .description("Circuit breaker state")
                .tags(tags)
                .register(registry);

        // Failure rate
        Gauge.builder("resilience4j.circuitbreaker.failure.rate", circuitBreaker,
                        cb -> cb.getMetrics().getFailureRate())
                .description("Circuit breaker failure rate percentage")
                .tags(tags)
                .register(registry);

        // Slow call rate
        Gauge.builder("resilience4j.circuitbreaker.slow.call.rate", circuitBreaker,
                        cb -> cb.getMetrics().getSlowCallRate())
                .description("Circuit breaker slow call rate percentage")
                .tags(tags)
                .register(registry);

        // Buffered calls in sliding window
        Gauge.builder("resilience4j.circuitbreaker.buffered.calls", circuitBreaker,
                        cb -> cb.getMetrics().getNumberOfBufferedCalls())
                .description("Circuit breaker buffered calls")
                .tags(tags)
                .register(registry);

        // Successful calls in sliding window
        Gauge.builder("resilience4j.circuitbreaker.successful.calls", circuitBreaker,
                        cb -> cb.getMetrics().getNumberOfSuccessfulCalls())
                .description("Circuit breaker successful calls")
                .tags(tags)
                .register(registry);

        // Failed calls in sliding window
        Gauge.builder("resilience4j.circuitbreaker.failed.calls", circuitBreaker,
                        cb -> cb.getMetrics().getNumberOfFailedCalls())
                .description("Circuit breaker failed calls")
                .tags(tags)
                .register(registry);

        // Slow calls in sliding window
        Gauge.builder("resilience4j.circuitbreaker.slow.calls", circuitBreaker,
                        cb -> cb.getMetrics().getNumberOfSlowCalls())
                .description("Circuit breaker slow calls")
                .tags(tags)
                .register(registry);

        // Slow successful calls
        Gauge.builder("resilience4j.circuitbreaker.slow.successful.calls", circuitBreaker,
                        cb -> cb.getMetrics().getNumberOfSlowSuccessfulCalls())
                .description("Circuit breaker slow successful calls")
                .tags(tags)
                .register(registry);

        // Slow failed calls
        Gauge.builder("resilience4j.circuitbreaker.slow.failed.calls", circuitBreaker,
                        cb -> cb.getMetrics().getNumberOfSlowFailedCalls())
                .description("Circuit breaker slow failed calls")
                .tags(tags)
                .register(registry);

        // Not permitted calls (rejected by open circuit)
        Gauge.builder("resilience4j.circuitbreaker.not.permitted.calls", circuitBreaker,
                        cb -> cb.getMetrics().getNumberOfNotPermittedCalls())
                .description("Circuit breaker not permitted calls")
                .tags(tags)
                .register(registry);
    }

    /**
     * Unregisters a circuit breaker from metrics tracking.
     * <p>
     * Note: This does not remove the gauge metrics from the registry; it only stops
     * tracking the circuit breaker in this helper.
     *
     * @param name the name of the circuit breaker to unregister
     */
    public void unregisterCircuitBreaker(String name) {
        // Only the map entry goes. The gauges stay in the registry, and once nothing else holds
        // the breaker, its weakly referenced gauges may report NaN.
        var removed = registeredBreakers.remove(name);
        if (removed != null) {
            log.info("Unregistered circuit breaker metrics for: {}", name);
        }
    }

    /**
     * Returns the set of currently registered circuit breaker names.
     *
     * @return unmodifiable set of registered circuit breaker names
     */
    public Set<String> getRegisteredNames() {
        // This is a live read-only view of the map's keys. It reflects later registrations and
        // removals, so copy it for a stable snapshot.
        return Collections.unmodifiableSet(registeredBreakers.keySet());
    }
}
