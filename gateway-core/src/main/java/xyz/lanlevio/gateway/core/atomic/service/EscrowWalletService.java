package xyz.lanlevio.gateway.core.atomic.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.core.atomic.lnbits.LNbitsClient;

/**
 * Service for managing platform escrow wallet operations.
 * The platform escrow wallet holds customer funds until purchase completion.
 */
@Service
public class EscrowWalletService {

    private static final Logger log = LoggerFactory.getLogger(EscrowWalletService.class);

    private final EscrowLedgerJdbcRepository escrowLedgerRepository;
    private final LNbitsClient lnbitsClient;
    private final String adminKey;
    private final String invoiceKey;
    private final String refundLud16;
    private final String mintUrl;
    /**
     * One duration drives both the ledger expiresAt and the LNbits invoice expiry of a Lightning
     * escrow.
     */
    private final Duration escrowExpiry;

    /**
     * Set only through the optional setter. It stays null when no WalletPort bean exists.
     */
    private WalletPort walletPort;

    /** Optional — when absent, preimage verification is skipped. */
    private PreimageVerificationService preimageVerificationService;

    /**
     * Key and address properties default to empty strings, so the bean starts even when escrow
     * configuration is absent.
     */
    @Autowired
    public EscrowWalletService(
            @Qualifier("jdbcEscrowLedgerRepository") EscrowLedgerJdbcRepository escrowLedgerRepository,
            LNbitsClient lnbitsClient,
            @Value("${escrow.wallet.admin-key:}") String adminKey,
            @Value("${escrow.wallet.invoice-key:}") String invoiceKey,
            @Value("${escrow.refund.lud16:}") String refundLud16,
            @Value("${gateway.wallet.mint-url:}") String mintUrl,
            @Value("${escrow.expiry:PT15M}") Duration escrowExpiry) {
        this.escrowLedgerRepository = escrowLedgerRepository;
        this.lnbitsClient = lnbitsClient;
        this.adminKey = adminKey;
        this.invoiceKey = invoiceKey;
        this.refundLud16 = refundLud16;
        this.mintUrl = mintUrl;
        this.escrowExpiry = escrowExpiry;
    }

    /** Test constructor — creates its own LNbitsClient with the given URL. */
    public EscrowWalletService(String invoiceKey, String adminKey, String lnbitsUrl,
                               EscrowLedgerJdbcRepository escrowLedgerRepository, Duration escrowExpiry) {
        // This constructor sets refundLud16 and mintUrl to null and injects no optional services,
        // so walletPort stays null and preimage verification is skipped.
        this.invoiceKey = invoiceKey;
        this.adminKey = adminKey;
        this.escrowLedgerRepository = escrowLedgerRepository;
        this.escrowExpiry = escrowExpiry;
        this.lnbitsClient = new LNbitsClient(new RestTemplate(),
                new ObjectMapper(), lnbitsUrl);
        this.refundLud16 = null;
        this.mintUrl = null;
    }

    /**
     * Optional injection of WalletPort for Cashu token operations.
     */
    @Autowired(required = false)
    public void setWalletPort(WalletPort walletPort) {
        this.walletPort = walletPort;
        log.info("escrow_wallet_service_wallet_port_injected");
    }

    /**
     * Optional injection of PreimageVerificationService for cryptographic payment verification.
     * When set, a Lightning payment confirmation that carries a preimage verifies it against the
     * stored payment hash. When absent, only {@code status.isSettled()} is checked.
     */
    @Autowired(required = false)
    public void setPreimageVerificationService(PreimageVerificationService preimageVerificationService) {
        this.preimageVerificationService = preimageVerificationService;
        log.info("escrow_wallet_service_preimage_verification_injected");
    }

    /**
     * Validates that a merchant's Lightning address (lud16) is resolvable, so an invalid
     * address is caught before funds are held in escrow rather than at release.
     *
     * @param lud16 the merchant's Lightning address to validate
     */
    public void validateMerchantLud16(String lud16) {
        // Nothing is written to the ledger. Any rejection of the address surfaces only from the
        // client call.
        log.info("escrow_validate_merchant_lud16 lud16={}", lud16);
        lnbitsClient.validateLightningAddress(lud16);
    }

