/*
 * Registers CoreMetricsExtension's meters in a SimpleMeterRegistry, runs System.gc(), and expects
 * wallet.balance.total to still read zero. Micrometer gauges hold their state weakly and read NaN
 * once it is collected.
 */
package xyz.lanlevio.wallet.core.observability;

import static org.assertj.core.api.Assertions.assertThat;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.junit.jupiter.api.Test;

class CoreMetricsExtensionTest {

    @Test
    void balanceGaugeStillReadsAfterGarbageCollection() {
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        new CoreMetricsExtension().registerMetrics(registry);

        System.gc();

        assertThat(registry.get("wallet.balance.total").gauge().value()).isZero();
    }
}
