package xyz.lanlevio.gateway.customer.config;

import io.micrometer.core.instrument.MeterRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.observability.Resilience4jMetrics;

/**
 * Wires the mint calls' Resilience4j circuit breakers into Micrometer so they are visible as
 * {@code resilience4j.circuitbreaker.*} series.
 *
 * <p>Each breaker is registered through {@link CashuWalletMintApi#onCircuitBreakerCreated}
 * as it is created. Without a meter registry no metrics are wired and the bean is null.
 */
@Configuration
public class MintCircuitBreakerMetricsConfiguration {

    private static final Logger log = LoggerFactory.getLogger(MintCircuitBreakerMetricsConfiguration.class);

    @Bean
    public Resilience4jMetrics mintCircuitBreakerMetrics(ObjectProvider<MeterRegistry> registryProvider) {
        MeterRegistry registry = registryProvider.getIfAvailable();
        if (registry == null) {
            log.warn("mint_circuit_breaker_metrics_skipped reason=no_meter_registry"
                    + " impact=an open breaker will be invisible in Prometheus");
            // Null leaves no Resilience4jMetrics bean, so breakers run without exported series.
            return null;
        }
        Resilience4jMetrics metrics = new Resilience4jMetrics(registry);
        // The listener is registered before the bean is returned, so breakers created afterwards
        // are bound to this registry.
        CashuWalletMintApi.onCircuitBreakerCreated(cb -> {
            // Series are keyed by the breaker's name.
            metrics.registerCircuitBreaker(cb.getName(), cb);
            log.info("mint_circuit_breaker_metrics_registered name={}", cb.getName());
        });
        // Confirms the listener is in place; per-breaker "registered" lines follow as breakers are created.
        log.info("mint_circuit_breaker_metrics_listening: breakers will publish"
                + " resilience4j.circuitbreaker.* as they are created");
        return metrics;
    }
}
