package xyz.lanlevio.gateway.api.dto.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Response containing a list of push subscriptions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PushSubscriptionListResponse(
    List<PushSubscriptionResponse> subscriptions,
    int total
) {
    /**
     * A null list stays null, but List.copyOf rejects null elements with a NullPointerException.
     */
    public PushSubscriptionListResponse {
        // Make defensive copy for immutability
        subscriptions = subscriptions == null ? null : List.copyOf(subscriptions);
    }
}
