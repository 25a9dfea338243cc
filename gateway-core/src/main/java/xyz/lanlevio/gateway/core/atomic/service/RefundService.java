package xyz.lanlevio.gateway.core.atomic.service;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.core.atomic.client.NostrQueryClient;
import xyz.lanlevio.gateway.core.atomic.client.WalletPortAdapter;
import xyz.lanlevio.gateway.core.atomic.metrics.AtomicPurchaseMetrics;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseState;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateTransition;

/**
 * Refund-first policy for atomic vouchers path.
 *
 * <p>Refund priority:
 * <ol>
 *   <li>If lud16 found → attempt automatic refund via Lightning</li>
 *   <li>If no lud16 or payment fails → park in REFUND_READY for customer claim</li>
 *   <li>If voucher issued → refund refused</li>
 * </ol>
 *
 * <p>This service centralizes refund behavior with observability via metrics.
 */
@Service
@Slf4j
public class RefundService {

    private final PurchaseStateMachine stateMachine;
    private final EscrowWalletService escrowWalletService;
    private final VoucherPurchaseJdbcRepository purchaseRepository;
    private final NostrQueryClient nostrQueryClient;
    private final WalletPortAdapter walletPortAdapter;
    private final AtomicPurchaseMetrics metrics;

    public RefundService(
            PurchaseStateMachine stateMachine,
            EscrowWalletService escrowWalletService,
            @Qualifier("jdbcVoucherPurchaseRepository") VoucherPurchaseJdbcRepository purchaseRepository,
            NostrQueryClient nostrQueryClient,
            WalletPortAdapter walletPortAdapter,
            AtomicPurchaseMetrics metrics) {
        this.stateMachine = stateMachine;
        this.escrowWalletService = escrowWalletService;
        this.purchaseRepository = purchaseRepository;
        this.nostrQueryClient = nostrQueryClient;
        this.walletPortAdapter = walletPortAdapter;
        this.metrics = metrics;
    }

    /**
     * Processes a refund for a purchase using refund-first policy.
     *
     * State machine mapping:
     * - VOUCHER_CREATED  → refused (voucher issued)
     * - PAYMENT_ERROR    → refused (voucher issued)
     * - VOUCHER_ERROR    → transitions via REFUND_VOUCHER_FAILED
     * - ESCROW_HELD      → transitions via REFUND_FROM_ESCROW
     * - MANUAL_ATTENTION → transitions via REFUND_MANUAL
     *
     * @param purchaseId the purchase to refund
     * @param triggeredBy who/what triggered the refund (for audit)
     * @return refund result with actual refund method used
     * @throws PurchaseNotFoundException if purchase doesn't exist
     * @throws InvalidPurchaseStateException if state doesn't allow refund
     */
    public RefundResult processRefund(String purchaseId, String triggeredBy) {
        log.info("refund_process_start purchase_id={} triggered_by={}", purchaseId, triggeredBy);

        var purchaseOpt = purchaseRepository.findById(purchaseId);
        if (purchaseOpt.isEmpty()) {
            throw new PurchaseNotFoundException("Purchase not found: " + purchaseId);
        }

        var purchase = purchaseOpt.get();
        // valueOf throws IllegalArgumentException for a stored state name the enum does not know,
        // and NullPointerException if the stored state is null. Either one escapes before any
        // refund work starts.
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        // Valid union of states any entry path to processRefund may see.
        if (!currentState.isRefundable()) {
            throw new InvalidPurchaseStateException(
                    "Purchase " + purchaseId + " in state " + currentState + " is not refundable");
        }

        // No refund attempt once a voucher has been issued.
        // Only VOUCHER_CREATED/PAYMENT_ERROR carry issued voucher tokens.
        if (hasIssuedVoucher(currentState)) {
            metrics.recordRefund("voucher_issued", "refused");
            log.warn("refund_refused_voucher_issued purchase_id={} state={} client_mint={} triggered_by={}",
                    purchaseId, currentState, purchase.clientMintAttemptId() != null, triggeredBy);
            throw new InvalidPurchaseStateException(
                    VOUCHER_ISSUED_REASON + ": purchase " + purchaseId + " in state " + currentState
                    + " has an issued voucher that cannot be revoked; it pays the merchant or is resolved by an operator");
        }

        // Invalidate the voucher if appropriate (best-effort, before transitioning)
        invalidateVoucherIfRequired(purchase);

        // Try lud16-based automatic refund first
        Optional<String> customerLud16 = lookupCustomerLud16(purchase.customerPubkey());

        // An empty result covers a blank pubkey, a missing profile, a blank lud16 and a failed
        // lookup. All four park the purchase in REFUND_READY.
        if (customerLud16.isPresent()) {
            return attemptAutoRefund(purchase, customerLud16.get(), triggeredBy);
        } else {
            // No lud16 found, park in REFUND_READY for customer claim
            return markRefundReady(purchase, triggeredBy);
        }
    }

