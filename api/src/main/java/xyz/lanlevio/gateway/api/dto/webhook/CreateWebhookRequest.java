package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;

import java.util.List;

/**
 * Request DTO for registering a webhook.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreateWebhookRequest(
        @JsonProperty("url")
        @NotBlank(message = "Webhook URL is required")
        @Pattern(regexp = "^https://.*", message = "Webhook URL must use HTTPS")
        String url,

        @JsonProperty("events")
        @NotEmpty(message = "At least one event is required")
        List<String> events,

        @JsonProperty("secret")
        String secret,

        @JsonProperty("description")
        String description
) {

    public CreateWebhookRequest {
        events = events == null ? null : List.copyOf(events);
    }
}