    // ========== Escrow Creation Methods ==========

    /**
     * Creates a balance-funded escrow entry.
     * Customer funds come from their existing wallet balance.
     *
     * @param purchaseId Associated purchase ID
     * @param amountSats Amount to escrow (excluding fees)
     * @param feeSats Fee amount
     * @param idempotencyKey Idempotency key for deduplication
     * @return Created escrow entry
     */
    public EscrowEntry createBalanceEscrow(
            String purchaseId,
            long amountSats,
            long feeSats,
            String idempotencyKey) {

        log.info("escrow_create_balance purchase_id={} amount_sats={} fee_sats={}",
                purchaseId, amountSats, feeSats);

        // A null idempotencyKey is replaced by a random UUID, so deduplication only applies when
        // the caller supplies a key. expiresAt is what expirePendingEscrows later compares
        // against.
        EscrowEntry entry = EscrowEntry.builder()
                .generateEscrowId()
                .purchaseId(purchaseId)
                .amountSats(amountSats)
                .feeSats(feeSats)
                .sourceType(EscrowEntry.EscrowSourceType.BALANCE)
                .status(EscrowEntry.EscrowStatus.PENDING)
                .expiresAt(Instant.now().plus(escrowExpiry))
                .idempotencyKey(idempotencyKey != null ? idempotencyKey : UUID.randomUUID().toString())
                .build();

        return escrowLedgerRepository.save(entry);
    }

    /**
     * Creates a Lightning-funded escrow entry.
     * Generates a Lightning invoice for customer payment.
     *
     * @param purchaseId Associated purchase ID
     * @param amountSats Amount to escrow (excluding fees)
     * @param feeSats Fee amount
     * @param memo Invoice memo
     * @param idempotencyKey Idempotency key for deduplication
     * @return Created escrow entry with invoice
     */
    public EscrowEntry createLightningEscrow(
            String purchaseId,
            long amountSats,
            long feeSats,
            String memo,
            String idempotencyKey) {

        log.info("escrow_create_lightning purchase_id={} amount_sats={}", purchaseId, amountSats);

        // Create Lightning invoice via LNbits (expiry aligned with escrow TTL)
        var invoice = lnbitsClient.createInvoice(invoiceKey, amountSats, memo,
                (int) escrowExpiry.toSeconds());

        // The row is saved only after LNbits has created the invoice. If the invoice call throws,
        // nothing is written. The invoice expiry and expiresAt share escrowExpiry: with the PT15M
        // default, the invoice gets 900 seconds and expiresAt is now plus 15 minutes.
        EscrowEntry entry = EscrowEntry.builder()
                .generateEscrowId()
                .purchaseId(purchaseId)
                .amountSats(amountSats)
                .feeSats(feeSats)
                .sourceType(EscrowEntry.EscrowSourceType.LIGHTNING)
                .sourcePaymentHash(invoice.paymentHash())
                .sourceInvoice(invoice.paymentRequest())
                .status(EscrowEntry.EscrowStatus.PENDING)
                .expiresAt(Instant.now().plus(escrowExpiry))
                .idempotencyKey(idempotencyKey != null ? idempotencyKey : UUID.randomUUID().toString())
                .build();

        return escrowLedgerRepository.save(entry);
    }

    /**
     * Funds an escrow from a customer's LNbits wallet: an invoice is created on the
     * escrow wallet and paid with the customer's admin key.
     *
     * @param escrowId Escrow entry ID to fund
     * @param amountSats Amount being transferred
     * @param customerAdminKey Customer's admin key for payment
     * @param memo Payment memo
     * @throws EscrowPaymentFailedException if payment fails
     */
    public void transferFromCustomerWallet(
            String escrowId,
            long amountSats,
            String customerAdminKey,
            String memo) {

        log.info("escrow_transfer_from_customer escrow_id={} amount_sats={}", escrowId, amountSats);

        // Create invoice at platform-invoice key (short expiry — immediate payment)
        var invoice = lnbitsClient.createInvoice(invoiceKey, amountSats,
                memo != null ? memo : "Escrow " + escrowId, 300);

        // Customer pays from their admin key
        var result = lnbitsClient.payInvoice(customerAdminKey, invoice.paymentRequest());
        // The invoice lives 300 seconds (5 minutes) and expects immediate payment. This method
        // never touches the ledger, so on success the escrow stays in whatever state it had until
        // something marks it HELD.
        if (!result.success()) {
            throw new EscrowPaymentFailedException(
                    "Customer wallet could not fund escrow " + escrowId + ": " + result.error());
        }

        log.info("escrow_transfer_from_customer_success escrow_id={} payment_hash={}",
                escrowId, result.paymentHash());
    }

