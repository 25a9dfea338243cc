/*
 * Carries one audit record as an immutable record of twelve fields. The nested builder sets only
 * seven of them: event id, type, client id, request id, path, success flag and details. It leaves
 * method, status code, IP address and user agent null, so those four can be filled only by calling
 * the record constructor directly.
 */
package xyz.lanlevio.gateway.security.audit;

import java.time.Instant;
import java.util.Map;

/**
 * One security-relevant event written by {@link AuditLogger}.
 */
public record AuditEvent(
        String eventId,
        EventType eventType,
        Instant timestamp,
        String clientId,
        String requestId,
        String path,
        String method,
        Integer statusCode,
        boolean success,
        Map<String, Object> details,
        String ipAddress,
        String userAgent
) {

    /**
     * Kind of audited event.
     */
    public enum EventType {
        AUTHENTICATION,
        AUTHORIZATION,
        IDENTITY_OPERATION,
        SIGNING_OPERATION,
        WALLET_OPERATION,
        WEBHOOK_OPERATION,
        RATE_LIMIT,
        SECURITY_ALERT
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder; the timestamp is taken at {@link #build()} and details default to an empty map.
     */
    public static final class Builder {
        private String eventId;
        private EventType eventType;
        private String clientId;
        private String requestId;
        private String path;
        /**
         * A primitive that is never set stays false, so a built event counts as a failure unless
         * success(true) is called.
         */
        private boolean success;
        private Map<String, Object> details;

        /**
         * The builder never generates an id, so an event built without one has a null eventId.
         */
        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder eventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder requestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder success(boolean success) {
            this.success = success;
            return this;
        }

        public Builder details(Map<String, Object> details) {
            this.details = details;
            return this;
        }

        public AuditEvent build() {
            // The details map is stored as given, not copied. The fallback Map.of() is immutable,
            // so callers cannot add to the details of an event built without them.
            return new AuditEvent(eventId, eventType, Instant.now(), clientId, requestId, path,
                    null, null, success, details != null ? details : Map.of(), null, null);
        }
    }
}
