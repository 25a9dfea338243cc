package xyz.lanlevio.gateway.core.atomic.saga;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.core.atomic.statemachine.SendState;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendStateMachine;

/**
 * Saga orchestrator for send flow with pivot-aware compensation.
 *
 * <p>Mirrors {@link SagaOrchestrator} (the purchase saga) but for the send
 * direction. Before the pivot, the send_token can be reclaimed at the mint.</p>
 *
 * <p><strong>Saga steps (forward):</strong></p>
 * <ol>
 *   <li>SPLIT_TOKEN - Split out the send_token</li>
 *   <li>DELIVER_DM - Deliver the send_token to the recipient</li>
 *   <li>FINALIZE - Send record completed (after pivot)</li>
 * </ol>
 */
@Component
public class SendSagaOrchestrator {

    private static final Logger log = LoggerFactory.getLogger(SendSagaOrchestrator.class);

    private final SendStateMachine stateMachine;

    public SendSagaOrchestrator(SendStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    /**
     * Saga step identifiers for the send flow.
     */
    public enum SagaStep {
        /** Split out the send_token */
        SPLIT_TOKEN(true, "Reclaim send_token at mint"),

        /** Deliver the send_token to the recipient */
        DELIVER_DM(true, "Reclaim send_token (DM not yet published)"),

        /** Finalize the send record */
        FINALIZE(false, null);

        private final boolean compensatable;
        private final String compensationDescription;

        SagaStep(boolean compensatable, String compensationDescription) {
            this.compensatable = compensatable;
            this.compensationDescription = compensationDescription;
        }

        public boolean isCompensatable() {
            return compensatable;
        }

        public String getCompensationDescription() {
            return compensationDescription;
        }

        /** Steps before the pivot are the ones whose send_token can still be reclaimed. */
        public boolean isBeforePivot() {
            return this == SPLIT_TOKEN || this == DELIVER_DM;
        }

        public boolean isAfterPivot() {
            // FINALIZE is the only step past the pivot, and the two predicates together cover all
            // three steps.
            return this == FINALIZE;
        }
    }

    /**
     * Result of a saga step execution.
     */
    public record StepResult(
            SagaStep step,
            boolean success,
            String error,
            Map<String, Object> data
    ) {
        /**
         * data stays null unless a caller supplies it.
         */
        public static StepResult success(SagaStep step) {
            return new StepResult(step, true, null, null);
        }

        public static StepResult success(SagaStep step, Map<String, Object> data) {
            return new StepResult(step, true, null, data);
        }

        public static StepResult failure(SagaStep step, String error) {
            return new StepResult(step, false, error, null);
        }

        public static StepResult failure(SagaStep step, Throwable e) {
            return new StepResult(step, false, e.getMessage(), null);
        }
    }

    /**
     * True if the send's current state is before the pivot.
     */
    public boolean isBeforePivot(String sendId) {
        // An unknown send id counts as not before the pivot.
        SendState state = stateMachine.getCurrentState(sendId);
        return state != null && state.isBeforePivot();
    }

    /**
     * Get the current saga step based on send state.
     */
    public SagaStep getCurrentStep(String sendId) {
        SendState state = stateMachine.getCurrentState(sendId);
        if (state == null) {
            return null;
        }

        // The switch has no default, so each new SendState must be mapped here before this
        // compiles. RECLAIM_READY and the DM retry states stay on DELIVER_DM, the last step whose
        // token can still be reclaimed.
        return switch (state) {
            case INITIATED, SPLITTING, SPLIT_ERROR -> SagaStep.SPLIT_TOKEN;
            case TOKEN_HELD, DM_ERROR, DM_RETRY_PENDING, RECLAIM_READY -> SagaStep.DELIVER_DM;
            case DM_SENT -> SagaStep.FINALIZE;
            // Terminal states return null, which cannot be told apart from an unknown send id.
            case COMPLETED, RECLAIMED, CANCELLED, FAILED, EXPIRED -> null;
        };
    }

    /**
     * Whether the send's current state is reclaimable.
     */
    public boolean canReclaim(String sendId) {
        // SendState decides reclaimability, not the saga step, and an unknown id returns false.
        SendState state = stateMachine.getCurrentState(sendId);
        return state != null && state.isReclaimable();
    }

    /**
     * Log saga step for observability.
     */
    public void logSagaProgress(String sendId, SagaStep step, StepResult result) {
        // result must not be null, or this throws before anything is logged.
        if (result.success()) {
            log.info("send_saga_step_completed send_id={} step={} pivot_crossed={}",
                    sendId, step, step.isAfterPivot());
        } else {
            log.warn("send_saga_step_failed send_id={} step={} error={} compensatable={}",
                    sendId, step, result.error(), step.isCompensatable());
        }
    }
}
