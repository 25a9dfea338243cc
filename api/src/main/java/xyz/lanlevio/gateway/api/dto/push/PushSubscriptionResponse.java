package xyz.lanlevio.gateway.api.dto.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URI;
import java.time.Instant;

/**
 * Response DTO for a push subscription.
 * Note: Does not expose the full endpoint URL or encryption keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PushSubscriptionResponse(
    Long id,
    String endpoint,
    String deviceName,
    boolean notifyVoucherReceived,
    boolean notifyVoucherClaimed,
    boolean notifyVoucherExpired,
    Instant createdAt,
    Instant lastUsedAt,
    boolean active
) {
    /**
     * Create from entity fields with a truncated endpoint.
     */
    public static PushSubscriptionResponse fromEntity(
            Long id,
            String fullEndpoint,
            String deviceName,
            boolean notifyVoucherReceived,
            boolean notifyVoucherClaimed,
            boolean notifyVoucherExpired,
            Instant createdAt,
            Instant lastUsedAt,
            boolean active) {

        // The full endpoint never reaches the record; only this shortened form does.
        String truncatedEndpoint = truncateEndpoint(fullEndpoint);

        return new PushSubscriptionResponse(
            id,
            truncatedEndpoint,
            deviceName,
            notifyVoucherReceived,
            notifyVoucherClaimed,
            notifyVoucherExpired,
            createdAt,
            lastUsedAt,
            active
        );
    }

    /**
     * Truncate endpoint URL (show only scheme and host).
     */
    private static String truncateEndpoint(String endpoint) {
        // Null passes through unchanged instead of reaching URI.create.
        if (endpoint == null) {
            return null;
        }

        try {
            // Malformed input makes URI.create throw IllegalArgumentException, which the catch
            // turns into a 50-character prefix plus "...".
            URI uri = URI.create(endpoint);
            return uri.getScheme() + "://" + uri.getHost() + "/...";
        } catch (Exception e) {
            // If parsing fails, just return first 50 chars
            return endpoint.length() > 50 ? endpoint.substring(0, 50) + "..." : endpoint;
        }
    }
}
