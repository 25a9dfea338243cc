package xyz.lanlevio.gateway.customer.sync;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for emergency sync, bound from
 * {@code gateway.wallet.emergency-sync}.
 * 
 * @param enabled Whether emergency sync is enabled
 * @param maxClockSkewSeconds Maximum allowed clock skew between phone and gateway (seconds)
 * @param payloadTtl How long to store payloads before evicting (Duration string)
 * @param maxPendingIds Maximum number of pending token IDs per request
 * @param tokenSecret Token secret; a warning is logged when it is not configured
 */
@ConfigurationProperties(prefix = "gateway.wallet.emergency-sync")
public record EmergencySyncProperties(
    boolean enabled,
    int maxClockSkewSeconds,
    Duration payloadTtl,
    int maxPendingIds,
    String tokenSecret) {
}
