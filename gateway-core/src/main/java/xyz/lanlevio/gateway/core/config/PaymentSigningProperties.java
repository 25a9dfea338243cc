package xyz.lanlevio.gateway.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for payment co-signing.
 *
 * <ul>
 *   <li>{@link #largeThresholdSats} - Threshold for large payments</li>
 *   <li>{@link #coSigningEnabled} - Feature flag for the co-signing flow</li>
 * </ul>
 *
 * <p>Configuration example in application.yml:
 * <pre>{@code
 * gateway:
 *   payment:
 *     large-threshold-sats: 10000
 *     co-signing-enabled: true
 * }</pre>
 */
@ConfigurationProperties(prefix = "gateway.payment")
public class PaymentSigningProperties {

    /**
     * Default large-payment threshold.
     */
    public static final long DEFAULT_THRESHOLD_SATS = 10_000L;

    /**
     * Threshold for large payments.
     * Default: 10000 sats
     */
    private long largeThresholdSats = DEFAULT_THRESHOLD_SATS;

    /**
     * Enable co-signing for delegated payments.
     * Default: true
     */
    private boolean coSigningEnabled = true;

    public long getLargeThresholdSats() {
        // The value is in sats and defaults to DEFAULT_THRESHOLD_SATS (10,000).
        return largeThresholdSats;
    }

    public void setLargeThresholdSats(long largeThresholdSats) {
        // No range check is made, so zero or negative values are stored as given.
        this.largeThresholdSats = largeThresholdSats;
    }

    public boolean isCoSigningEnabled() {
        // This defaults to true, so co-signing is on unless gateway.payment.co-signing-enabled is
        // set to false.
        return coSigningEnabled;
    }

    public void setCoSigningEnabled(boolean coSigningEnabled) {
        this.coSigningEnabled = coSigningEnabled;
    }

    @Override
    public String toString() {
        return "PaymentSigningProperties{largeThresholdSats=" + largeThresholdSats +
               ", coSigningEnabled=" + coSigningEnabled + "}";
    }
}