    /**
     * Convenience method for voucher failure refunds.
     */
    public RefundResult processVoucherFailureRefund(String purchaseId, String triggeredBy) {
        // The three convenience entry points differ only in their log line. Each one runs the full
        // processRefund checks.
        log.info("refund_voucher_failure purchase_id={}", purchaseId);
        return processRefund(purchaseId, triggeredBy);
    }

    /**
     * Convenience method for payment failure refunds.
     */
    public RefundResult processPaymentFailureRefund(String purchaseId, String triggeredBy) {
        log.info("refund_payment_failure purchase_id={}", purchaseId);
        return processRefund(purchaseId, triggeredBy);
    }

    /**
     * Convenience method for expired purchase refunds.
     */
    public RefundResult processExpiredRefund(String purchaseId, String triggeredBy) {
        log.info("refund_expired purchase_id={}", purchaseId);
        return processRefund(purchaseId, triggeredBy);
    }

    /**
     * Processes a customer's claim for a pending refund.
     *
     * @param purchaseId the purchase to claim refund for
     * @param customerPubkey customer's pubkey (must match purchase)
     * @param customerLnbitsAdminKey customer's LNbits admin key (currently unused)
     * @param triggeredBy who/what triggered the claim
     * @return refund result
     */
    public RefundResult claimRefund(
            String purchaseId,
            String customerPubkey,
            String customerLnbitsAdminKey,
            String triggeredBy) {

        log.info("refund_claim_start purchase_id={} customer={}", purchaseId, truncatePubkey(customerPubkey));

        var purchaseOpt = purchaseRepository.findById(purchaseId);
        if (purchaseOpt.isEmpty()) {
            throw new PurchaseNotFoundException("Purchase not found: " + purchaseId);
        }

        var purchase = purchaseOpt.get();
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        if (!currentState.isRefundClaimable()) {
            throw new InvalidPurchaseStateException(
                    "Purchase " + purchaseId + " in state " + currentState + " is not claimable");
        }

        // The comparison is exact and case-sensitive. The same key in a different letter case is
        // rejected as unauthorized.
        if (!customerPubkey.equals(purchase.customerPubkey())) {
            throw new UnauthorizedClaimException(
                    "Customer " + truncatePubkey(customerPubkey) + " is not authorized to claim refund for purchase " + purchaseId);
        }

        // Lookup customer's current lud16 (may have changed or may now be available)
        Optional<String> customerLud16 = lookupCustomerLud16(customerPubkey);

        // Returns without a transition, so the purchase stays REFUND_READY and the claim can be
        // retried. A null stored amount is reported as 0.
        if (customerLud16.isEmpty()) {
            log.warn("refund_claim_no_lud16 purchase_id={} customer={}", purchaseId, truncatePubkey(customerPubkey));
            return new RefundResult(
                    purchaseId,
                    purchase.amountSats() != null ? purchase.amountSats() : 0,
                    PurchaseState.REFUND_READY,
                    RefundMethod.PENDING_CLAIM,
                    null,
                    "No Lightning address found for customer. Update your Nostr profile and try again."
            );
        }

        // Process the claimed refund
        var escrow = escrowWalletService.getEscrowByPurchase(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("No escrow found for purchase " + purchaseId));

        // The claim uses the same escrow payout as the automatic path, addressed to the lud16
        // looked up now, not to any earlier one.
        var escrowRefund = escrowWalletService.refundToCustomer(
                escrow.escrowId(),
                customerLud16.get(),
                "Refund claim for " + purchaseId
        );

        if (escrowRefund.success()) {
            // The expected from-state is given explicitly as REFUND_READY. This pins the
            // transition to the state that was checked above.
            PurchaseState newState = stateMachine.transition(
                    purchaseId,
                    PurchaseState.REFUND_READY,
                    PurchaseState.REFUNDED,
                    PurchaseStateTransition.REFUND_CLAIM,
                    triggeredBy
            );

            metrics.recordRefund("claim", "success");
            metrics.recordRefundAmount(escrowRefund.amountSats());
            metrics.recordPurchaseRefunded();

            log.info("refund_claim_success purchase_id={} amount_sats={}", purchaseId, escrowRefund.amountSats());
            return new RefundResult(
                    purchaseId,
                    escrowRefund.amountSats(),
                    newState,
                    RefundMethod.CLAIMED,
                    escrowRefund.paymentHash(),
                    "Refund claimed successfully"
            );
        } else {
            metrics.recordRefund("claim", "failed");
            log.warn("refund_claim_failed purchase_id={} message={}", purchaseId, escrowRefund.message());
            // On a failed payout the state is left unchanged and no transition is made, so the
            // customer may claim again.
            return new RefundResult(
                    purchaseId,
                    escrowRefund.amountSats(),
                    PurchaseState.REFUND_READY,
                    RefundMethod.PENDING_CLAIM,
                    null,
                    "Refund claim failed: " + escrowRefund.message()
            );
        }
    }