    // ========== Escrow Status Update Methods ==========

    /**
     * Marks a balance-funded escrow as HELD once the customer's balance has been
     * debited elsewhere.
     *
     * @param escrowId Escrow entry ID with pending escrow
     * @return Updated escrow entry
     */
    public EscrowEntry markBalanceEscrowHeld(String escrowId) {
        return holdFromBalance(escrowId);
    }

    /**
     * Marks a balance-funded escrow as HELD, looking it up by purchase ID when
     * {@code byPurchaseId} is true.
     */
    public EscrowEntry markBalanceEscrowHeld(String purchaseId, boolean byPurchaseId) {
        if (!byPurchaseId) {
            // With byPurchaseId false, the argument is treated as an escrow ID, not a purchase ID.
            return markBalanceEscrowHeld(purchaseId);
        }
        // Look up escrow by purchase ID
        log.info("escrow_hold_by_purchase purchase_id={}", purchaseId);
        EscrowEntry entry = escrowLedgerRepository.findByPurchaseId(purchaseId)
                .orElseThrow(() -> new EscrowNotFoundException("No escrow found for purchase " + purchaseId));
        return holdFromBalance(entry.escrowId());
    }

    /**
     * Marks a balance escrow as held (balance already deducted).
     */
    public EscrowEntry holdFromBalance(String escrowId) {
        log.info("escrow_hold_from_balance escrow_id={}", escrowId);
        // markHeld returning empty is reported as a state error. The message assumes the row was
        // not PENDING.
        return escrowLedgerRepository.markHeld(escrowId)
                .orElseThrow(() -> new InvalidEscrowStateException(
                        "Cannot hold escrow " + escrowId + ": not in PENDING status"));
    }

    /**
     * Confirms and processes a Lightning-funded escrow.
     * Checks if payment is settled and moves to HELD.
     *
     * @param escrowId Escrow entry ID
     * @return Payment result with preimage
     */
    public PaymentResult confirmLightningPayment(String escrowId) {
        log.info("escrow_confirm_lightning escrow_id={}", escrowId);

        EscrowEntry entry = escrowLedgerRepository.findByEscrowId(escrowId)
                .orElseThrow(() -> new EscrowNotFoundException("Escrow not found: " + escrowId));
        return confirmLightningPaymentInternal(entry);
    }

    /**
     * Confirms Lightning payment by purchase ID.
     */
    public PaymentResult confirmLightningPayment(String purchaseId, boolean byPurchaseId) {
        if (!byPurchaseId) {
            return confirmLightningPayment(purchaseId);
        }
        // Look up escrow by purchase ID
        log.info("escrow_confirm_lightning_by_purchase purchase_id={}", purchaseId);
        EscrowEntry entry = escrowLedgerRepository.findByPurchaseId(purchaseId)
                .orElseThrow(() -> new EscrowNotFoundException("No escrow found for purchase " + purchaseId));
        return confirmLightningPaymentInternal(entry);
    }

