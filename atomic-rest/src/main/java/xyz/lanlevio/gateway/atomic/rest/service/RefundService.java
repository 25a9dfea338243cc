package xyz.lanlevio.gateway.atomic.rest.service;

import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.atomic.rest.client.NostrQueryClient;
import xyz.lanlevio.gateway.atomic.rest.client.WalletPortAdapter;
import xyz.lanlevio.gateway.atomic.rest.metrics.AtomicPurchaseMetrics;
import xyz.lanlevio.gateway.atomic.rest.statemachine.PurchaseState;
import xyz.lanlevio.gateway.atomic.rest.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.atomic.rest.statemachine.PurchaseStateTransition;

/**
 * REST-specific refund orchestration service for atomic voucher purchases.
 *
 * <h3>Refund Flow</h3>
 * <ol>
 *   <li>If CLIENT_MINT_ABANDONED and the mint quote may still be redeemable: move to MANUAL_ATTENTION</li>
 *   <li>If VOUCHER_CREATED, VOUCHER_ERROR or PAYMENT_ERROR state: invalidate voucher via the wallet port</li>
 *   <li>Look up customer's Lightning address (lud16) from the Nostr profile</li>
 *   <li>If lud16 found: refund to customer Lightning address</li>
 *   <li>If no lud16: transition to REFUND_READY (customer can claim later)</li>
 *   <li>On Lightning refund failure: transition to REFUND_READY</li>
 *   <li>Customer can claim REFUND_READY after Lightning address is configured</li>
 * </ol>
 *
 * <h3>REST-Specific Behavior</h3>
 * <ul>
 *   <li>Voucher invalidation is done via WalletPortAdapter</li>
 *   <li>Customer Lightning address lookup via NostrQueryClient</li>
 *   <li>REFUND_READY state allows customer to provide Lightning address later</li>
 * </ul>
 */
@Service
public class RefundService {

    private static final Logger log = LoggerFactory.getLogger(RefundService.class);

    private final PurchaseStateMachine stateMachine;
    private final EscrowWalletService escrowWalletService;
    private final VoucherPurchaseJdbcRepository purchaseRepository;
    private final NostrQueryClient nostrQueryClient;
    private final WalletPortAdapter walletPortAdapter;
    private final AtomicPurchaseMetrics metrics;

