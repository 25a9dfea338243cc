package xyz.lanlevio.wallet.core.observability.spi;

import io.micrometer.core.instrument.MeterRegistry;

/**
 * Extension point for registering custom business metrics with Micrometer.
 */
public interface MetricsExtension {

    /**
     * Register metrics with the provided registry.
     *
     * @param registry the Micrometer meter registry
     */
    void registerMetrics(MeterRegistry registry);

    /**
     * Get the name of this metrics extension.
     *
     * @return extension name (e.g., "token-operations", "transaction-metrics")
     */
    String getName();

    /**
     * Get the priority of this extension.
     *
     * @return priority value, 100 by default
     */
    default int getPriority() {
        // Every implementation that does not override this returns the same value, so priority
        // alone cannot tell such extensions apart.
        return 100;
    }
}
