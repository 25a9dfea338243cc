/*
 * Pairs a PortalSseEvent payload with the merchant key and event name it is sent under.
 */
package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * Envelope carrying a portal SSE event for a merchant.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalActivityEvent(
    String merchantPubkey,
    String eventName,
    PortalSseEvent payload
) {

    /**
     * Rejects any null component with a NullPointerException whose message names that component.
     */
    public PortalActivityEvent {
        Objects.requireNonNull(merchantPubkey, "merchantPubkey");
        Objects.requireNonNull(eventName, "eventName");
        Objects.requireNonNull(payload, "payload");
    }
}