    public RefundService(PurchaseStateMachine stateMachine,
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
     * Executes refund for a purchase.
     *
     * <p>Attempts automatic refund via customer's Lightning address (lud16).
     * If no lud16 is available, transitions to REFUND_READY state for later claim.</p>
     *
     * @param purchaseId the purchase ID to refund
     * @param triggeredBy who triggered the refund (customer pubkey or "SYSTEM")
     * @return refund result including state and method
     */
    public RefundResult processRefund(String purchaseId, String triggeredBy) {
        log.info("refund_process_start purchase_id={} triggered_by={}", purchaseId, triggeredBy);

        // 1. Get purchase and validate state
        VoucherPurchaseJdbcRepository.VoucherPurchase purchase = purchaseRepository.findById(purchaseId)
            .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        // valueOf throws IllegalArgumentException if the stored state string matches no
        // PurchaseState constant. The same holds wherever the state is re-read from this snapshot.
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        // Refundability is checked before anything else. A non-refundable purchase throws here
        // with no escrow call, voucher change or transition.
        if (!currentState.isRefundable()) {
            throw new InvalidPurchaseStateException(
                "Purchase " + purchaseId + " in state " + currentState + " is not refundable");
        }

        // 1b. Guard CLIENT_MINT_ABANDONED: if the upstream Cashu quote is still not
        // expired, a redeemable token might still exist in the browser. Refuse to
        // auto-refund and push the purchase to MANUAL_ATTENTION for operator review.
        if (currentState == PurchaseState.CLIENT_MINT_ABANDONED) {
            // The guard must run before voucher invalidation and any payment. When it returns a
            // result, the purchase is already in MANUAL_ATTENTION and nothing is refunded.
            Optional<RefundResult> blocked = guardAbandonedClientMint(purchase, triggeredBy);
            if (blocked.isPresent()) {
                return blocked.get();
            }
        }

        // 2. Invalidate voucher if needed
        invalidateVoucherIfRequired(purchase);

        // 3. Look up customer's Lightning address
        Optional<String> customerLud16 = lookupCustomerLud16(purchase.customerPubkey());

        // Voucher invalidation has run by this point. A failure in VOUCHER_CREATED or
        // PAYMENT_ERROR would have thrown, so no payment follows it. A failure in VOUCHER_ERROR is
        // only logged, and the refund continues.
        if (customerLud16.isPresent()) {
            // 4a. Attempt automatic refund via Lightning address
            return attemptAutoRefund(purchase, customerLud16.get(), triggeredBy);
        } else {
            // 4b. No lud16 - transition to REFUND_READY for manual claim
            return markRefundReady(purchase, triggeredBy);
        }
    }

    /**
     * Process refund triggered by voucher creation failure.
     *
     * @param purchaseId the purchase ID
     * @param triggeredBy system trigger
     * @return refund result
     */
    public RefundResult processVoucherFailureRefund(String purchaseId, String triggeredBy) {
        // All three trigger-specific entry points differ only in their log event. The refund logic
        // and state checks are identical to processRefund.
        log.info("refund_voucher_failure purchase_id={}", purchaseId);
        return processRefund(purchaseId, triggeredBy);
    }

    /**
     * Process refund triggered by payment failure after voucher creation.
     *
     * @param purchaseId the purchase ID
     * @param triggeredBy system trigger
     * @return refund result
     */
    public RefundResult processPaymentFailureRefund(String purchaseId, String triggeredBy) {
        log.info("refund_payment_failure purchase_id={}", purchaseId);
        return processRefund(purchaseId, triggeredBy);
    }

    /**
     * Process refund triggered by reservation expiry.
     *
     * @param purchaseId the purchase ID
     * @param triggeredBy system trigger (SYSTEM)
     * @return refund result
     */
    public RefundResult processExpiredRefund(String purchaseId, String triggeredBy) {
        log.info("refund_expired purchase_id={}", purchaseId);
        return processRefund(purchaseId, triggeredBy);
    }

    /**
     * Claim a pending refund (REFUND_READY state).
     *
     * <p>Customer can claim after providing a Lightning address.</p>
     *
     * @param purchaseId the purchase ID
     * @param customerPubkey the claiming customer's pubkey
     * @param customerLnbitsAdminKey the customer's LNbits admin key (not used)
     * @param triggeredBy customer pubkey
     * @return refund result
     */
    public RefundResult claimRefund(String purchaseId, String customerPubkey,
                                    String customerLnbitsAdminKey, String triggeredBy) {
        // customerPubkey must be non-null. truncatePubkey tolerates null, but the ownership check
        // calls equals on it.
        log.info("refund_claim_start purchase_id={} customer={}", purchaseId, truncatePubkey(customerPubkey));

        // 1. Get purchase and validate state
        VoucherPurchaseJdbcRepository.VoucherPurchase purchase = purchaseRepository.findById(purchaseId)
            .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        // Claims use isRefundClaimable, not isRefundable. The transition below assumes the
        // from-state is REFUND_READY.
        if (!currentState.isRefundClaimable()) {
            throw new InvalidPurchaseStateException(
                "Purchase " + purchaseId + " in state " + currentState + " is not claimable");
        }

        // 2. Validate customer ownership
        if (!customerPubkey.equals(purchase.customerPubkey())) {
            // Ownership is checked before any address lookup or escrow call, so a foreign claimant
            // causes no payment attempt.
            throw new UnauthorizedClaimException(
                "Customer " + truncatePubkey(customerPubkey) + " is not authorized to claim refund for purchase " + purchaseId);
        }

        // 3. Look up customer's Lightning address (may have been updated)
        Optional<String> customerLud16 = lookupCustomerLud16(customerPubkey);

        // A missing address leaves the state unchanged and returns a result rather than throwing.
        // The customer can retry after updating the profile. A null stored amount is reported as
        // 0.
        if (customerLud16.isEmpty()) {
            log.warn("refund_claim_no_lud16 purchase_id={} customer={}", purchaseId, truncatePubkey(customerPubkey));
            return new RefundResult(
                purchaseId,
                purchase.amountSats() != null ? purchase.amountSats() : 0L,
                PurchaseState.REFUND_READY,
                RefundMethod.PENDING_CLAIM,
                null,
                "No Lightning address found for customer. Update your Nostr profile and try again."
            );
        }

        // 4. Execute refund to Lightning address
        EscrowEntry escrow = escrowWalletService.getEscrowByPurchase(purchaseId)
            .orElseThrow(() -> new PurchaseNotFoundException("No escrow found for purchase " + purchaseId));

        // A missing escrow entry throws before any payment is attempted.
        EscrowWalletService.RefundResult escrowRefund = escrowWalletService.refundToCustomer(
            escrow.escrowId(),
            customerLud16.get(),
            "Refund claim for " + purchaseId
        );

        // The state machine transition runs only after the escrow reports success. On failure no
        // transition is made, and the returned state is the constant REFUND_READY, not a re-read
        // value.
        if (escrowRefund.success()) {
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
     * Look up customer's Lightning address from their Nostr profile.
     *
     * @param customerPubkey the customer's Nostr pubkey (64-char hex)
     * @return the lud16 if present, empty otherwise
     */
    private Optional<String> lookupCustomerLud16(String customerPubkey) {
        // Null or blank pubkeys short-circuit without a network call.
        if (customerPubkey == null || customerPubkey.isBlank()) {
            return Optional.empty();
        }

        // Any lookup exception, and any profile whose lud16 is null or blank, is treated as "no
        // address". The caller then parks the refund instead of failing.
        try {
            return nostrQueryClient
                .getProfile(customerPubkey, false)
                .map(NostrProfileDto::lud16)
                .filter(lud16 -> lud16 != null && !lud16.isBlank());
        } catch (Exception e) {
            log.warn("refund_lud16_lookup_failed pubkey={} error={}", truncatePubkey(customerPubkey), e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Attempt automatic refund to customer's Lightning address.
     *
     * <p>Falls back to REFUND_READY if the escrow refund fails.</p>
     */
    private RefundResult attemptAutoRefund(VoucherPurchaseJdbcRepository.VoucherPurchase purchase,
                                           String customerLud16,
                                           String triggeredBy) {
        String purchaseId = purchase.purchaseId();
        // The state comes from the snapshot loaded in processRefund. Successful invalidation makes
        // no transition, so this still matches the stored state the state machine expects as its
        // from-state.
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        // Get escrow entry
        EscrowEntry escrow = escrowWalletService.getEscrowByPurchase(purchaseId)
            .orElseThrow(() -> new PurchaseNotFoundException("No escrow found for purchase " + purchaseId));

        // Attempt refund via escrow service
        EscrowWalletService.RefundResult escrowRefund = escrowWalletService.refundToCustomer(
            escrow.escrowId(),
            customerLud16,
            "Auto-refund for " + purchaseId
        );

        if (escrowRefund.success()) {
            // Transition to REFUNDED
            PurchaseStateTransition transition = getRefundTransition(currentState);
            PurchaseState newState = stateMachine.transition(
                purchaseId, currentState, PurchaseState.REFUNDED, transition, triggeredBy);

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
            // Lightning refund failed - transition to REFUND_READY for later claim
            log.warn("refund_auto_failed purchase_id={} falling_back_to_refund_ready", purchaseId);
            // There is no retry. A failed Lightning payment always becomes a REFUND_READY
            // transition.
            return markRefundReady(purchase, triggeredBy);
        }
    }

    /**
     * Mark purchase as REFUND_READY for later customer claim.
     */
    private RefundResult markRefundReady(VoucherPurchaseJdbcRepository.VoucherPurchase purchase,
                                         String triggeredBy) {
        String purchaseId = purchase.purchaseId();
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        // Determine transition
        PurchaseStateTransition transition = getRefundReadyTransition(currentState);

        // Transition state
        PurchaseState newState = stateMachine.transition(
            purchaseId, currentState, PurchaseState.REFUND_READY, transition, triggeredBy);

        metrics.recordRefund("refund_ready", "parked");

        // A null stored amount is reported as 0 in the result and log.
        long amountSats = purchase.amountSats() != null ? purchase.amountSats() : 0L;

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

    private void invalidateVoucherIfRequired(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        // With no voucher id, nothing is voided and the token is not cleared, whatever the state.
        if (purchase.voucherId() == null || purchase.voucherId().isBlank()) {
            return;  // No voucher to invalidate
        }

        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());
        // Only VOUCHER_CREATED, VOUCHER_ERROR and PAYMENT_ERROR carry a voucher that is voided
        // here. ESCROW_HELD, CLIENT_MINT_ABANDONED and MANUAL_ATTENTION skip invalidation.
        if (currentState != PurchaseState.VOUCHER_CREATED
            && currentState != PurchaseState.VOUCHER_ERROR
            && currentState != PurchaseState.PAYMENT_ERROR) {
            return;
        }

        // The token is cleared only after voidVoucher returns. An exception from either call lands
        // in the catch below.
        try {
            log.info("refund_invalidate_voucher purchase_id={} voucher_id={}",
                purchase.purchaseId(), purchase.voucherId());

            walletPortAdapter.voidVoucher(purchase.voucherId());

            // Clear token from database
            purchaseRepository.clearToken(purchase.purchaseId());

        } catch (Exception e) {
            log.error("refund_invalidate_voucher_failed purchase_id={} voucher_id={} error={}",
                purchase.purchaseId(), purchase.voucherId(), e.getMessage(), e);

            // If invalidation failed in VOUCHER_CREATED or PAYMENT_ERROR, move to MANUAL_ATTENTION
            if (currentState == PurchaseState.VOUCHER_CREATED || currentState == PurchaseState.PAYMENT_ERROR) {
                // The transition name depends on the state: VOUCHER_CREATED records
                // INVALIDATION_FAILED, and PAYMENT_ERROR records BURN_FAILED.
                PurchaseStateTransition transition = currentState == PurchaseState.VOUCHER_CREATED
                    ? PurchaseStateTransition.INVALIDATION_FAILED
                    : PurchaseStateTransition.BURN_FAILED;
                // This transition is always attributed to "SYSTEM", not to the caller's
                // triggeredBy.
                stateMachine.transition(
                    purchase.purchaseId(),
                    currentState,
                    PurchaseState.MANUAL_ATTENTION,
                    transition,
                    "SYSTEM"
                );
                metrics.recordPurchaseManualAttention();

                // The exception propagates out of processRefund, so no refund is paid for this
                // purchase.
                throw new VoucherInvalidationFailedException(
                    "Voucher invalidation failed for " + purchase.purchaseId() + ", moved to MANUAL_ATTENTION",
                    e);
            }
        }
    }

    private PurchaseStateTransition getRefundTransition(PurchaseState currentState) {
        return switch (currentState) {
            // A successful refund maps each refundable state to its own REFUNDED transition. Any
            // other state throws.
            case ESCROW_HELD -> PurchaseStateTransition.REFUND_FROM_ESCROW;
            case VOUCHER_ERROR -> PurchaseStateTransition.REFUND_VOUCHER_FAILED;
            case VOUCHER_CREATED -> PurchaseStateTransition.REFUND_VOUCHER_CREATED;
            case PAYMENT_ERROR -> PurchaseStateTransition.REFUND_PAYMENT_FAILED;
            case MANUAL_ATTENTION -> PurchaseStateTransition.REFUND_MANUAL;
            case CLIENT_MINT_ABANDONED -> PurchaseStateTransition.REFUND_CLIENT_MINT_ABANDONED;
            default -> throw new InvalidPurchaseStateException("No refund transition from state " + currentState);
        };
    }

    /**
     * MANUAL_ATTENTION has a refund transition but no refund-ready one. From MANUAL_ATTENTION, a
     * missing address or a failed payment ends in InvalidPurchaseStateException.
     */
    private PurchaseStateTransition getRefundReadyTransition(PurchaseState currentState) {
        return switch (currentState) {
            case ESCROW_HELD -> PurchaseStateTransition.REFUND_READY_FROM_ESCROW;
            case VOUCHER_ERROR -> PurchaseStateTransition.REFUND_READY_VOUCHER_FAILED;
            case VOUCHER_CREATED -> PurchaseStateTransition.REFUND_READY_VOUCHER_CREATED;
            case PAYMENT_ERROR -> PurchaseStateTransition.REFUND_READY_PAYMENT_FAILED;
            case CLIENT_MINT_ABANDONED -> PurchaseStateTransition.REFUND_READY_CLIENT_MINT_ABANDONED;
            default -> throw new InvalidPurchaseStateException("No refund-ready transition from state " + currentState);
        };
    }

    /**
     * Guards the auto-refund path for {@code CLIENT_MINT_ABANDONED} purchases.
     *
     * <p>If the upstream Cashu mint quote is still not expired at refund time, the
     * buyer's browser may still hold a redeemable token. Running the normal auto-
     * refund here could credit the buyer twice, so the attempt is gated:</p>
     * <ul>
     *   <li>no recorded expiry, or {@code now < quote_expires_at}: transition to
     *       {@code MANUAL_ATTENTION} and return a result without refunding.</li>
     *   <li>otherwise: let the standard refund flow proceed.</li>
     * </ul>
     *
     * @return {@code Optional.of(result)} when the refund must not proceed and
     *     {@code Optional.empty()} when the caller should continue with the
     *     standard refund flow.
     */
    private Optional<RefundResult> guardAbandonedClientMint(
            VoucherPurchaseJdbcRepository.VoucherPurchase purchase,
            String triggeredBy) {
        String purchaseId = purchase.purchaseId();

        // Missing expiry data is treated as redeemable below. Purchases without a recorded expiry
        // therefore always go to MANUAL_ATTENTION.
        Optional<java.time.Instant> quoteExpiry = purchaseRepository.findMintQuoteExpiresAt(purchaseId);

        // If no expiry is recorded, treat the quote as still redeemable.
        boolean stillRedeemable = quoteExpiry.isEmpty()
                ? true
                : java.time.Instant.now().isBefore(quoteExpiry.get());

        // Instant.isBefore is false at the exact expiry instant, so now == quote_expires_at counts
        // as expired and the normal refund proceeds.
        if (!stillRedeemable) {
            return Optional.empty();
        }

        log.warn("refund_client_mint_abandoned_still_redeemable purchase_id={} quote_expires_at={}",
                purchaseId, quoteExpiry.map(Object::toString).orElse("unknown"));

        // The from-state is fixed to CLIENT_MINT_ABANDONED. The caller invokes this only after
        // checking that state.
        PurchaseState newState = stateMachine.transition(
            purchaseId,
            PurchaseState.CLIENT_MINT_ABANDONED,
            PurchaseState.MANUAL_ATTENTION,
            PurchaseStateTransition.CLIENT_MINT_ABANDONED_UNEXPIRED,
            triggeredBy
        );

        long amountSats = purchase.amountSats() != null ? purchase.amountSats() : 0L;
        // RefundMethod.NONE makes completed() and isPendingClaim() false. isManualAttention()
        // reflects whatever state the transition returned.
        return Optional.of(new RefundResult(
            purchaseId,
            amountSats,
            newState,
            RefundMethod.NONE,
            null,
            "Client mint quote has not expired; the browser may still hold a redeemable token"
        ));
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey == null) return "null";
        // Keys longer than 12 characters keep their first 12 plus "...". A 64-char hex key logs as
        // 15 characters. Keys of 12 or fewer are logged whole.
        return pubkey.length() > 12 ? pubkey.substring(0, 12) + "..." : pubkey;
    }

    // ========================================================================
    // Result Records
    // ========================================================================

    /**
     * Refund method used for the transaction.
     */
    public enum RefundMethod {
        /** Automatic refund via Lightning address (lud16 from Nostr profile). */
        AUTO_LUD16,
        /** Refund parked pending customer claim (REFUND_READY state). */
        PENDING_CLAIM,
        /** Refund claimed by customer after providing Lightning address. */
        CLAIMED,
        /** No refund method available (e.g., MANUAL_ATTENTION). */
        NONE
    }

    /**
     * Result of a refund operation.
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
         * PENDING_CLAIM and NONE both count as not completed, even when the state moved.
         */
        public boolean completed() {
            return method == RefundMethod.AUTO_LUD16 || method == RefundMethod.CLAIMED;
        }

        public boolean isPendingClaim() {
            return method == RefundMethod.PENDING_CLAIM;
        }

        /**
         * This reads the state, not the method. A NONE result is reported as manual attention only
         * when its state is MANUAL_ATTENTION.
         */
        public boolean isManualAttention() {
            return state == PurchaseState.MANUAL_ATTENTION;
        }
    }

    // ========================================================================
    // Exceptions
    // ========================================================================

    public static class PurchaseNotFoundException extends RuntimeException {
        public PurchaseNotFoundException(String message) {
            super(message);
        }
    }

    public static class InvalidPurchaseStateException extends RuntimeException {
        public InvalidPurchaseStateException(String message) {
            super(message);
        }
    }

    public static class VoucherInvalidationFailedException extends RuntimeException {
        public VoucherInvalidationFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class UnauthorizedClaimException extends RuntimeException {
        public UnauthorizedClaimException(String message) {
            super(message);
        }
    }
}
