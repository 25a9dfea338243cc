package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response DTO for listing webhooks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record WebhookListResponse(
        @JsonProperty("webhooks")
        List<WebhookResponse> webhooks,

        @JsonProperty("total")
        int total
) {

    /**
     * Creates a new WebhookListResponse.
     *
     * @param webhooks list of webhooks
     * @param total total count
     */
    public WebhookListResponse {
        webhooks = webhooks == null ? null : List.copyOf(webhooks);
    }

    /**
     * Creates a response from a list of webhooks.
     *
     * @param webhooks list of webhook responses
     * @return new WebhookListResponse
     */
    public static WebhookListResponse of(List<WebhookResponse> webhooks) {
        // total is always the list size here. A null list throws NullPointerException before the
        // constructor's null check is reached.
        return new WebhookListResponse(webhooks, webhooks.size());
    }
}