    /**
     * Internal method to confirm Lightning payment.
     */
    private PaymentResult confirmLightningPaymentInternal(EscrowEntry entry) {
        // Idempotent: already held by a prior confirmation — return the without-preimage
        // result of alreadyCompleted.
        if (entry.status() == EscrowEntry.EscrowStatus.HELD) {
            return PaymentResult.alreadyCompleted(entry.sourcePaymentHash(), entry.amountSats());
        }
        // createBalanceEscrow never sets a source payment hash, so confirming a balance-funded
        // escrow that is not yet HELD ends here.
        if (entry.sourcePaymentHash() == null) {
            throw new InvalidEscrowOperationException(
                    "Escrow " + entry.escrowId() + " has no payment hash");
        }

        // Check payment status
        var status = lnbitsClient.checkPayment(invoiceKey, entry.sourcePaymentHash());

        // markHeld returns empty when it does not apply to the row, for example after a concurrent
        // confirmation. That surfaces as InvalidEscrowStateException instead of a second result.
        if (status.isSettled()) {
            // If a PreimageVerificationService is present and the settlement includes a
            // preimage, verify it against the payment hash.
            // If verification fails, treat as payment failure — do NOT mark HELD.
            if (preimageVerificationService != null && status.preimage() != null) {
                // Verification runs only when both the service and a reported preimage are
                // present. A settled status without a preimage still moves the escrow to HELD.
                if (!preimageVerificationService.verifyPreimageAgainstHash(
                        entry.sourcePaymentHash(), status.preimage())) {
                    log.error("escrow_preimage_verification_failed escrow_id={} payment_hash={}",
                            entry.escrowId(), truncateHash(entry.sourcePaymentHash()));
                    throw new EscrowPaymentFailedException(
                            "Preimage verification failed for escrow " + entry.escrowId()
                                    + " — LNbits reported settled but the cryptographic proof is invalid");
                }
            }

            // Payment succeeded — move to HELD
            EscrowEntry updated = escrowLedgerRepository.markHeld(entry.escrowId())
                    .orElseThrow(() -> new InvalidEscrowStateException(
                            "Cannot mark escrow " + entry.escrowId() + " as held"));

            // The preimage comes from the LNbits status and is null when LNbits reports none.
            return new PaymentResult(updated.sourcePaymentHash(), status.preimage(),
                    updated.amountSats(), true);
        } else if (status.isPending()) {
            // A pending payment leaves the ledger unchanged, so the same call can be repeated
            // later.
            throw new EscrowPaymentPendingException("Payment still pending for escrow " + entry.escrowId());
        } else {
            // Any status that is neither settled nor pending is reported as failed, and the escrow
            // is not marked HELD.
            throw new EscrowPaymentFailedException("Payment failed for escrow " + entry.escrowId());
        }
    }

    // ========== Escrow Release Methods ==========

