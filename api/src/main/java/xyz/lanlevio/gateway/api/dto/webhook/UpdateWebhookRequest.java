package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Pattern;

import java.util.List;

/**
 * Request DTO for updating a webhook.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record UpdateWebhookRequest(
        @JsonProperty("url")
        @Pattern(regexp = "^https://.*", message = "Webhook URL must use HTTPS")
        String url,

        @JsonProperty("events")
        List<String> events,

        @JsonProperty("secret")
        String secret,

        @JsonProperty("description")
        String description,

        @JsonProperty("enabled")
        Boolean enabled
) {

    /**
     * Creates a new UpdateWebhookRequest.
     *
     * @param url new webhook URL (optional)
     * @param events new events (optional)
     * @param secret new secret (optional)
     * @param description new description (optional)
     * @param enabled new enabled status (optional)
     */
    public UpdateWebhookRequest {
        // Makes an unmodifiable copy so later changes to the caller's list do not leak in. Null
        // stays null, which keeps an absent list distinct from an empty one. A null element throws
        // NullPointerException.
        events = events == null ? null : List.copyOf(events);
    }

    /**
     * Creates a new builder.
     *
     * @return new Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for UpdateWebhookRequest.
     */
    public static class Builder {
        private String url;
        private List<String> events;
        private String secret;
        private String description;
        private Boolean enabled;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder events(List<String> events) {
            this.events = events;
            return this;
        }

        public Builder secret(String secret) {
            this.secret = secret;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Unset fields stay null. The url pattern is checked only where bean validation runs, not
         * here.
         */
        public UpdateWebhookRequest build() {
            return new UpdateWebhookRequest(url, events, secret, description, enabled);
        }
    }
}
