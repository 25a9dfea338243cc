package xyz.lanlevio.gateway.core.atomic.statemachine;

import java.time.Instant;
import java.util.Map;

/**
 * Immutable record representing a purchase state transition in the history log.
 *
 * <h3>Recovery Tracking Fields</h3>
 * <ul>
 *   <li>{@code transitionType} - Type-safe transition classification</li>
 *   <li>{@code createdAt} - When this transition occurred</li>
 *   <li>{@code idempotencyKey} - Prevents duplicate history entries on retry</li>
 * </ul>
 *
 * <h3>Idempotency</h3>
 * The idempotency key ensures retry loops don't create duplicate history entries.
 * The first record persisted wins, and later retries are no-ops.
 *
 * @param id               database-generated ID (null before persistence)
 * @param purchaseId       the purchase this transition belongs to
 * @param fromState        previous state (null for initial state)
 * @param toState          new state after transition
 * @param transitionType   reason for the transition
 * @param triggeredBy      who/what triggered the transition (USER, SYSTEM, SCHEDULER, RECOVERY_JOB, WEBHOOK)
 * @param errorMessage     error description if this was an error transition
 * @param errorCode        typed error code for categorization
 * @param metadata         additional context as JSON
 * @param createdAt        when this record was created
 * @param idempotencyKey   prevents duplicate entries on retry
 */
public record PurchaseStateHistory(
        Long id,
        String purchaseId,
        PurchaseState fromState,
        PurchaseState toState,
        PurchaseStateTransition transitionType,
        String triggeredBy,
        String errorMessage,
        String errorCode,
        Map<String, Object> metadata,
        Instant createdAt,
        String idempotencyKey
) {

    /**
     * Common trigger sources for state transitions.
     */
    public static final String TRIGGERED_BY_USER = "USER";
    /**
     * These strings are written verbatim to the triggered_by column. Changing one changes what new
     * rows store, and old rows keep the old value.
     */
    public static final String TRIGGERED_BY_SYSTEM = "SYSTEM";
    public static final String TRIGGERED_BY_SCHEDULER = "SCHEDULER";
    public static final String TRIGGERED_BY_RECOVERY_JOB = "RECOVERY_JOB";
    public static final String TRIGGERED_BY_WEBHOOK = "WEBHOOK";

    /**
     * Creates a new builder for constructing PurchaseStateHistory.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns true if this transition represents an error condition.
     *
     * @return true if errorMessage or errorCode is set
     */
    public boolean isErrorTransition() {
        // Either field alone marks an error. This matches the filter in findErrorsByPurchaseId.
        return errorMessage != null || errorCode != null;
    }

    /**
     * Returns true if this is a compensating transition.
     *
     * @return true if transitionType is a compensation type
     */
    public boolean isCompensation() {
        // A null transitionType yields false rather than throwing.
        return transitionType != null && transitionType.isCompensation();
    }

    /**
     * Returns true if this is a retry transition.
     *
     * @return true if transitionType indicates a retry
     */
    public boolean isRetry() {
        // A null transitionType yields false rather than throwing.
        return transitionType != null && transitionType.isRetry();
    }

    /**
     * Builder for constructing PurchaseStateHistory instances with named parameters.
     */
    public static class Builder {
        /**
         * build() validates nothing. However, the repository's save() dereferences toState and
         * createdAt, so toState must be set before saving.
         */
        private Long id;
        private String purchaseId;
        private PurchaseState fromState;
        private PurchaseState toState;
        private PurchaseStateTransition transitionType;
        private String triggeredBy;
        private String errorMessage;
        private String errorCode;
        private Map<String, Object> metadata;
        private Instant createdAt;
        private String idempotencyKey;

        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        public Builder purchaseId(String purchaseId) {
            this.purchaseId = purchaseId;
            return this;
        }

        public Builder fromState(PurchaseState fromState) {
            this.fromState = fromState;
            return this;
        }

        public Builder toState(PurchaseState toState) {
            this.toState = toState;
            return this;
        }

        public Builder transitionType(PurchaseStateTransition transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public Builder triggeredBy(String triggeredBy) {
            this.triggeredBy = triggeredBy;
            return this;
        }

        /**
         * The trigger shortcuts share one field with triggeredBy(String). The last call wins.
         */
        public Builder triggeredByUser() {
            this.triggeredBy = TRIGGERED_BY_USER;
            return this;
        }

        public Builder triggeredBySystem() {
            this.triggeredBy = TRIGGERED_BY_SYSTEM;
            return this;
        }

        public Builder triggeredByScheduler() {
            this.triggeredBy = TRIGGERED_BY_SCHEDULER;
            return this;
        }

        public Builder triggeredByRecoveryJob() {
            this.triggeredBy = TRIGGERED_BY_RECOVERY_JOB;
            return this;
        }

        public Builder triggeredByWebhook() {
            this.triggeredBy = TRIGGERED_BY_WEBHOOK;
            return this;
        }

        public Builder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        /**
         * Sets error details from an exception.
         *
         * @param e the exception that caused the error
         * @return this builder
         */
        public Builder error(Throwable e) {
            // This may be null for exceptions without a message.
            this.errorMessage = e.getMessage();
            // Non-coded exceptions leave any errorCode already set on the builder untouched.
            if (e instanceof CodedError coded) {
                this.errorCode = coded.getCode();
            }
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder idempotencyKey(String idempotencyKey) {
            this.idempotencyKey = idempotencyKey;
            return this;
        }

        public PurchaseStateHistory build() {
            // Default createdAt to now if not specified
            if (createdAt == null) {
                // The default is written back into the builder, so calling build() again reuses
                // the same instant.
                createdAt = Instant.now();
            }
            return new PurchaseStateHistory(
                    id,
                    purchaseId,
                    fromState,
                    toState,
                    transitionType,
                    triggeredBy,
                    errorMessage,
                    errorCode,
                    metadata,
                    createdAt,
                    idempotencyKey
            );
        }
    }

    /**
     * Interface for exceptions that carry typed error codes.
     */
    public interface CodedError {
        String getCode();
    }
}
