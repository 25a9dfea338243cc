/*
 * Stores the immutable record of a single delivery attempt. Every field is final and set once in
 * the constructor with no checks, and each getter returns the stored value unchanged.
 */
package xyz.lanlevio.gateway.core.atomic.webhook;

import java.time.Instant;

/**
 * One delivery attempt of a webhook event: its outcome, HTTP status and timing.
 */
public class WebhookDelivery {

    private final String id;
    private final String webhookId;
    private final String eventId;
    private final String eventType;
    /**
     * The status is free text, and no set of allowed values is enforced here.
     */
    private final String status;
    /**
     * httpStatus and durationMs are boxed and taken as given, so either may be null. Callers must
     * check before unboxing.
     */
    private final Integer httpStatus;
    private final Instant attemptedAt;
    private final Long durationMs;
    /**
     * The attempt number is not range-checked, so zero or a negative value is stored as passed.
     */
    private final int attemptNumber;
    private final String errorMessage;

    public WebhookDelivery(String id, String webhookId, String eventId, String eventType, String status,
                           Integer httpStatus, Instant attemptedAt, Long durationMs, int attemptNumber,
                           String errorMessage) {
        this.id = id;
        this.webhookId = webhookId;
        this.eventId = eventId;
        this.eventType = eventType;
        this.status = status;
        this.httpStatus = httpStatus;
        this.attemptedAt = attemptedAt;
        this.durationMs = durationMs;
        this.attemptNumber = attemptNumber;
        this.errorMessage = errorMessage;
    }

    public String getId() {
        return id;
    }

    public String getWebhookId() {
        return webhookId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventType() {
        return eventType;
    }

    public String getStatus() {
        return status;
    }

    public Integer getHttpStatus() {
        return httpStatus;
    }

    public Instant getAttemptedAt() {
        return attemptedAt;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public int getAttemptNumber() {
        return attemptNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
