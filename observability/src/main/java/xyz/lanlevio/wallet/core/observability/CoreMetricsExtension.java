package xyz.lanlevio.wallet.core.observability;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.atomic.AtomicLong;

import xyz.lanlevio.wallet.core.observability.spi.MetricsExtension;

/**
 * Core application metrics extension providing basic lifecycle and error tracking.
 * <p>
 * Registered metrics:
 * <ul>
 *   <li>{@code app.startup} - Application startup count</li>
 *   <li>{@code app.shutdown} - Application shutdown count</li>
 *   <li>{@code app.error} - Unhandled application errors</li>
 *   <li>{@code wallet.balance.total} - Current wallet balance across all units</li>
 * </ul>
 */
public class CoreMetricsExtension implements MetricsExtension {

    /**
     * The gauge reads this on every scrape. Micrometer keeps only a weak reference to a gauge's
     * state object and nothing keeps the extension itself, so the holder is a static field.
     */
    private static final AtomicLong BALANCE_TOTAL = new AtomicLong(0L);

    /**
     * These counters are only registered here, never incremented. Callers must look them up with
     * the same name and the tag application=cashu-wallet; a different tag set makes Micrometer
     * create a separate meter.
     */
    @Override
    public void registerMetrics(MeterRegistry registry) {
        // Application lifecycle metrics
        Counter.builder("app.startup")
                .description("Application startup events")
                .tag("application", "cashu-wallet")
                .register(registry);

        Counter.builder("app.shutdown")
                .description("Application shutdown events")
                .tag("application", "cashu-wallet")
                .register(registry);

        Counter.builder("app.error")
                .description("Unhandled application errors")
                .tag("application", "cashu-wallet")
                .register(registry);

        // Total wallet balance gauge (initialized to 0)
        Gauge.builder("wallet.balance.total", BALANCE_TOTAL, AtomicLong::get)
                .description("Current wallet balance across all units")
                .tag("application", "cashu-wallet")
                .register(registry);
    }

    @Override
    public String getName() {
        // Identifies this extension among MetricsExtension implementations. Changing it changes
        // how the extension is recognised.
        return "core";
    }

    @Override
    public int getPriority() {
        return 1;
    }
}