    /**
     * Whether the state means a voucher has already been issued to the customer.
     */
    static boolean hasIssuedVoucher(PurchaseState state) {
        return state == PurchaseState.VOUCHER_CREATED || state == PurchaseState.PAYMENT_ERROR;
    }

    /**
     * Lookup customer's Lightning address from Nostr profile.
     */
    private Optional<String> lookupCustomerLud16(String customerPubkey) {
        // A null or blank pubkey returns empty without a network call.
        if (customerPubkey == null || customerPubkey.isBlank()) {
            return Optional.empty();
        }

        // Any exception from the profile query is logged and treated as no lud16. A lookup outage
        // therefore parks the refund instead of failing the request.
        try {
            return nostrQueryClient.getProfile(customerPubkey, false)
                    .map(profile -> profile.lud16())
                    .filter(lud16 -> lud16 != null && !lud16.isBlank());
        } catch (Exception e) {
            log.warn("refund_lud16_lookup_failed pubkey={} error={}", truncatePubkey(customerPubkey), e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Attempts automatic refund via Lightning and transitions through the state machine.
     */
    private RefundResult attemptAutoRefund(
            VoucherPurchaseJdbcRepository.VoucherPurchase purchase,
            String customerLud16,
            String triggeredBy) {

        String purchaseId = purchase.purchaseId();
        // The state comes from the record loaded by the caller and is not re-read. The state
        // machine transition gets it as the expected from-state.
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        var escrow = escrowWalletService.getEscrowByPurchase(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("No escrow found for purchase " + purchaseId));

        var escrowRefund = escrowWalletService.refundToCustomer(
                escrow.escrowId(),
                customerLud16,
                "Auto-refund for " + purchaseId
        );

        if (escrowRefund.success()) {
            // Determine the correct transition based on current state
            PurchaseStateTransition transition = getRefundTransition(currentState);
            PurchaseState newState = stateMachine.transition(
                    purchaseId,
                    currentState,
                    PurchaseState.REFUNDED,
                    transition,
                    triggeredBy
            );

            metrics.recordRefund("auto_lud16", "success");
            metrics.recordRefundAmount(escrowRefund.amountSats());
            metrics.recordPurchaseRefunded();

            log.info("refund_auto_success purchase_id={} amount_sats={} lud16={}",
                    purchaseId, escrowRefund.amountSats(), customerLud16);
            return new RefundResult(
                    purchaseId,
                    escrowRefund.amountSats(),
                    newState,
                    RefundMethod.AUTO_LUD16,
                    escrowRefund.paymentHash(),
                    "Auto-refund sent to " + customerLud16
            );
        } else {
            // A failed payout falls back to the same parking path as a missing lud16. The caller
            // gets PENDING_CLAIM, not an error.
            log.warn("refund_auto_failed purchase_id={} falling_back_to_refund_ready", purchaseId);
            return markRefundReady(purchase, triggeredBy);
        }
    }

    /**
     * Marks purchase as REFUND_READY for customer-claimed refund.
     */
    private RefundResult markRefundReady(
            VoucherPurchaseJdbcRepository.VoucherPurchase purchase,
            String triggeredBy) {

        String purchaseId = purchase.purchaseId();
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        PurchaseStateTransition transition = getRefundReadyTransition(currentState);
        PurchaseState newState = stateMachine.transition(
                purchaseId,
                currentState,
                PurchaseState.REFUND_READY,
                transition,
                triggeredBy
        );

        metrics.recordRefund("refund_ready", "parked");

        // A null stored amount is reported as 0. It is not treated as an error.
        long amountSats = purchase.amountSats() != null ? purchase.amountSats() : 0;
        log.info("refund_marked_ready purchase_id={} amount_sats={}", purchaseId, amountSats);

        return new RefundResult(
                purchaseId,
                amountSats,
                newState,
                RefundMethod.PENDING_CLAIM,
                null,
                "Refund available for customer to claim"
        );
    }

    /**
     * Voids the voucher and clears its cached token when the purchase is in VOUCHER_ERROR.
     */
    private void invalidateVoucherIfRequired(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        // Without a voucher id there is nothing to void and the token is left as it is.
        if (purchase.voucherId() == null || purchase.voucherId().isBlank()) {
            // No voucher to invalidate
            return;
        }

        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        // Only a failed voucher is voided here
        if (currentState != PurchaseState.VOUCHER_ERROR) {
            return;
        }

        // If clearToken throws here, or in the catch below, the exception propagates out of
        // processRefund before any state transition.
        try {
            log.info("refund_invalidate_voucher purchase_id={} voucher_id={}",
                    purchase.purchaseId(), purchase.voucherId());

            // Mark the voucher as voided in the tracking system
            walletPortAdapter.voidVoucher(purchase.voucherId());

            // Clear the cached token so the customer cannot accidentally
            // redeem a voided voucher.
            purchaseRepository.clearToken(purchase.purchaseId());
        } catch (Exception e) {
            log.warn("refund_invalidate_voucher_failed purchase_id={} voucher_id={} error={}",
                    purchase.purchaseId(), purchase.voucherId(), e.getMessage());
            // Still clear the token — a voided voucher should not remain in
            // the cache even if the tracking call failed.
            purchaseRepository.clearToken(purchase.purchaseId());
        }
    }

    /**
     * Maps current state to the appropriate refund transition.
     */
    private PurchaseStateTransition getRefundTransition(PurchaseState currentState) {
        // The target state is always REFUNDED. Only the transition label recorded for audit varies
        // with the starting state.
        return switch (currentState) {
            case ESCROW_HELD -> PurchaseStateTransition.REFUND_FROM_ESCROW;
            case VOUCHER_ERROR -> PurchaseStateTransition.REFUND_VOUCHER_FAILED;
            case VOUCHER_CREATED -> PurchaseStateTransition.REFUND_VOUCHER_CREATED;
            case PAYMENT_ERROR -> PurchaseStateTransition.REFUND_PAYMENT_FAILED;
            case MANUAL_ATTENTION -> PurchaseStateTransition.REFUND_MANUAL;
            default -> throw new InvalidPurchaseStateException(
                    "No refund transition from state " + currentState);
        };
    }

    /**
     * Maps current state to the appropriate refund-ready transition.
     */
    private PurchaseStateTransition getRefundReadyTransition(PurchaseState currentState) {
        // Any state not listed, including MANUAL_ATTENTION, cannot be parked and throws.
        return switch (currentState) {
            case ESCROW_HELD -> PurchaseStateTransition.REFUND_READY_FROM_ESCROW;
            case VOUCHER_ERROR -> PurchaseStateTransition.REFUND_READY_VOUCHER_FAILED;
            case VOUCHER_CREATED -> PurchaseStateTransition.REFUND_READY_VOUCHER_CREATED;
            case PAYMENT_ERROR -> PurchaseStateTransition.REFUND_READY_PAYMENT_FAILED;
            default -> throw new InvalidPurchaseStateException(
                    "No refund-ready transition from state " + currentState);
        };
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey == null) return "null";
        // Pubkeys longer than 12 characters are cut to their first 12 plus "...". For example, a
        // 64-character key is logged as 15 characters. A key of 12 characters or fewer is logged
        // unchanged.
        return pubkey.length() > 12 ? pubkey.substring(0, 12) + "..." : pubkey;
    }

    /**
     * Result of a refund or claim operation.
     */
    public record RefundResult(
            String purchaseId,
            long amountSats,
            PurchaseState state,
            RefundMethod method,
            String paymentHash,
            String message
    ) {
        /**
         * Only a payout that was actually sent counts as completed. PENDING_CLAIM and NONE both
         * return false.
         */
        public boolean completed() {
            return method == RefundMethod.AUTO_LUD16 || method == RefundMethod.CLAIMED;
        }

        public boolean isPendingClaim() {
            return method == RefundMethod.PENDING_CLAIM;
        }

        /**
         * This is based on the result's state, not its method, so it can be true alongside any
         * method.
         */
        public boolean isManualAttention() {
            return state == PurchaseState.MANUAL_ATTENTION;
        }
    }

    /**
     * Method used for refund.
     */
    public enum RefundMethod {
        AUTO_LUD16,      // Automatic via lud16
        PENDING_CLAIM,   // Parked in REFUND_READY
        CLAIMED,         // Customer claimed
        NONE             // No refund
    }

    /**
     * Exception when purchase not found.
     */
    public static class PurchaseNotFoundException extends RuntimeException {
        public PurchaseNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Exception when purchase state doesn't allow the operation.
     */
    public static class InvalidPurchaseStateException extends RuntimeException {
        public InvalidPurchaseStateException(String message) {
            super(message);
        }
    }

    /**
     * Exception when customer not authorized to claim.
     */
    public static class UnauthorizedClaimException extends RuntimeException {
        public UnauthorizedClaimException(String message) {
            super(message);
        }
    }

    /**
     * This string prefixes the refusal message thrown for issued vouchers, so a caller can tell
     * that refusal apart from other invalid-state errors.
     */
    public static final String VOUCHER_ISSUED_REASON = "voucher_issued_not_refundable";

}