    /**
     * Releases escrow to merchant via Lightning address.
     *
     * <p><b>Hardened against double-pay:</b>
     * <ul>
     *   <li>The HELD→RELEASING transition is the single release claim
     *       ({@link EscrowLedgerJdbcRepository#claimForRelease}), so two concurrent
     *       callers cannot both pay out.</li>
     *   <li>Any LNbits payout failure — an error <em>response</em> or a thrown
     *       exception — uniformly reverts the claim RELEASING→HELD so a retry can run.</li>
     *   <li>An idempotency pre-check short-circuits when the escrow is already
     *       RELEASED (resubmit of a completed release).</li>
     * </ul>
     *
     * @param escrowId Escrow entry ID
     * @param merchantLud16 Merchant's Lightning address
     * @param memo Payment memo
     * @return Payment result
     */
    public PaymentResult releaseToMerchant(String escrowId, String merchantLud16, String memo) {
        log.info("escrow_release_to_merchant escrow_id={} merchant_lud16={}", escrowId, merchantLud16);

        EscrowEntry entry = escrowLedgerRepository.findByEscrowId(escrowId)
                .orElseThrow(() -> new EscrowNotFoundException("Escrow not found: " + escrowId));

        // Idempotency pre-check: a resubmitted release on an already-completed escrow
        // is a successful no-op, not an error.
        if (entry.status() == EscrowEntry.EscrowStatus.RELEASED) {
            log.info("escrow_release_already_released escrow_id={}", escrowId);
            // A resubmit returns the hash and preimage stored when the release completed, so it
            // gets the same answer as the original call.
            return new PaymentResult(entry.destPaymentHash(), entry.destPreimage(),
                    entry.amountSats(), true);
        }

        // Single release claim: HELD → RELEASING.
        Optional<EscrowEntry> claimed = escrowLedgerRepository.claimForRelease(escrowId);
        // Losing the claim is not enough to decide the outcome, so the row is re-read. If the row
        // has vanished, `orElse(entry)` falls back to the status read at the start of this call.
        if (claimed.isEmpty()) {
            EscrowEntry current = escrowLedgerRepository.findByEscrowId(escrowId).orElse(entry);
            switch (current.status()) {
                case RELEASED -> {
                    log.info("escrow_release_skip_already_released escrow_id={}", escrowId);
                    return new PaymentResult(current.destPaymentHash(), current.destPreimage(),
                            current.amountSats(), true);
                }
                case RELEASING -> {
                    // Another drive currently holds the release claim → defer, do NOT pay.
                    log.warn("escrow_release_skip_in_progress escrow_id={} — another drive holds the claim", escrowId);
                    throw new EscrowReleaseInProgressException(
                            "Release already in progress for escrow " + escrowId);
                }
                case HELD -> {
                    // The claim was lost to a concurrent caller, yet the row reads HELD
                    // again: fail closed with a retryable signal instead of paying.
                    log.warn("escrow_release_skip_contended escrow_id={} — re-read HELD after lost claim (reverted race)", escrowId);
                    throw new EscrowReleaseInProgressException(
                            "Release claim contended for escrow " + escrowId + " (re-read HELD); retry");
                }
                // Any other status, such as PENDING or a refund state, is refused without paying.
                // Only a HELD row can be claimed for release.
                default -> throw new InvalidEscrowStateException(
                        "Cannot release escrow " + escrowId + ": expected HELD but was " + current.status());
            }
        }
        EscrowEntry reserved = claimed.get();

        // Uniform unpaid-revert: BOTH the error-response and the thrown-exception
        // shapes of payLnurlAddress land in the same compensation path.
        LNbitsClient.PaymentResult lnResult;
        // A thrown exception and an error response both revert RELEASING to HELD before
        // rethrowing. Without the revert the row would stay RELEASING, and every later call would
        // hit EscrowReleaseInProgressException.
        try {
            // The payout uses the amount from the claimed row, not from the first read. feeSats is
            // never added, so only amountSats reaches the merchant.
            lnResult = lnbitsClient.payLnurlAddress(adminKey, merchantLud16, reserved.amountSats(), memo);
        } catch (RuntimeException e) {
            escrowLedgerRepository.revertReleaseClaim(escrowId);
            log.error("escrow_release_pay_threw_reverted escrow_id={} error={}", escrowId, e.getMessage(), e);
            throw new EscrowPaymentFailedException("Failed to release to merchant (payout error): " + e.getMessage());
        }
        if (!lnResult.success()) {
            escrowLedgerRepository.revertReleaseClaim(escrowId);
            throw new EscrowPaymentFailedException("Failed to release to merchant: " + lnResult.error());
        }

        // LNbits returned a definitive success — settle RELEASING → RELEASED.
        EscrowEntry released = escrowLedgerRepository.markReleasedFromReleasing(escrowId)
                .orElseThrow(() -> new InvalidEscrowStateException(
                        "Failed to mark escrow " + escrowId + " as released"));

        return new PaymentResult(lnResult.paymentHash(), lnResult.preimage(),
                released.amountSats(), true);
    }

    /**
     * Refunds escrow to customer via Lightning address, with the default memo.
     */
    public RefundResult refundToCustomer(String escrowId, String customerLud16) {
        return refundToCustomer(escrowId, customerLud16, null);
    }

