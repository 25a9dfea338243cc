package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO for listing webhook deliveries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record WebhookDeliveryListResponse(
        @JsonProperty("deliveries")
        List<WebhookDeliveryResponse> deliveries,

        @JsonProperty("total")
        int total,

        @JsonProperty("has_more")
        boolean hasMore
) {

    /**
     * Creates a new WebhookDeliveryListResponse.
     *
     * @param deliveries list of deliveries
     * @param total total count
     * @param hasMore whether there are more deliveries
     */
    public WebhookDeliveryListResponse {
        // Unmodifiable copy with null preserved. A null element throws NullPointerException.
        deliveries = deliveries == null ? null : List.copyOf(deliveries);
    }

    /**
     * Creates a response.
     *
     * @param deliveries list of deliveries
     * @param total total count
     * @param hasMore whether there are more deliveries
     * @return new WebhookDeliveryListResponse
     */
    public static WebhookDeliveryListResponse of(List<WebhookDeliveryResponse> deliveries, int total, boolean hasMore) {
        // total is stored as given and not derived from deliveries.size(). With paging, it may
        // exceed the list size when hasMore is true.
        return new WebhookDeliveryListResponse(deliveries, total, hasMore);
    }
}
