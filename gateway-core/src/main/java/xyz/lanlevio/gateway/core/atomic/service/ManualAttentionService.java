package xyz.lanlevio.gateway.core.atomic.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseState;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateTransition;

/**
 * Operator resolution for purchases stuck in {@link PurchaseState#MANUAL_ATTENTION}
 * with escrow still held.
 *
 * <p>Two resolutions, both funnelled through the state machine's own edge rules,
 * never a direct status write:
 * <ul>
 *   <li><b>retry-payout</b> — re-enters the payout path
 *       ({@code MANUAL_PAYOUT_RETRY}) and re-drives it.</li>
 *   <li><b>force-refund</b> — a human-attested refund
 *       ({@code REFUND_READY_MANUAL} → {@code REFUND_READY}); the normal refund
 *       flow then runs.</li>
 * </ul>
 *
 * <p>Everything here is auditable: the transition carries {@code triggeredBy=OPERATOR}
 * and an audit payload (operator, action, note, issue, and for refunds the voucher
 * disposition, client-mint flag and voucher id).
 */
@Service
public class ManualAttentionService {

    private static final Logger log = LoggerFactory.getLogger(ManualAttentionService.class);

    /** Actor recorded on the FSM transition for operator resolutions. */
    static final String TRIGGERED_BY = "OPERATOR";

    /** Maximum length of the operator's audit note. */
    static final int MAX_NOTE_LENGTH = 500;

    /** What the operator learned about the voucher that never reached the customer. */
    public enum VoucherDisposition {
        /**
         * The voucher never left the gateway — safe to refund. Refused for a
         * client-mint purchase.
         */
        NOT_DELIVERED,
        /** The voucher was reclaimed — safe to refund. */
        RECLAIMED
    }

    private final PurchaseStateMachine stateMachine;
    private final VoucherPurchaseJdbcRepository purchaseRepository;
    private final EscrowWalletService escrowWalletService;
    private final AtomicPurchaseService atomicPurchaseService;

    public ManualAttentionService(PurchaseStateMachine stateMachine,
                                  @Qualifier("jdbcVoucherPurchaseRepository") VoucherPurchaseJdbcRepository purchaseRepository,
                                  EscrowWalletService escrowWalletService,
                                  AtomicPurchaseService atomicPurchaseService) {
        this.stateMachine = stateMachine;
        this.purchaseRepository = purchaseRepository;
        this.escrowWalletService = escrowWalletService;
        this.atomicPurchaseService = atomicPurchaseService;
    }

    /**
     * The MANUAL_ATTENTION backlog. An empty list is the healthy state.
     */
    public List<VoucherPurchaseJdbcRepository.VoucherPurchase> list(int limit) {
        return purchaseRepository.findByStatusIn(List.of(PurchaseState.MANUAL_ATTENTION.name()), limit);
    }

    /**
     * Re-run the payout for a stuck purchase.
     *
     * <p>Transitions through {@code MANUAL_PAYOUT_RETRY}, resets the retry count and
     * then delegates to {@link AtomicPurchaseService#processAfterEscrowWork}.
     * Only allowed while the escrow is still {@code HELD}, so a release that already
     * happened is never paid again.
     */
    public PurchaseState retryPayout(String purchaseId, String operator, String note) {
        VoucherPurchaseJdbcRepository.VoucherPurchase p = requireResolvable(purchaseId, operator, note);

        Map<String, Object> audit = audit(operator, "retry_payout", note);
        audit.put("client_mint", p.clientMintAttemptId() != null);

        // The state machine edge is taken first. If it rejects the transition, the retry count is
        // not reset and the payout is not re-driven.
        stateMachine.transition(purchaseId, PurchaseStateTransition.MANUAL_PAYOUT_RETRY,
                TRIGGERED_BY, null, audit);
        // Fresh retry budget for the re-driven payout.
        purchaseRepository.resetRetryCount(purchaseId);

        log.warn("manual_attention_retry_payout purchase_id={} operator={}", purchaseId, operator);
        // The payout runs synchronously, so the state read afterwards reflects its outcome.
        atomicPurchaseService.processAfterEscrowWork(purchaseId);
        return stateMachine.getCurrentState(purchaseId);
    }

