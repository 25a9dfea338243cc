package xyz.lanlevio.gateway.atomic.rest.service;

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
import xyz.lanlevio.gateway.atomic.rest.lnbits.LNbitsClient;

/**
 * Manages the shared escrow wallet where customer funds are held during
 * the atomic purchase process.
 *
 * <p>Escrow wallet operations:
 * <ul>
 *   <li>Record an escrow for a balance-based payment</li>
 *   <li>Create lightning escrow invoice (customer pays directly to escrow)</li>
 *   <li>Release escrowed funds to merchant</li>
 *   <li>Refund escrowed funds to customer (on cancellation)</li>
 * </ul>
 *
 * <p><strong>Architecture:</strong> Uses a shared escrow wallet ({@code escrow.wallet.admin-key})
 * to hold all pending customer funds.
 *
 * @see WalletPort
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
    private final Duration escrowExpiry;

    /** Cross-entity wallet port for balance transfers. Null unless injected. */
    private WalletPort walletPort;

    /** Preimage verification service for settled payment proofs. May be null. */
    private PreimageVerificationService preimageVerificationService;

    /**
     * Production constructor — injects shared escrow wallet credentials.
     */
    @Autowired
    public EscrowWalletService(
            @Qualifier("jdbcEscrowLedgerRepository")
            EscrowLedgerJdbcRepository escrowLedgerRepository,
            LNbitsClient lnbitsClient,
            @Value("${escrow.wallet.admin-key:}") String adminKey,
            @Value("${escrow.wallet.invoice-key:}") String invoiceKey,
            @Value("${escrow.refund.lud16:}") String refundLud16,
            @Value("${gateway.wallet.mint-url:}") String mintUrl,
            @Value("${escrow.expiry:PT15M}") Duration escrowExpiry) {
        // Missing properties bind to empty strings (escrowExpiry defaults to 15 minutes). Nothing
        // here checks them.
        this.escrowLedgerRepository = escrowLedgerRepository;
        this.lnbitsClient = lnbitsClient;
        this.adminKey = adminKey;
        this.invoiceKey = invoiceKey;
        this.refundLud16 = refundLud16;
        this.mintUrl = mintUrl;
        this.escrowExpiry = escrowExpiry;
    }

    /**
     * Test constructor — allows credential injection for testing with mock repositories.
     *
     * @param invoiceKey invoice/read key for the shared escrow wallet
     * @param adminKey admin/write key for the shared escrow wallet
     * @param lnbitsUrl base URL for the LNbits instance
     * @param escrowLedgerRepository ledger repo for testing
     * @param escrowExpiry how long escrow holds before expiry
     */
    public EscrowWalletService(String invoiceKey, String adminKey, String lnbitsUrl,
                               EscrowLedgerJdbcRepository escrowLedgerRepository, Duration escrowExpiry) {
        this.invoiceKey = invoiceKey;
        this.adminKey = adminKey;
        this.escrowLedgerRepository = escrowLedgerRepository;
        this.escrowExpiry = escrowExpiry;
        // This client gets its own RestTemplate and ObjectMapper. refundLud16 and mintUrl stay
        // null in this mode.
        this.lnbitsClient = new LNbitsClient(new RestTemplate(), new ObjectMapper(), lnbitsUrl);
        this.refundLud16 = null;
        this.mintUrl = null;
    }

    /** Optionally inject a {@link WalletPort} for cross-entity balance transfers. */
    @Autowired(required = false)
    public void setWalletPort(WalletPort walletPort) {
        // With required=false, Spring skips this setter when no WalletPort bean exists, and the
        // field stays null.
        this.walletPort = walletPort;
        if (log.isInfoEnabled()) {
            log.info("escrow_wallet_service_wallet_port_injected");
        }
    }

    /** Optionally inject preimage verification for settled payment proofs. */
    @Autowired(required = false)
    public void setPreimageVerificationService(PreimageVerificationService preimageVerificationService) {
        // With required=false, Spring skips this setter when no bean exists. Settled payments are
        // then accepted without a preimage check.
        this.preimageVerificationService = preimageVerificationService;
        if (log.isInfoEnabled()) {
            log.info("escrow_wallet_service_preimage_verification_injected");
        }
    }

    // ========== Escrow Operations ==========

    /**
     * Validate that a merchant's lightning address is reachable before
     * committing to a purchase. Delegates to {@link LNbitsClient#validateLightningAddress(String)}.
     *
     * @param lud16 merchant lightning address
     */
    public void validateMerchantLud16(String lud16) {
        if (log.isInfoEnabled()) {
            log.info("escrow_validate_merchant_lud16 lud16={}", lud16);
        }
        lnbitsClient.validateLightningAddress(lud16);
    }

    /**
     * Create an escrow entry for a balance-based payment.
     *
     * <p>Records the amount in the escrow ledger in PENDING status; no funds are moved here.
     *
     * @param purchaseId the purchase this escrow is for
     * @param amountSats the amount in satoshis
     * @param feeSats the fee amount
     * @param idempotencyKey idempotency key for the purchase; a random one is generated if null
     * @return the created escrow entry
     */
    public EscrowEntry createBalanceEscrow(String purchaseId, long amountSats, long feeSats, String idempotencyKey) {
        if (log.isInfoEnabled()) {
            log.info("escrow_create_balance purchase_id={} amount_sats={} fee_sats={}",
                    purchaseId, amountSats, feeSats);
        }

        // The expiry is measured from the moment the entry is built, not from when it is saved.
        // Only a ledger row is written; no funds move.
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
     * Create an escrow entry for a Lightning payment.
     *
     * <p>Creates an invoice on the shared escrow wallet that the customer pays.
     *
     * @param purchaseId the purchase this escrow is for
     * @param amountSats the amount in satoshis
     * @param feeSats the fee amount
     * @param memo the payment memo
     * @param idempotencyKey idempotency key for the purchase
     * @return the created escrow entry with payment request
     */
    public EscrowEntry createLightningEscrow(String purchaseId, long amountSats, long feeSats,
                                              String memo, String idempotencyKey) {
        if (log.isInfoEnabled()) {
            log.info("escrow_create_lightning purchase_id={} amount_sats={}", purchaseId, amountSats);
        }

        // Create invoice on escrow wallet
        var invoice = lnbitsClient.createInvoice(invoiceKey, amountSats, memo,
                (int) escrowExpiry.toSeconds());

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
     * Mark a balance escrow as held (funds reserved).
     *
     * @param escrowId the escrow to hold
     * @return the updated entry
     */
    public EscrowEntry holdFromBalance(String escrowId) {
        if (log.isInfoEnabled()) {
            log.info("escrow_hold_from_balance escrow_id={}", escrowId);
        }

        // An empty Optional from markHeld is reported as InvalidEscrowStateException.
        return escrowLedgerRepository.markHeld(escrowId)
                .orElseThrow(() -> new InvalidEscrowStateException(
                        "Cannot hold escrow " + escrowId + ": not in PENDING status"));
    }

    /**
     * Alias for holdFromBalance.
     *
     * @param escrowId the escrow to mark held
     * @return the updated entry
     */
    public EscrowEntry markBalanceEscrowHeld(String escrowId) {
        return holdFromBalance(escrowId);
    }

    /**
     * Alias for holdFromBalance using purchaseId.
     *
     * @param purchaseId the purchase ID
     * @param byPurchaseId true to look up by purchase ID, false to treat the value as an escrow ID
     * @return the updated entry
     */
    public EscrowEntry markBalanceEscrowHeld(String purchaseId, boolean byPurchaseId) {
        // If flag is false, treat as escrowId
        if (!byPurchaseId) {
            // With the flag false, the argument is treated as an escrow ID despite the parameter
            // name.
            return markBalanceEscrowHeld(purchaseId);
        }

        // Otherwise treat as purchaseId
        if (log.isInfoEnabled()) {
            log.info("escrow_hold_by_purchase purchase_id={}", purchaseId);
        }

        // The purchase ID is resolved to its escrow ID, and the PENDING-to-HELD step is then the
        // same as for a direct escrow ID.
        EscrowEntry entry = escrowLedgerRepository.findByPurchaseId(purchaseId)
                .orElseThrow(() -> new EscrowNotFoundException("No escrow found for purchase " + purchaseId));
        return holdFromBalance(entry.escrowId());
    }

    /**
     * Confirm a Lightning invoice has been paid and mark escrow held.
     *
     * <p>When a {@link PreimageVerificationService} is configured and the
     * {@link LNbitsClient.PaymentStatus} carries a preimage, the preimage is
     * verified against the payment hash the escrow recorded when the invoice
     * was created.</p>
     *
     * @param escrowId the escrow to confirm
     * @return payment result with preimage
     */
    public PaymentResult confirmLightningPayment(String escrowId) {
        if (log.isInfoEnabled()) {
            log.info("escrow_confirm_lightning escrow_id={}", escrowId);
        }

        EscrowEntry entry = escrowLedgerRepository.findByEscrowId(escrowId)
                .orElseThrow(() -> new EscrowNotFoundException("Escrow not found: " + escrowId));

        return confirmLightningPaymentInternal(entry);
    }

    /**
     * Alias for confirmLightningPayment using purchaseId.
     *
     * @param purchaseId the purchase ID
     * @param byPurchaseId true to look up by purchase ID, false to treat the value as an escrow ID
     * @return payment result with preimage
     */
    public PaymentResult confirmLightningPayment(String purchaseId, boolean byPurchaseId) {
        // If flag is false, treat as escrowId
        if (!byPurchaseId) {
            return confirmLightningPayment(purchaseId);
        }

        // Otherwise treat as purchaseId
        if (log.isInfoEnabled()) {
            log.info("escrow_confirm_lightning_by_purchase purchase_id={}", purchaseId);
        }

        EscrowEntry entry = escrowLedgerRepository.findByPurchaseId(purchaseId)
                .orElseThrow(() -> new EscrowNotFoundException("No escrow found for purchase " + purchaseId));
        return confirmLightningPaymentInternal(entry);
    }

    private PaymentResult confirmLightningPaymentInternal(EscrowEntry entry) {
        // An escrow that is already HELD returns success without contacting LNbits again, so
        // repeated confirmations are harmless. The preimage is null here because it is not fetched
        // again.
        if (entry.status() == EscrowEntry.EscrowStatus.HELD) {
            return PaymentResult.alreadyCompleted(entry.sourcePaymentHash(), entry.amountSats());
        }

        // Without a payment hash there is nothing to query LNbits with. This is the case for
        // balance escrows.
        if (entry.sourcePaymentHash() == null) {
            throw new InvalidEscrowOperationException("Escrow " + entry.escrowId() + " has no payment hash");
        }

        // Check if payment is settled
        var status = lnbitsClient.checkPayment(invoiceKey, entry.sourcePaymentHash());

        if (status.isSettled()) {
            // Verify the preimage against the payment hash when available.
            if (preimageVerificationService != null && status.preimage() != null) {
                boolean verified = preimageVerificationService.verifyPreimageAgainstHash(
                        entry.sourcePaymentHash(), status.preimage());
                if (!verified) {
                    if (log.isErrorEnabled()) {
                        log.error("escrow_preimage_verification_failed escrow_id={} payment_hash={}",
                                entry.escrowId(), truncateHash(entry.sourcePaymentHash()));
                    }
                    throw new EscrowPaymentFailedException(
                            "Preimage verification failed for escrow " + entry.escrowId()
                            + " \u2014 LNbits reported settled but the cryptographic proof is invalid");
                }
            }

            // Mark as held
            EscrowEntry updated = escrowLedgerRepository.markHeld(entry.escrowId())
                    .orElseThrow(() -> new InvalidEscrowStateException(
                            "Cannot mark escrow " + entry.escrowId() + " as held"));

            return new PaymentResult(updated.sourcePaymentHash(), status.preimage(),
                    updated.amountSats(), true);
        }

        if (status.isPending()) {
            throw new EscrowPaymentPendingException("Payment still pending for escrow " + entry.escrowId());
        }

        throw new EscrowPaymentFailedException("Payment failed for escrow " + entry.escrowId());
    }

    /**
     * Release escrowed funds to the merchant by paying the merchant's
     * lightning address from the escrow wallet.
     *
     * @param escrowId the escrow to release
     * @param merchantLud16 the merchant's lightning address
     * @param memo the payment memo
     * @return payment result
     */
    public PaymentResult releaseToMerchant(String escrowId, String merchantLud16, String memo) {
        if (log.isInfoEnabled()) {
            log.info("escrow_release_to_merchant escrow_id={} merchant_lud16={}", escrowId, merchantLud16);
        }

        EscrowEntry entry = escrowLedgerRepository.findByEscrowId(escrowId)
                .orElseThrow(() -> new EscrowNotFoundException("Escrow not found: " + escrowId));

        // The state is checked before any payment, so only a HELD escrow can pay out. The payout
        // is amountSats alone; feeSats is not sent to the merchant.
        if (entry.status() != EscrowEntry.EscrowStatus.HELD) {
            throw new InvalidEscrowStateException(
                    "Cannot release escrow " + escrowId + ": expected HELD but was " + entry.status());
        }

        // The HELD-to-RELEASING move is the claim: only one caller's update matches the HELD row,
        // so a concurrent release or refund of the same escrow cannot pay out as well.
        escrowLedgerRepository.moveStatus(escrowId, EscrowEntry.EscrowStatus.HELD,
                EscrowEntry.EscrowStatus.RELEASING)
                .orElseThrow(() -> new InvalidEscrowStateException(
                        "Cannot release escrow " + escrowId + ": it left HELD before the payment"));

        // Pay from the escrow wallet to the merchant's lud16 address. A payment that fails or
        // throws takes the claim back to HELD, so the release can be tried again.
        LNbitsClient.PaymentResult result;
        try {
            result = lnbitsClient.payLnurlAddress(adminKey, merchantLud16, entry.amountSats(), memo);
        } catch (RuntimeException e) {
            escrowLedgerRepository.moveStatus(escrowId, EscrowEntry.EscrowStatus.RELEASING,
                    EscrowEntry.EscrowStatus.HELD);
            throw e;
        }

        if (!result.success()) {
            escrowLedgerRepository.moveStatus(escrowId, EscrowEntry.EscrowStatus.RELEASING,
                    EscrowEntry.EscrowStatus.HELD);
            throw new EscrowPaymentFailedException("Failed to release to merchant: " + result.error());
        }

        // Mark as released
        EscrowEntry updated = escrowLedgerRepository.moveStatus(escrowId, EscrowEntry.EscrowStatus.RELEASING,
                        EscrowEntry.EscrowStatus.RELEASED)
                .orElseThrow(() -> new InvalidEscrowStateException(
                        "Failed to mark escrow " + escrowId + " as released"));

        return new PaymentResult(result.paymentHash(), result.preimage(), updated.amountSats(), true);
    }

    /**
     * Refund escrow to customer.
     *
     * @param escrowId the escrow to refund
     * @param customerLud16 the customer's lightning address
     * @param memo optional refund memo
     * @return refund result
     */
    public RefundResult refundToCustomer(String escrowId, String customerLud16, String memo) {
        if (log.isInfoEnabled()) {
            log.info("escrow_refund_to_customer escrow_id={} customer_lud16={}", escrowId, customerLud16);
        }

        EscrowEntry entry = escrowLedgerRepository.findByEscrowId(escrowId)
                .orElseThrow(() -> new EscrowNotFoundException("Escrow not found: " + escrowId));

        // A second refund of the same escrow returns success without paying again, which lets
        // callers retry a refund.
        if (entry.status() == EscrowEntry.EscrowStatus.REFUNDED) {
            // Already refunded, return success
            return RefundResult.alreadyRefunded(escrowId, entry.amountSats());
        }

        // Only HELD escrows can be refunded, since only they hold received funds. Any other status
        // is rejected before money moves.
        if (entry.status() != EscrowEntry.EscrowStatus.HELD) {
            throw new InvalidEscrowStateException(
                    "Cannot refund escrow " + escrowId + ": expected HELD but was " + entry.status());
        }

        // The HELD-to-REFUNDING move is the claim: only one caller's update matches the HELD row,
        // so a concurrent refund or release of the same escrow cannot pay out as well.
        escrowLedgerRepository.moveStatus(escrowId, EscrowEntry.EscrowStatus.HELD,
                EscrowEntry.EscrowStatus.REFUNDING)
                .orElseThrow(() -> new InvalidEscrowStateException(
                        "Cannot refund escrow " + escrowId + ": it left HELD before the refund"));

        // Send refund via LNbits. A refund that throws takes the claim back to HELD first.
        LNbitsClient.PaymentResult result;
        try {
            result = lnbitsClient.payLnurlAddress(adminKey, customerLud16, entry.amountSats(),
                    memo != null ? memo : "Refund for escrow " + escrowId);
        } catch (RuntimeException e) {
            escrowLedgerRepository.moveStatus(escrowId, EscrowEntry.EscrowStatus.REFUNDING,
                    EscrowEntry.EscrowStatus.HELD);
            throw e;
        }

        // A failed Lightning refund is returned as success=false rather than thrown, and the
        // ledger status goes back to HELD.
        if (!result.success()) {
            escrowLedgerRepository.moveStatus(escrowId, EscrowEntry.EscrowStatus.REFUNDING,
                    EscrowEntry.EscrowStatus.HELD);
            return new RefundResult(escrowId, entry.amountSats(), false, null,
                    "Lightning refund failed: " + result.error());
        }

        // Mark as refunded
        escrowLedgerRepository.moveStatus(escrowId, EscrowEntry.EscrowStatus.REFUNDING,
                EscrowEntry.EscrowStatus.REFUNDED);

        return new RefundResult(escrowId, entry.amountSats(), true, result.paymentHash(),
                "Refund sent to " + customerLud16);
    }

    /**
     * Refund escrow to customer (overload without memo).
     *
     * @param escrowId the escrow to refund
     * @param customerLud16 the customer's lightning address
     * @return refund result
     */
    public RefundResult refundToCustomer(String escrowId, String customerLud16) {
        return refundToCustomer(escrowId, customerLud16, null);
    }

    // ========== Balance Operations ==========

    /**
     * Get the total balance currently held in the shared escrow wallet.
     *
     * @return wallet balance in satoshis
     */
    public long getEscrowWalletBalance() {
        // This is the total of the whole shared wallet, covering every pending customer fund, not
        // one escrow's amount.
        return lnbitsClient.getWalletBalance(invoiceKey);
    }

    /**
     * Get an escrow entry by ID.
     *
     * @param escrowId the escrow ID
     * @return the escrow entry, or empty
     */
    public Optional<EscrowEntry> getEscrow(String escrowId) {
        return escrowLedgerRepository.findByEscrowId(escrowId);
    }

    /**
     * Get an escrow entry by purchase ID.
     *
     * @param purchaseId the purchase ID
     * @return the escrow entry, or empty
     */
    public Optional<EscrowEntry> getEscrowByPurchase(String purchaseId) {
        return escrowLedgerRepository.findByPurchaseId(purchaseId);
    }

    /**
     * Cancel a pending Lightning invoice (deleted on LNbits side).
     *
     * @param escrowId the escrow ID
     */
    public void cancelPendingInvoice(String escrowId) {
        if (log.isInfoEnabled()) {
            log.info("escrow_cancel_pending_invoice escrow_id={}", escrowId);
        }

        EscrowEntry entry = escrowLedgerRepository.findByEscrowId(escrowId)
                .orElseThrow(() -> new EscrowNotFoundException("Escrow not found: " + escrowId));

        // Only PENDING escrows with a payment hash have an invoice to delete. Balance escrows
        // carry no hash, so for them this does nothing. The ledger status is never changed here.
        if (entry.sourcePaymentHash() != null && entry.status() == EscrowEntry.EscrowStatus.PENDING) {
            try {
                lnbitsClient.deletePayment(invoiceKey, entry.sourcePaymentHash());
            } catch (LNbitsClient.LNbitsApiException e) {
                // Only LNbitsApiException is swallowed. Other exceptions from the client still
                // propagate.
                if (log.isWarnEnabled()) {
                    log.warn("escrow_cancel_invoice_failed escrow_id={} error={}", escrowId, e.getMessage());
                }
                // Don't fail - the escrow is still tracked internally
            }
        }
    }

    /**
     * Expire all escrows past their expiry time.
     *
     * @return number of expired escrows
     */
    public int expirePendingEscrows() {
        return escrowLedgerRepository.expirePendingEscrows();
    }

    // ========== Result Types ==========

    public record PaymentResult(
        String paymentHash,
        String preimage,
        long amountSats,
        boolean success
    ) {
        /**
         * A preimage of null marks a result that was already settled earlier rather than freshly
         * paid.
         */
        public static PaymentResult alreadyCompleted(String paymentHash, long amountSats) {
            return new PaymentResult(paymentHash, null, amountSats, true);
        }
    }

    public record RefundResult(
        String escrowId,
        long amountSats,
        boolean success,
        String paymentHash,
        String message
    ) {
        /**
         * Convenience form for results that carry no payment hash.
         */
        public RefundResult(String escrowId, long amountSats, boolean success, String message) {
            this(escrowId, amountSats, success, null, message);
        }

        public static RefundResult alreadyRefunded(String escrowId, long amountSats) {
            return new RefundResult(escrowId, amountSats, true, null, "Already refunded");
        }
    }

    // ========== Exceptions ==========

    public static class EscrowNotFoundException extends RuntimeException {
        public EscrowNotFoundException(String message) {
            super(message);
        }
    }

    public static class InvalidEscrowStateException extends RuntimeException {
        public InvalidEscrowStateException(String message) {
            super(message);
        }
    }

    public static class InvalidEscrowOperationException extends RuntimeException {
        public InvalidEscrowOperationException(String message) {
            super(message);
        }
    }

    public static class EscrowPaymentFailedException extends RuntimeException {
        public EscrowPaymentFailedException(String message) {
            super(message);
        }
    }

    public static class EscrowPaymentPendingException extends RuntimeException {
        public EscrowPaymentPendingException(String message) {
            super(message);
        }
    }

    /**
     * Truncate a payment hash for logging. Keeps the first and last
     * 8 characters so log readers can correlate events.
     *
     * @param hash the payment hash to truncate; may be null
     * @return truncated hash, or the original value if null or short
     */
    private static String truncateHash(String hash) {
        // Hashes of 16 characters or fewer, and null, are logged unchanged. A 64-character hash
        // becomes 8 + "..." + 8 = 19 characters.
        if (hash == null || hash.length() <= 16) {
            return hash;
        }
        return hash.substring(0, 8) + "..." + hash.substring(hash.length() - 8);
    }
}
