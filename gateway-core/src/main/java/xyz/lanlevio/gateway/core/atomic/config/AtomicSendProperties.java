/*
 * Binds gateway.atomic-send settings into an immutable record tree and fills a default wherever a
 * component or nested Duration is null, so the accessor methods below never dereference null. The
 * nested primitives also carry @DefaultValue values equal to the constructor fallbacks.
 */
package xyz.lanlevio.gateway.core.atomic.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/**
 * Configuration properties for atomic send operations.
 */
@ConfigurationProperties(prefix = "gateway.atomic-send")
public record AtomicSendProperties(
        boolean enabled,
        Duration sendExpiry,
        Retry retry,
        Recovery recovery
) {
    /**
     * Compact constructor — applies defaults to any null components.
     */
    public AtomicSendProperties {
        if (sendExpiry == null) {
            sendExpiry = Duration.ofMinutes(30);
        }
        if (retry == null) {
            // Null backoffs are passed on so Retry's constructor supplies 2 s and 60 s.
            retry = new Retry(5, null, null);
        }
        if (recovery == null) {
            // Uses the same numbers as Recovery's @DefaultValue annotations, so an absent block
            // and an empty one end alike; null thresholds become 15 minutes and 24 hours in
            // Recovery's constructor.
            recovery = new Recovery(true, 120_000L, 50, null, null);
        }
    }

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

    // Convenience methods

    public Duration getSendExpiry() {
        return sendExpiry;
    }

    public int getMaxRetries() {
        // Never null: the outer constructor replaces a missing retry block, giving 5 attempts.
        return retry.maxAttempts();
    }

    public Duration getRetryInitialBackoff() {
        return retry.initialBackoff();
    }

    public Duration getRetryMaxBackoff() {
        return retry.maxBackoff();
    }
}