    /**
     * Attest a refund: {@code MANUAL_ATTENTION} → {@code REFUND_READY}, after which
     * the ordinary refund flow runs.
     *
     * <p>Refused while the escrow is not still {@code HELD}. A {@code client_mint}
     * voucher can only be refunded when the operator attests
     * {@link VoucherDisposition#RECLAIMED}, since the customer holds it.
     */
    public PurchaseState openRefund(String purchaseId, String operator,
                                    VoucherDisposition disposition, String note) {
        VoucherPurchaseJdbcRepository.VoucherPurchase p = requireResolvable(purchaseId, operator, note);

        // A null disposition is refused before any audit entry or transition is made.
        if (disposition == null) {
            throw new ResolutionRefusedException("voucher_disposition_required",
                    "state what happened to the voucher before escrow can go back");
        }
        boolean clientMint = p.clientMintAttemptId() != null;
        if (clientMint && disposition == VoucherDisposition.NOT_DELIVERED) {
            // A client-mint voucher is held by the customer, so "NOT_DELIVERED" would
            // refund someone holding the voucher.
            throw new ResolutionRefusedException("client_mint_voucher_always_delivered",
                    "a client-mint voucher is held by the customer; only RECLAIMED can release escrow");
        }

        Map<String, Object> audit = audit(operator, "open_refund", note);
        audit.put("voucher_disposition", disposition.name());
        audit.put("client_mint", clientMint);
        // `String.valueOf` records a null voucher id as the text "null" rather than omitting the
        // key.
        audit.put("voucher_id", String.valueOf(p.voucherId()));

        // The token is cleared only after the transition succeeds. A rejected transition leaves
        // the token in place.
        stateMachine.transition(purchaseId, PurchaseStateTransition.REFUND_READY_MANUAL,
                TRIGGERED_BY, null, audit);
        // A refunded purchase must not keep token material.
        purchaseRepository.clearToken(purchaseId);

        log.warn("manual_attention_open_refund purchase_id={} operator={} disposition={} client_mint={}",
                purchaseId, operator, disposition, clientMint);
        // The constant is returned without re-reading the state. The refund itself runs later
        // through the ordinary flow.
        return PurchaseState.REFUND_READY;
    }

    /** The one gate both resolutions share: a human, a real reason, a stuck row, a held escrow. */
    private VoucherPurchaseJdbcRepository.VoucherPurchase requireResolvable(String purchaseId,
                                                                            String operator, String note) {
        // All input checks run before the purchase is read, and no check writes anything. A
        // refusal therefore leaves the purchase untouched.
        if (operator == null || operator.isBlank()) {
            throw new ResolutionRefusedException("operator_unknown",
                    "no authenticated operator");
        }
        if (note == null || note.isBlank()) {
            throw new ResolutionRefusedException("note_required",
                    "a resolution needs a note for the audit trail");
        }
        // The limit counts UTF-16 chars, so a note of exactly 500 is accepted and 501 is refused.
        if (note.length() > MAX_NOTE_LENGTH) {
            throw new ResolutionRefusedException("note_too_long",
                    "note is limited to " + MAX_NOTE_LENGTH + " characters");
        }

        VoucherPurchaseJdbcRepository.VoucherPurchase p = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new AtomicPurchaseService.PurchaseNotFoundException(
                        "Purchase not found: " + purchaseId));

        // The stored state is compared as a string against the enum name.
        if (!PurchaseState.MANUAL_ATTENTION.name().equals(p.currentState())) {
            throw new ResolutionRefusedException("not_in_manual_attention",
                    "purchase is " + p.currentState() + ", not MANUAL_ATTENTION");
        }

        Optional<EscrowEntry> escrow = escrowWalletService.getEscrowByPurchase(purchaseId);
        // A missing escrow is refused the same way as a non-HELD one, and the message reports it
        // as "missing".
        if (escrow.isEmpty() || escrow.get().status() != EscrowEntry.EscrowStatus.HELD) {
            throw new ResolutionRefusedException("escrow_not_held",
                    "escrow is " + escrow.map(e -> String.valueOf(e.status())).orElse("missing")
                            + "; only a purchase whose escrow is still HELD can be resolved here");
        }
        return p;
    }

    private static Map<String, Object> audit(String operator, String action, String note) {
        // Insertion order is kept, so the audit payload lists operator, action, note and issue
        // first, followed by the keys each caller adds.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("operator", operator);
        m.put("action", action);
        m.put("note", note);
        m.put("issue", "imani-gateway-core#94");
        return m;
    }

    /**
     * A resolution was refused. Carries a stable {@link #code()} naming the reason.
     */
    public static class ResolutionRefusedException extends RuntimeException {
        /**
         * The code is the stable reason token; the message is free text for people.
         */
        private final String code;

        public ResolutionRefusedException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String code() {
            return code;
        }
    }
}
