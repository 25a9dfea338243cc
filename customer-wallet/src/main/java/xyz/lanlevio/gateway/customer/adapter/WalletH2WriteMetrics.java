package xyz.lanlevio.gateway.customer.adapter;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Micrometer component tracking H2 wallet writes incurred by the atomic-purchase
 * saga. The counter serves as a regression marker for that saga.
 * <p>
 * The counter is registered only when a {@link MeterRegistry} is available, so
 * callers without metrics can still use this component.
 */
@Component
public class WalletH2WriteMetrics {

    static final String COUNTER_NAME = "wallet_h2_writes_total";
    static final String COUNTER_DESCRIPTION =
            "Count of H2 wallet writes incurred by the atomic-purchase saga "
                    + "(spec 041 SC-003a regression marker)";
    /**
     * Every increment carries the tag path=atomic_purchase, so the series can be filtered to this
     * saga.
     */
    static final String TAG_PATH = "path";
    static final String TAG_PATH_VALUE = "atomic_purchase";

    private final Counter counter;

    /**
     * Without a MeterRegistry the component still builds; the counter stays null and increments
     * are dropped.
     */
    @Autowired(required = false)
    public WalletH2WriteMetrics(MeterRegistry registry) {
        this.counter = registry == null
                ? null
                : Counter.builder(COUNTER_NAME)
                .description(COUNTER_DESCRIPTION)
                .tag(TAG_PATH, TAG_PATH_VALUE)
                .register(registry);
    }

    /**
     * Increment the counter. No-op when no {@link MeterRegistry} is
     * available.
     */
    public void incrementAtomicPurchase() {
        // Guard for the no-registry case, where the constructor left the counter null.
        if (counter == null) {
            return;
        }
        counter.increment();
    }
}