    /**
     * Refunds escrow to customer via Lightning address with a distinct memo.
     *
     * <p><b>Hardened against double-refund / revert-over-complete:</b>
     * <ul>
     *   <li>The {HELD,PENDING} → REFUNDING transition is the single refund claim
     *       ({@link EscrowLedgerJdbcRepository#claimForRefund}), so two concurrent
     *       callers cannot both refund.</li>
     *   <li>A failed/threw refund reverts the claim, so a legitimate retry can run.</li>
     *   <li>Only an explicit success response completes the refund, via the guarded
     *       REFUNDING→REFUNDED update.</li>
     *   <li>A refund on an already-REFUNDED escrow returns the already-refunded result;
     *       any other state outside HELD, including an unfunded PENDING escrow, is refused.</li>
     * </ul>
     */
    public RefundResult refundToCustomer(String escrowId, String customerLud16, String memo) {
        log.info("escrow_refund_to_customer escrow_id={} customer_lud16={}", escrowId, customerLud16);

        EscrowEntry entry = escrowLedgerRepository.findByEscrowId(escrowId)
                .orElseThrow(() -> new EscrowNotFoundException("Escrow not found: " + escrowId));

        // Idempotent fast-path: already refunded.
        if (entry.status() == EscrowEntry.EscrowStatus.REFUNDED) {
            // The amount comes from the ledger row. LNbits is not called again.
            return RefundResult.alreadyRefunded(escrowId, entry.amountSats());
        }

        // A PENDING escrow holds no customer funds yet, so there is nothing to refund.
        if (entry.status() == EscrowEntry.EscrowStatus.PENDING) {
            throw new InvalidEscrowStateException("Cannot refund escrow " + escrowId
                    + ": funds were never received (status PENDING)");
        }

        // Atomically claim the escrow for refund → REFUNDING.
        EscrowEntry reserved = escrowLedgerRepository.claimForRefund(escrowId).orElse(null);
        if (reserved == null) {
            // The refund claim failed, so the row is re-read. A concurrent refund that completed
            // meanwhile is reported as already refunded, not as an error.
            EscrowEntry current = escrowLedgerRepository.findByEscrowId(escrowId).orElse(entry);
            if (current.status() == EscrowEntry.EscrowStatus.REFUNDED) {
                return RefundResult.alreadyRefunded(escrowId, current.amountSats());
            }
            throw new InvalidEscrowStateException("Cannot refund escrow " + escrowId
                    + ": expected HELD or PENDING but was " + current.status());
        }

        // Uniform unpaid-revert for BOTH the error-response and thrown-exception
        // shapes of payLnurlAddress.
        LNbitsClient.PaymentResult lnResult;
        // Unlike a release, a failed refund is returned as success=false with a null payment hash
        // rather than thrown. Callers must check `success()`.
        try {
            lnResult = lnbitsClient.payLnurlAddress(adminKey, customerLud16,
                    reserved.amountSats(), memo != null ? memo : "Refund for escrow " + escrowId);
        } catch (RuntimeException e) {
            // The revert comes first, so the row goes back out of REFUNDING and a retry can claim
            // it again.
            escrowLedgerRepository.revertRefundClaim(escrowId);
            log.error("escrow_refund_pay_threw_reverted escrow_id={} error={}", escrowId, e.getMessage(), e);
            return new RefundResult(escrowId, reserved.amountSats(), false, null,
                    "Lightning refund failed: " + e.getMessage());
        }

        if (!lnResult.success()) {
            // An explicit error response means the payment did NOT go through → revert
            // so a retry can run.
            escrowLedgerRepository.revertRefundClaim(escrowId);
            return new RefundResult(escrowId, reserved.amountSats(), false, null,
                    "Lightning refund failed: " + lnResult.error());
        }

        // LNbits returned a definitive success — complete REFUNDING → REFUNDED. If the
        // row is no longer REFUNDING the update touches nothing; the payment was still
        // sent, so success is reported.
        if (escrowLedgerRepository.markRefundedFromRefunding(escrowId).isEmpty()) {
            // The payment hash is logged so that a refund which was sent but not recorded can be
            // matched by hand. The caller still receives success=true.
            log.error("escrow_refund_confirm_failed escrow_id={} payment_hash={}", escrowId, lnResult.paymentHash());
        }

        return new RefundResult(escrowId, reserved.amountSats(), true,
                lnResult.paymentHash(), "Refund sent to " + customerLud16);
    }

    // ========== Query Methods ==========

    /**
     * Gets the current escrow wallet balance.
     *
     * @return Balance in sats
     */
    public long getEscrowWalletBalance() {
        // The balance is read with the invoice key, not the admin key.
        return lnbitsClient.getWalletBalance(invoiceKey);
    }

    /**
     * Gets escrow entry by ID.
     */
    public Optional<EscrowEntry> getEscrow(String escrowId) {
        return escrowLedgerRepository.findByEscrowId(escrowId);
    }

    /**
     * Gets escrow entry by purchase ID.
     */
    public Optional<EscrowEntry> getEscrowByPurchase(String purchaseId) {
        return escrowLedgerRepository.findByPurchaseId(purchaseId);
    }

