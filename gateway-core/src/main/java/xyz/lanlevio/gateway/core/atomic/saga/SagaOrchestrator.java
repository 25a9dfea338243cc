package xyz.lanlevio.gateway.core.atomic.saga;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseState;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;

/**
 * Saga orchestrator for purchase flow with compensation support.
 *
 * <p>The atomic voucher swap is a saga that must succeed or compensate as a unit.
 * Before the mint operation (pivot point), failures can be compensated by refunding
 * escrow. After the mint succeeds, compensation requires self-swap to invalidate
 * the voucher token.</p>
 *
 * <p><strong>Saga steps (forward):</strong></p>
 * <ol>
 *   <li>HOLD_ESCROW - Hold funds in escrow</li>
 *   <li>MINT_VOUCHER - Mint cashu token at face value</li>
 *   <li><strong>PIVOT POINT: Voucher now exists, cannot easily undo</strong></li>
 *   <li>RELEASE_PAYMENT - Pay merchant</li>
 *   <li>DELIVER_VOUCHER - Make token available to customer</li>
 *   <li>FINALIZE - Complete publishing, cleanup</li>
 * </ol>
 *
 * <p><strong>Compensation strategies:</strong></p>
 * <ul>
 *   <li>Simple refund from escrow</li>
 *   <li>Invalidate voucher via self-swap, then refund</li>
 * </ul>
 */
@Component
public class SagaOrchestrator {

    private static final Logger log = LoggerFactory.getLogger(SagaOrchestrator.class);

    private final PurchaseStateMachine stateMachine;

