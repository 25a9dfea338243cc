/*
 * Holds one recorded send state change, with a Builder that fills in createdAt when it is left
 * unset. isErrorTransition reads the two error fields, while isCompensation and isRetry pass the
 * question to SendStateTransition and return false when transitionType is null.
 */
package xyz.lanlevio.gateway.core.atomic.statemachine;

import java.time.Instant;
import java.util.Map;

public record SendStateHistory(
    Long id,
    String sendId,
    SendState fromState,
    SendState toState,
    SendStateTransition transitionType,
    String triggeredBy,
    String errorMessage,
    String errorCode,
    Map<String, Object> metadata,
    Instant createdAt,
    String idempotencyKey
) {

    /**
     * Each call returns a new Builder, so two callers never share field values.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A transition counts as an error when either field is set, even if the other is null.
     */
    public boolean isErrorTransition() {
        return errorMessage != null || errorCode != null;
    }

    public boolean isCompensation() {
        // A null transitionType counts as neither compensation nor retry.
        return transitionType != null && transitionType.isCompensation();
    }

    public boolean isRetry() {
        return transitionType != null && transitionType.isRetry();
    }

    /**
     * Every field starts as null and only build() ever sets one of its own accord. Each setter
     * returns the same builder so calls can be chained.
     */
    public static class Builder {
        private Long id;
        private String sendId;
        private SendState fromState;
        private SendState toState;
        private SendStateTransition transitionType;
        private String triggeredBy;
        private String errorMessage;
        private String errorCode;
        private Map<String, Object> metadata;
        private Instant createdAt;
        private String idempotencyKey;

        /**
         * A setter called twice keeps the last value. Passing null clears the field, and a cleared
         * createdAt is stamped again by build().
         */
        public Builder id(Long id) { this.id = id; return this; }
        public Builder sendId(String sendId) { this.sendId = sendId; return this; }
        public Builder fromState(SendState fromState) { this.fromState = fromState; return this; }
        public Builder toState(SendState toState) { this.toState = toState; return this; }
        public Builder transitionType(SendStateTransition transitionType) { this.transitionType = transitionType; return this; }
        public Builder triggeredBy(String triggeredBy) { this.triggeredBy = triggeredBy; return this; }
        public Builder errorMessage(String errorMessage) { this.errorMessage = errorMessage; return this; }
        public Builder errorCode(String errorCode) { this.errorCode = errorCode; return this; }
        public Builder metadata(Map<String, Object> metadata) { this.metadata = metadata; return this; }
        public Builder createdAt(Instant createdAt) { this.createdAt = createdAt; return this; }
        public Builder idempotencyKey(String idempotencyKey) { this.idempotencyKey = idempotencyKey; return this; }

        public SendStateHistory build() {
            // An unset createdAt is stamped when build() runs, not when the builder is created.
            if (createdAt == null) {
                createdAt = Instant.now();
            }
            // The stamp is written back into the builder's own field, so calling build() twice on
            // one builder gives both records the same createdAt.
            return new SendStateHistory(
                id, sendId, fromState, toState, transitionType,
                triggeredBy, errorMessage, errorCode, metadata, createdAt, idempotencyKey
            );
        }
    }
}