    /**
     * Cancels a pending escrow invoice.
     *
     * @param escrowId Escrow entry ID
     */
    public void cancelPendingInvoice(String escrowId) {
        log.info("escrow_cancel_pending_invoice escrow_id={}", escrowId);

        EscrowEntry entry = escrowLedgerRepository.findByEscrowId(escrowId)
                .orElseThrow(() -> new EscrowNotFoundException("Escrow not found: " + escrowId));

        // Only a PENDING escrow with a source invoice is cancelled, so balance-funded and
        // already-held escrows are left alone. The ledger status itself is not changed here.
        if (entry.sourcePaymentHash() != null && entry.status() == EscrowEntry.EscrowStatus.PENDING) {
            try {
                // Only LNbitsApiException is swallowed; any other runtime exception from the
                // client still propagates.
                lnbitsClient.deletePayment(invoiceKey, entry.sourcePaymentHash());
            } catch (LNbitsClient.LNbitsApiException e) {
                log.warn("escrow_cancel_invoice_failed escrow_id={} error={}", escrowId, e.getMessage());
                // Invoice deletion failure is non-fatal: log at WARN, do not propagate.
            }
        }
    }

    /**
     * Expires all pending escrows that have passed their expiry time.
     *
     * @return Number of escrows expired
     */
    public int expirePendingEscrows() {
        return escrowLedgerRepository.expirePendingEscrows();
    }

    /**
     * Truncates a payment hash for log output (first 8 + last 8 chars).
     */
    private static String truncateHash(String hash) {
        // Null and short hashes are returned unchanged. A 64-character hash becomes 8 + "..." + 8
        // = 19 characters.
        if (hash == null || hash.length() <= 16) {
            return hash;
        }
        return hash.substring(0, 8) + "..." + hash.substring(hash.length() - 8);
    }

    // ========== Result Records ==========

    /** Result of a payment operation. */
    public record PaymentResult(
            String paymentHash,
            String preimage,
            long amountSats,
            boolean success) {

        /**
         * Factory for "the operation already completed in a prior invocation."
         * Uses {@code null} for {@code preimage}; {@code success} is true.
         */
        public static PaymentResult alreadyCompleted(String paymentHash, long amountSats) {
            // The preimage is not kept on the escrow row, so an already-completed result cannot
            // supply one.
            return new PaymentResult(paymentHash, null, amountSats, true);
        }
    }

    /** Result of a refund operation. */
    public record RefundResult(
            String escrowId,
            long amountSats,
            boolean success,
            String paymentHash,
            String message) {

        /** 4-arg constructor — paymentHash defaults to null. */
        public RefundResult(String escrowId, long amountSats, boolean success, String message) {
            this(escrowId, amountSats, success, null, message);
        }

        /**
         * Factory for "this escrow was already refunded in a prior invocation."
         * Returns a successful result without re-calling LNbits.
         */
        public static RefundResult alreadyRefunded(String escrowId, long amountSats) {
            // No payment hash is available for a refund completed in an earlier call.
            return new RefundResult(escrowId, amountSats, true, null, "Already refunded");
        }
    }

    // ========== Exceptions ==========

    public static class EscrowNotFoundException extends RuntimeException {
        public EscrowNotFoundException(String message) { super(message); }
    }

    public static class InvalidEscrowStateException extends RuntimeException {
        public InvalidEscrowStateException(String message) { super(message); }
    }

    public static class InvalidEscrowOperationException extends RuntimeException {
        public InvalidEscrowOperationException(String message) { super(message); }
    }

    public static class EscrowPaymentFailedException extends RuntimeException {
        public EscrowPaymentFailedException(String message) { super(message); }
    }

    public static class EscrowPaymentPendingException extends RuntimeException {
        public EscrowPaymentPendingException(String message) { super(message); }
    }

    /**
     * A release is already in progress (RELEASING, or read back as HELD after a
     * contended claim). Fail-closed: a concurrent caller must <em>not</em> pay
     * the merchant. Retryable for the caller.
     */
    public static class EscrowReleaseInProgressException extends RuntimeException {
        public EscrowReleaseInProgressException(String message) { super(message); }
    }
}
