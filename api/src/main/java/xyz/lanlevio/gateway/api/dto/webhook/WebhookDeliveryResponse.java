/*
 * Reports one webhook delivery attempt, linked to its webhook, event and event type, with outcome
 * fields status, httpStatus, durationMs and errorMessage. httpStatus and durationMs are boxed so
 * they can be null. With no NON_NULL setting, Jackson writes null fields as JSON null rather than
 * dropping them. Instances are usually assembled through the Builder, which does no checks.
 */
package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for one webhook delivery attempt.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record WebhookDeliveryResponse(
        @JsonProperty("id") String id,
        @JsonProperty("webhook_id") String webhookId,
        @JsonProperty("event_id") String eventId,
        @JsonProperty("event_type") String eventType,
        @JsonProperty("status") String status,
        @JsonProperty("http_status") Integer httpStatus,
        @JsonProperty("attempted_at") Instant attemptedAt,
        @JsonProperty("duration_ms") Long durationMs,
        @JsonProperty("attempt_number") int attemptNumber,
        @JsonProperty("error_message") String errorMessage
) {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A mutable, chainable builder. Unset reference fields stay null and attemptNumber stays 0, so
     * an attempt number the caller forgets to set comes out as 0.
     */
    public static class Builder {
        private String id;
        private String webhookId;
        private String eventId;
        private String eventType;
        private String status;
        private Integer httpStatus;
        private Instant attemptedAt;
        private Long durationMs;
        private int attemptNumber;
        private String errorMessage;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder webhookId(String webhookId) {
            this.webhookId = webhookId;
            return this;
        }

        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder eventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder httpStatus(Integer httpStatus) {
            this.httpStatus = httpStatus;
            return this;
        }

        public Builder attemptedAt(Instant attemptedAt) {
            this.attemptedAt = attemptedAt;
            return this;
        }

        public Builder durationMs(Long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder attemptNumber(int attemptNumber) {
            this.attemptNumber = attemptNumber;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        /**
         * No field is required, so build succeeds even when every field is unset. The builder can
         * be reused, and each call yields a new record from the current values.
         */
        public WebhookDeliveryResponse build() {
            return new WebhookDeliveryResponse(id, webhookId, eventId, eventType, status, httpStatus,
                    attemptedAt, durationMs, attemptNumber, errorMessage);
        }
    }
}