    public SagaOrchestrator(PurchaseStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    /**
     * Saga step identifiers for the purchase flow.
     */
    public enum SagaStep {
        /** Hold funds in escrow */
        HOLD_ESCROW(true, "Refund escrow to customer"),

        /** Mint cashu voucher token at face value */
        MINT_VOUCHER(true, "Invalidate voucher (self-swap burn)"),

        /** Release payment to merchant */
        RELEASE_PAYMENT(false, null),

        /** Deliver voucher to customer (availability) */
        DELIVER_VOUCHER(false, "Customer can claim via API"),

        /** Finalize and cleanup */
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

        /**
         * Check if this step is before the pivot point.
         */
        public boolean isBeforePivot() {
            // The two pivot predicates split the five steps with no overlap and no gap, so a new
            // step must be added to exactly one of them.
            return this == HOLD_ESCROW || this == MINT_VOUCHER;
        }

        /**
         * Check if this step is after the pivot point.
         */
        public boolean isAfterPivot() {
            return this == RELEASE_PAYMENT || this == DELIVER_VOUCHER || this == FINALIZE;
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
         * The data map is null, not empty, unless a caller supplies one, so readers of data() must
         * check for null.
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

        /**
         * Only the message is kept, and it can be null for exceptions built without one. The
         * throwable and its stack trace are dropped.
         */
        public static StepResult failure(SagaStep step, Throwable e) {
            return new StepResult(step, false, e.getMessage(), null);
        }
    }

    /**
     * Determines if the purchase is before the pivot point based on state.
     *
     * @param purchaseId the purchase identifier
     * @return true if purchase is before pivot, false otherwise or if no state is known
     */
    public boolean isBeforePivot(String purchaseId) {
        // An unknown purchase id gives false here and also from isAfterPivot, so a false from one
        // does not imply the other.
        PurchaseState state = stateMachine.getCurrentState(purchaseId);
        return state != null && state.isBeforePivot();
    }

    /**
     * Determines if the purchase has crossed the pivot point based on state.
     *
     * @param purchaseId the purchase identifier
     * @return true if purchase is after pivot, false otherwise
     */
    public boolean isAfterPivot(String purchaseId) {
        PurchaseState state = stateMachine.getCurrentState(purchaseId);
        return state != null && state.isAfterPivot();
    }

    /**
     * Get the current saga step based on purchase state.
     *
     * @param purchaseId the purchase identifier
     * @return the current saga step, or null if no state is known or in terminal state
     */
    public SagaStep getCurrentStep(String purchaseId) {
        PurchaseState state = stateMachine.getCurrentState(purchaseId);
        if (state == null) {
            return null;
        }

        // The switch expression has no default, so every PurchaseState must be listed and a new
        // state will not compile until it is mapped here. All client-side minting states count as
        // the mint step.
        return switch (state) {
            case INITIATED, ESCROW_PENDING -> SagaStep.HOLD_ESCROW;
            case ESCROW_HELD, VOUCHER_ERROR -> SagaStep.MINT_VOUCHER;
            case CLIENT_MINTING, CLIENT_MINT_TIMEOUT, CLIENT_MINT_ABANDONED -> SagaStep.MINT_VOUCHER;
            case VOUCHER_CREATED, PAYMENT_ERROR -> SagaStep.RELEASE_PAYMENT;
            case PAYMENT_RELEASED, DELIVERY_PENDING -> SagaStep.DELIVER_VOUCHER;
            case DELIVERED -> SagaStep.FINALIZE;
            // Terminal and hand-off states return null, the same as an unknown id, so null alone
            // does not tell the caller which case applies.
            case COMPLETED, REFUNDED, CANCELLED, EXPIRED, FAILED, MANUAL_ATTENTION, REFUND_READY -> null;
        };
    }

    /**
     * Check if compensation is needed based on current state.
     *
     * @param purchaseId the purchase identifier
     * @return true if compensation should be triggered
     */
    public boolean needsCompensation(String purchaseId) {
        // Only the two error states can return true, and only if PurchaseState also places them
        // before the pivot. ESCROW_HELD returns false even though getCompensationStrategy gives it
        // a strategy.
        PurchaseState state = stateMachine.getCurrentState(purchaseId);
        if (state == null) {
            return false;
        }

        // Compensation is triggered only for error states that are still before the pivot
        return (state == PurchaseState.VOUCHER_ERROR || state == PurchaseState.PAYMENT_ERROR)
                && state.isBeforePivot();
    }

    /**
     * Determine the compensation strategy based on pivot status.
     *
     * @param purchaseId the purchase identifier
     * @return the compensation strategy to use
     */
    public CompensationStrategy getCompensationStrategy(String purchaseId) {
        PurchaseState state = stateMachine.getCurrentState(purchaseId);
        // The pivot check runs first, so a state that PurchaseState places after the pivot gets
        // NONE even if it is one of the states tested below.
        if (state == null || !state.isBeforePivot()) {
            // No compensation if the state is unknown or the pivot has been crossed
            return CompensationStrategy.NONE;
        }

        if (state == PurchaseState.ESCROW_HELD) {
            // Escrow held but nothing else done - simple refund
            return CompensationStrategy.REFUND_ONLY;
        }

        if (state == PurchaseState.VOUCHER_ERROR) {
            return CompensationStrategy.REFUND_ONLY;
        }

        if (state == PurchaseState.VOUCHER_CREATED || state == PurchaseState.PAYMENT_ERROR) {
            // Voucher token created - must invalidate before refund
            return CompensationStrategy.INVALIDATE_THEN_REFUND;
        }

        // Any other state that passed the pivot check falls through to NONE.
        return CompensationStrategy.NONE;
    }

    /**
     * Compensation strategy to use based on pivot status.
     */
    public enum CompensationStrategy {
        /** No compensation needed */
        NONE,

        /** Simple refund from escrow (no voucher token to invalidate) */
        REFUND_ONLY,

        /** Invalidate voucher token first, then refund */
        INVALIDATE_THEN_REFUND
    }

    /**
     * Log saga step for observability.
     *
     * @param purchaseId the purchase identifier
     * @param step the current step
     * @param result the step result
     */
    public void logSagaProgress(String purchaseId, SagaStep step, StepResult result) {
        // result must not be null. The step argument is logged rather than result.step(), and
        // pivot_crossed is taken from that argument.
        if (result.success()) {
            log.info("saga_step_completed purchase_id={} step={} pivot_crossed={}",
                    purchaseId, step, step.isAfterPivot());
        } else {
            log.warn("saga_step_failed purchase_id={} step={} error={} compensatable={}",
                    purchaseId, step, result.error(), step.isCompensatable());
        }
    }

    /**
     * Log compensation execution.
     *
     * @param purchaseId the purchase identifier
     * @param strategy the compensation strategy used
     * @param success whether compensation succeeded
     */
    public void logCompensation(String purchaseId, CompensationStrategy strategy, boolean success) {
        // A failed compensation is logged at error level, above the warn used for a failed forward
        // step.
        if (success) {
            log.info("saga_compensation_completed purchase_id={} strategy={}", purchaseId, strategy);
        } else {
            log.error("saga_compensation_failed purchase_id={} strategy={}", purchaseId, strategy);
        }
    }
}
