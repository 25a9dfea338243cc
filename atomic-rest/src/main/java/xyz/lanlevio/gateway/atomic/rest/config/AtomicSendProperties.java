package xyz.lanlevio.gateway.atomic.rest.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/**
 * Configuration properties for async atomic voucher send operations.
 *
 * <p>Configured under the {@code gateway.atomic-send} prefix.
 *
 * @param enabled Whether atomic send is enabled (default: false)
 * @param sendExpiry Default time-to-live for pending sends (default: 30 minutes)
 * @param retry Retry configuration for transient failures
 * @param recovery Recovery configuration for stuck sends
 */
@ConfigurationProperties(prefix = "gateway.atomic-send")
public record AtomicSendProperties(
        boolean enabled,
        Duration sendExpiry,
        Retry retry,
        Recovery recovery
) {

    public AtomicSendProperties {
        if (sendExpiry == null) {
            sendExpiry = Duration.ofMinutes(30);
        }
        if (retry == null) {
            retry = new Retry(5, null, null);
        }
        if (recovery == null) {
            recovery = new Recovery(true, 120000, 50, null, null);
        }
    }

    /**
     * Retry configuration for transient send failures.
     *
     * @param maxAttempts Maximum number of retry attempts (default: 5)
     * @param initialBackoff Initial backoff duration (default: 2 seconds)
     * @param maxBackoff Maximum backoff duration (default: 60 seconds)
     */
    public record Retry(
            @DefaultValue("5") int maxAttempts,
            Duration initialBackoff,
            Duration maxBackoff
    ) {
        public Retry {
            if (initialBackoff == null) {
                initialBackoff = Duration.ofSeconds(2);
            }
            if (maxBackoff == null) {
                maxBackoff = Duration.ofSeconds(60);
            }
        }
    }

    /**
     * Recovery configuration for stuck and expired sends.
     *
     * @param enabled Whether recovery is enabled (default: true)
     * @param interval Interval in milliseconds between recovery runs (default: 120000 = 2 minutes)
     * @param batchSize Number of sends to process per batch (default: 50)
     * @param stuckThreshold Time threshold to consider a processing send as stuck (default: 15 minutes)
     * @param autoReclaimAfter Time to wait before auto-reclaiming expired proofs (default: 24 hours)
     */
    public record Recovery(
            @DefaultValue("true") boolean enabled,
            @DefaultValue("120000") long interval,
            @DefaultValue("50") int batchSize,
            Duration stuckThreshold,
            Duration autoReclaimAfter
    ) {
        public Recovery {
            if (stuckThreshold == null) {
                stuckThreshold = Duration.ofMinutes(15);
            }
            if (autoReclaimAfter == null) {
                autoReclaimAfter = Duration.ofHours(24);
            }
        }
    }

    // Convenience methods for direct access
    public Duration getSendExpiry() {
        return sendExpiry;
    }

    public int getMaxRetries() {
        return retry.maxAttempts();
    }

    public Duration getRetryInitialBackoff() {
        return retry.initialBackoff();
    }

    public Duration getRetryMaxBackoff() {
        return retry.maxBackoff();
    }
}
