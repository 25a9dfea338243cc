/*
 * Runs the atomic voucher purchase as a series of calls: createQuote, initiate and confirmEscrow,
 * followed by cancel, refund, claim or claimRefund. Each later step looks up the quote or purchase
 * that an earlier step put into the shared AtomicWorkflowStore maps. An id missing from this
 * process's memory fails with IllegalArgumentException. Each step replaces the in-memory
 * PurchaseRecord with a freshly built response and copies the new status into the purchase, escrow
 * ledger and quote repositories. Mutating calls take an optional idempotency key: a response
 * stored under the scoped key is returned before any work, and a new response is stored only once
 * the step has finished. confirmEscrow is the only method that calls the customer wallet client;
 * it mints there and voids the voucher if the state updates that follow throw.
 */
package xyz.lanlevio.gateway.atomic.rest.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseInitRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseQuoteRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseQuoteResponse;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseRefundRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseResponse;
import xyz.lanlevio.gateway.api.dto.atomic.ClaimRefundRequest;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.port.AtomicPurchasePort;
import xyz.lanlevio.gateway.atomic.rest.client.CustomerWalletClient;
import xyz.lanlevio.gateway.atomic.rest.escrow.EscrowLedgerEntity;
import xyz.lanlevio.gateway.atomic.rest.escrow.EscrowLedgerRepository;
import xyz.lanlevio.gateway.atomic.rest.idempotency.IdempotencyKeyEntity;
import xyz.lanlevio.gateway.atomic.rest.idempotency.IdempotencyKeyRepository;
import xyz.lanlevio.gateway.atomic.rest.purchase.VoucherPurchaseEntity;
import xyz.lanlevio.gateway.atomic.rest.purchase.VoucherPurchaseRepository;
import xyz.lanlevio.gateway.atomic.rest.quote.QuoteEntity;
import xyz.lanlevio.gateway.atomic.rest.quote.QuoteRepository;
import xyz.lanlevio.gateway.security.audit.AuditLogger;

/**
 * Standalone implementation of the atomic purchase workflow.
 * <p>
 * Main steps:
 * <ol>
 *   <li>Quote creation (stored, expires in 15 min)</li>
 *   <li>Purchase initiation (stored, status=AWAITING_ESCROW)</li>
 *   <li>Escrow confirmation (records escrow, mints voucher via customer-wallet)</li>
 *   <li>Status query (returns current purchase state)</li>
 * </ol>
 */
@Service
public class StandaloneAtomicPurchaseService implements AtomicPurchasePort {

    private static final Logger log = LoggerFactory.getLogger(StandaloneAtomicPurchaseService.class);

    /**
     * Quote and purchase lookups that drive the workflow read this store, not the repositories.
     */
    private final AtomicWorkflowStore workflowStore;
    private final QuoteRepository quoteRepository;
    private final CustomerWalletClient customerWalletClient;
    private final ObjectMapper objectMapper;
    /**
     * Holds serialized responses under operation-scoped keys, so a repeated call can return its
     * first result.
     */
    private final IdempotencyKeyRepository idempotencyKeyRepository;
    private final EscrowLedgerRepository escrowLedgerRepository;
    private final VoucherPurchaseRepository voucherPurchaseRepository;
    private final AuditLogger auditLogger;

    public StandaloneAtomicPurchaseService(AtomicWorkflowStore workflowStore,
                                           QuoteRepository quoteRepository,
                                           CustomerWalletClient customerWalletClient,
                                           ObjectMapper objectMapper,
                                           IdempotencyKeyRepository idempotencyKeyRepository,
                                           EscrowLedgerRepository escrowLedgerRepository,
                                           VoucherPurchaseRepository voucherPurchaseRepository,
                                           AuditLogger auditLogger) {
        this.workflowStore = workflowStore;
        this.quoteRepository = quoteRepository;
        this.customerWalletClient = customerWalletClient;
        this.objectMapper = objectMapper;
        this.idempotencyKeyRepository = idempotencyKeyRepository;
        this.escrowLedgerRepository = escrowLedgerRepository;
        this.voucherPurchaseRepository = voucherPurchaseRepository;
        this.auditLogger = auditLogger;
    }

    /**
     * Prices at par: amountSats equals faceValue and the fee is zero, so a request with faceValue
     * 5000 gives amountSats 5000 whatever faceUnit is. The quote is written both to the in-memory
     * map, which later steps read, and to the quote repository.
     */
    @Override
    public AtomicPurchaseQuoteResponse createQuote(AtomicPurchaseQuoteRequest request) {
        // The id is "aq_" followed by the first 16 hex digits of a random UUID with its hyphens
        // removed, 19 characters in all; purchase ids use the same pattern with "ap_".
        String quoteId = "aq_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // Expires 15 minutes from now; initiate copies this instant into the purchase's escrow,
        // delivery and overall deadlines.
        Instant expiresAt = Instant.now().plus(15, ChronoUnit.MINUTES);
        long amountSats = request.faceValue();

        AtomicPurchaseQuoteResponse response = AtomicPurchaseQuoteResponse.builder()
                .quoteId(quoteId)
                .merchantId(request.merchantId())
                .faceValue(request.faceValue())
                .faceUnit(request.faceUnit())
                .amountSats(amountSats)
                .feeSats(0L)
                .paymentMethod(request.paymentMethod())
                .merchantPubkey(request.merchantId())
                .merchantLud16(request.merchantId() + "@merchant.local")
                .expiresAt(expiresAt)
                .build();
        workflowStore.quotes().put(quoteId, response);
        // Math.toIntExact throws ArithmeticException when amountSats is above 2147483647, so such
        // a request fails at this save.
        quoteRepository.save(QuoteEntity.create(
                quoteId,
                "invoice-" + quoteId,
                (int) expiresAt.getEpochSecond(),
                "Atomic purchase quote for " + request.merchantId(),
                writeRequest(request),
                Math.toIntExact(amountSats),
                request.faceUnit()
        ));
        return response;
    }

    /**
     * The cache is checked first, scoped by the customer key, so a retry with the same key and
     * customer returns the first purchase unchanged even if its quote is no longer in memory.
     */
    @Override
    public AtomicPurchaseResponse initiate(AtomicPurchaseInitRequest request, String idempotencyKey) {
        Optional<AtomicPurchaseResponse> cached = checkIdempotency(idempotencyKey, "initiate:" + request.customerPubkey(), AtomicPurchaseResponse.class);
        if (cached.isPresent()) {
            return cached.get();
        }

        // Throws IllegalArgumentException when the quote id is not in the in-memory map, before
        // anything is stored.
        AtomicPurchaseQuoteResponse quote = requiredQuote(request.quoteId());
        String purchaseId = "ap_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Instant now = Instant.now();
        // The purchase starts at step 1 of 4 (25 percent), with escrow PENDING for the quote's
        // full amountSats; escrow and delivery are both due when the quote expires.
        AtomicPurchaseResponse response = AtomicPurchaseResponse.builder()
                .purchaseId(purchaseId)
                .status("AWAITING_ESCROW")
                .quote(toQuoteInfo(quote))
                .merchant(new AtomicPurchaseResponse.MerchantInfo(
                        quote.merchantPubkey(),
                        quote.merchantLud16(),
                        quote.merchantId()
                ))
                .escrow(new AtomicPurchaseResponse.EscrowInfo(
                        "esc_" + purchaseId,
                        "PENDING",
                        quote.amountSats(),
                        "ln-invoice-" + purchaseId,
                        now,
                        quote.expiresAt()
                ))
                .progress(new AtomicPurchaseResponse.ProgressInfo(1, 4, "awaiting_escrow", 25))
                .delivery(new AtomicPurchaseResponse.DeliveryInfo(
                        "customer_wallet",
                        "PENDING",
                        null,
                        List.of(),
                        null,
                        0,
                        null,
                        quote.expiresAt()
                ))
                .createdAt(now)
                .expiresAt(quote.expiresAt())
                .canCancel(true)
                .canClaim(false)
                .message("Awaiting escrow confirmation")
                .build();
        // token is null here; confirmEscrow fills it in once the voucher is minted.
        workflowStore.purchases().put(purchaseId, new AtomicWorkflowStore.PurchaseRecord(response, request.customerPubkey(), null));
        voucherPurchaseRepository.save(new VoucherPurchaseEntity(
                purchaseId,
                request.quoteId(),
                request.customerPubkey(),
                idempotencyKey
        ));
        // Stored last, so if any earlier step throws no response is cached, and a retry runs the
        // whole method again.
        persistIdempotency(idempotencyKey, "initiate:" + request.customerPubkey(), response);
        return response;
    }

    @Override
    public Optional<AtomicPurchaseResponse> getStatus(String purchaseId) {
        // Reads only the in-memory map, not the repository rows, so an id this process has not
        // stored yields empty.
        return Optional.ofNullable(workflowStore.purchases().get(purchaseId)).map(AtomicWorkflowStore.PurchaseRecord::response);
    }

    /**
     * Moves an initiated purchase to DELIVERED in three guarded phases: create the escrow ledger
     * row, mint through the customer wallet, then write the new state everywhere. A failed mint or
     * a failed state update both leave the ledger row FAILED and rethrow as IllegalStateException.
     */
    @Override
    public AtomicPurchaseResponse confirmEscrow(String purchaseId, String idempotencyKey) {
        Optional<AtomicPurchaseResponse> cached = checkIdempotency(idempotencyKey, "confirm:" + purchaseId, AtomicPurchaseResponse.class);
        if (cached.isPresent()) {
            return cached.get();
        }

        AtomicWorkflowStore.PurchaseRecord existing = requiredPurchase(purchaseId);
        // The quote is found through the purchase's stored quote id and must still be in memory,
        // or IllegalArgumentException is thrown before the ledger is touched.
        AtomicPurchaseQuoteResponse quote = requiredQuote(existing.response().quote().quoteId());

        // Persist CONFIRMING state; a duplicate ledger entry means confirmation already happened
        EscrowLedgerEntity escrow;
        try {
            escrow = new EscrowLedgerEntity(purchaseId, quote.amountSats());
            escrow.setStatus(EscrowLedgerEntity.EscrowStatus.CONFIRMING);
            escrowLedgerRepository.save(escrow);
        } catch (DataIntegrityViolationException e) {
            log.warn("escrow_confirm_duplicate purchase_id={}", purchaseId);
            return existing.response();
        }

        // ifPresent makes the purchase-row update optional, so a purchase without a repository row
        // still goes on to minting.
        voucherPurchaseRepository.findByPurchaseId(purchaseId).ifPresent(p -> {
            p.setStatus(VoucherPurchaseEntity.PurchaseStatus.ESCROW_CONFIRMING);
            voucherPurchaseRepository.save(p);
        });

        // Mint the voucher via the customer wallet
        VoucherResponse voucher;
        try {
            // The caller's idempotency key is passed on to the wallet, and the voucher expires in
            // 1 day with decimals from resolveFaceDecimals. Any exception thrown here, of whatever
            // type, goes to the catch below.
            voucher = customerWalletClient.createVoucher(
                    CreateVoucherRequest.builder()
                            .faceValue(quote.faceValue())
                            .faceUnit(quote.faceUnit())
                            .faceDecimals(resolveFaceDecimals(quote.faceUnit()))
                            .backingStrategy(BackingStrategy.PROPORTIONAL)
                            .issuerId(quote.merchantId())
                            .memo("Atomic purchase " + purchaseId)
                            .expiresInDays(1)
                            .merchantMetadata(Map.of(
                                    "quote_id", quote.quoteId(),
                                    "merchant_id", quote.merchantId()
                            ))
                            .build(),
                    idempotencyKey
            );
        } catch (Exception e) {
            // Mint failed: mark escrow and purchase as failed and abort
            escrow.setStatus(EscrowLedgerEntity.EscrowStatus.FAILED);
            // Only the ledger row and the purchase row are marked FAILED; no voucher exists yet,
            // so nothing needs voiding.
            escrowLedgerRepository.save(escrow);
            voucherPurchaseRepository.findByPurchaseId(purchaseId).ifPresent(p -> {
                p.setStatus(VoucherPurchaseEntity.PurchaseStatus.FAILED);
                voucherPurchaseRepository.save(p);
            });
            log.error("escrow_confirm_mint_failed purchase_id={} reason={}", purchaseId, e.getMessage());
            // The audit entry records failure with the quote's merchant, amount and unit, and the
            // cause is then rethrown wrapped in IllegalStateException.
            auditLogger.logWalletOperation(quote.merchantId(), null, "escrow_confirm_failed", quote.amountSats(), quote.faceUnit(), false);
            throw new IllegalStateException("Voucher creation failed for purchase " + purchaseId, e);
        }

        // State update block — if this fails after mint, compensate by voiding the voucher
        AtomicPurchaseResponse response;
        try {
            // The delivered response keeps the quote, merchant, creation time and escrow invoice
            // from the AWAITING_ESCROW record, and copies the minted voucher's fields. A null
            // backingStrategy stays null instead of being converted to a name.
            response = AtomicPurchaseResponse.builder()
                    .purchaseId(purchaseId)
                    .status("DELIVERED")
                    .quote(existing.response().quote())
                    .merchant(existing.response().merchant())
                    .escrow(new AtomicPurchaseResponse.EscrowInfo(
                            "esc_" + purchaseId,
                            "CONFIRMED",
                            quote.amountSats(),
                            existing.response().escrow().invoice(),
                            existing.response().createdAt(),
                            existing.response().expiresAt()
                    ))
                    .progress(new AtomicPurchaseResponse.ProgressInfo(4, 4, "delivered", 100))
                    .voucher(new AtomicPurchaseResponse.VoucherInfo(
                            voucher.voucherId(),
                            voucher.faceValue(),
                            voucher.faceUnit(),
                            voucher.status(),
                            voucher.token(),
                            voucher.backingStrategy() == null ? null : voucher.backingStrategy().name(),
                            voucher.issuanceRatio(),
                            voucher.expiresAt()
                    ))
                    .delivery(new AtomicPurchaseResponse.DeliveryInfo(
                            "customer_wallet",
                            "DELIVERED",
                            "evt_" + purchaseId,
                            List.of("internal"),
                            Instant.now(),
                            1,
                            null,
                            null
                    ))
                    .createdAt(existing.response().createdAt())
                    .expiresAt(existing.response().expiresAt())
                    .canCancel(false)
                    .canClaim(false)
                    .message("Voucher minted and delivered")
                    .build();
            // The voucher token is saved into the record here so that claim can later put it into
            // its response.
            workflowStore.purchases().put(purchaseId, new AtomicWorkflowStore.PurchaseRecord(response, existing.customerPubkey(), voucher.token()));
            // After the in-memory update, the ledger goes to CONFIRMED, the purchase row to
            // DELIVERED and the quote row to ISSUED, each saved separately.
            escrow.setStatus(EscrowLedgerEntity.EscrowStatus.CONFIRMED);
            escrowLedgerRepository.save(escrow);
            voucherPurchaseRepository.findByPurchaseId(purchaseId).ifPresent(p -> {
                p.setStatus(VoucherPurchaseEntity.PurchaseStatus.DELIVERED);
                voucherPurchaseRepository.save(p);
            });
            quoteRepository.findByQuoteId(quote.quoteId()).ifPresent(entity -> {
                entity.setState(QuoteEntity.QuoteState.ISSUED);
                quoteRepository.save(entity);
            });
        } catch (Exception e) {
            // Post-mint failure: compensate by voiding the voucher
            log.error("escrow_confirm_post_mint_failed purchase_id={} voucher_id={} — initiating compensation",
                    purchaseId, voucher.voucherId());
            // Any exception from building the response or from the saves lands here. The minted
            // voucher is voided under "void_" plus the caller's key, so key k1 gives void_k1, and
            // the ledger row is then marked FAILED.
            customerWalletClient.voidVoucher(voucher.voucherId(), "void_" + idempotencyKey);
            escrow.setStatus(EscrowLedgerEntity.EscrowStatus.FAILED);
            escrowLedgerRepository.save(escrow);
            auditLogger.logWalletOperation(quote.merchantId(), null, "escrow_confirm_compensation", quote.amountSats(), quote.faceUnit(), false);
            throw new IllegalStateException("Post-mint state update failed for purchase " + purchaseId, e);
        }

        // The success audit and the idempotency entry come only after every state update has
        // succeeded, so a failed confirmation is never replayed from the cache.
        auditLogger.logWalletOperation(quote.merchantId(), null, "escrow_confirmed", quote.amountSats(), quote.faceUnit(), true);
        persistIdempotency(idempotencyKey, "confirm:" + purchaseId, response);
        return response;
    }

    /**
     * Sets the purchase to CANCELLED whatever its current status. rebuildPurchase gets a null
     * token, so any voucher info is kept unchanged, and the record keeps its existing token.
     */
    @Override
    public AtomicPurchaseResponse cancel(String purchaseId, String idempotencyKey) {
        Optional<AtomicPurchaseResponse> cached = checkIdempotency(idempotencyKey, "cancel:" + purchaseId, AtomicPurchaseResponse.class);
        if (cached.isPresent()) {
            return cached.get();
        }

        AtomicWorkflowStore.PurchaseRecord existing = requiredPurchase(purchaseId);
        AtomicPurchaseResponse response = rebuildPurchase(existing.response(), "CANCELLED", "Purchase cancelled", true, false, null);
        workflowStore.purchases().put(purchaseId, new AtomicWorkflowStore.PurchaseRecord(response, existing.customerPubkey(), existing.token()));
        voucherPurchaseRepository.findByPurchaseId(purchaseId).ifPresent(p -> {
            p.setStatus(VoucherPurchaseEntity.PurchaseStatus.CANCELLED);
            voucherPurchaseRepository.save(p);
        });
        persistIdempotency(idempotencyKey, "cancel:" + purchaseId, response);
        return response;
    }

    /**
     * Sets REFUND_READY at step 3 of 4 (75 percent) with canClaim true, offering back the quote's
     * full amountSats. The voucher and delivery sections are not carried into the new response,
     * and a null reason becomes "Refund requested".
     */
    @Override
    public AtomicPurchaseResponse refund(String purchaseId, AtomicPurchaseRefundRequest request, String idempotencyKey) {
        Optional<AtomicPurchaseResponse> cached = checkIdempotency(idempotencyKey, "refund:" + purchaseId, AtomicPurchaseResponse.class);
        if (cached.isPresent()) {
            return cached.get();
        }

        AtomicWorkflowStore.PurchaseRecord existing = requiredPurchase(purchaseId);
        AtomicPurchaseResponse response = AtomicPurchaseResponse.builder()
                .purchaseId(purchaseId)
                .status("REFUND_READY")
                .quote(existing.response().quote())
                .merchant(existing.response().merchant())
                .escrow(existing.response().escrow())
                .progress(new AtomicPurchaseResponse.ProgressInfo(3, 4, "refund_ready", 75))
                .refund(new AtomicPurchaseResponse.RefundInfo(
                        existing.response().quote().amountSats(),
                        "refund-" + purchaseId,
                        Instant.now()
                ))
                .createdAt(existing.response().createdAt())
                .expiresAt(existing.response().expiresAt())
                .canCancel(false)
                .canClaim(true)
                .message(request.reason() == null ? "Refund requested" : request.reason())
                .build();
        workflowStore.purchases().put(purchaseId, new AtomicWorkflowStore.PurchaseRecord(response, existing.customerPubkey(), existing.token()));
        voucherPurchaseRepository.findByPurchaseId(purchaseId).ifPresent(p -> {
            p.setStatus(VoucherPurchaseEntity.PurchaseStatus.REFUND_READY);
            voucherPurchaseRepository.save(p);
        });
        // The ledger row is marked REFUNDED only if confirmEscrow created one; for a purchase that
        // was never confirmed there is no row and this step does nothing.
        escrowLedgerRepository.findByPurchaseId(purchaseId).ifPresent(e -> {
            e.setStatus(EscrowLedgerEntity.EscrowStatus.REFUNDED);
            escrowLedgerRepository.save(e);
        });
        persistIdempotency(idempotencyKey, "refund:" + purchaseId, response);
        return response;
    }

    /**
     * The idempotency scope holds both purchase and customer, so the same key used by another
     * customer is looked up separately.
     */
    @Override
    public AtomicPurchaseResponse claim(String purchaseId, String customerPubkey, String idempotencyKey) {
        Optional<AtomicPurchaseResponse> cached = checkIdempotency(idempotencyKey, "claim:" + purchaseId + ":" + customerPubkey, AtomicPurchaseResponse.class);
        if (cached.isPresent()) {
            return cached.get();
        }

        AtomicWorkflowStore.PurchaseRecord existing = requiredPurchase(purchaseId);
        // Only the customer who initiated the purchase may claim it; any other caller gets
        // IllegalStateException before any state changes.
        if (!existing.customerPubkey().equals(customerPubkey)) {
            throw new IllegalStateException("Purchase does not belong to current customer");
        }
        // Passing the stored token puts it into the voucher info when the response has some; a
        // purchase without voucher info keeps voucher null.
        AtomicPurchaseResponse response = rebuildPurchase(existing.response(), "CLAIMED", "Voucher claimed", false, false, existing.token());
        workflowStore.purchases().put(purchaseId, new AtomicWorkflowStore.PurchaseRecord(response, customerPubkey, existing.token()));
        voucherPurchaseRepository.findByPurchaseId(purchaseId).ifPresent(p -> {
            p.setStatus(VoucherPurchaseEntity.PurchaseStatus.CLAIMED);
            voucherPurchaseRepository.save(p);
        });
        persistIdempotency(idempotencyKey, "claim:" + purchaseId + ":" + customerPubkey, response);
        return response;
    }

    /**
     * Ends the refund path at step 4 of 4 with status REFUNDED and canClaim false, and records the
     * refund time as now. Like claim, it rejects any customer other than the one who initiated the
     * purchase.
     */
    @Override
    public AtomicPurchaseResponse claimRefund(String purchaseId, String customerPubkey, ClaimRefundRequest request, String idempotencyKey) {
        Optional<AtomicPurchaseResponse> cached = checkIdempotency(idempotencyKey, "claim-refund:" + purchaseId + ":" + customerPubkey, AtomicPurchaseResponse.class);
        if (cached.isPresent()) {
            return cached.get();
        }

        AtomicWorkflowStore.PurchaseRecord existing = requiredPurchase(purchaseId);
        if (!existing.customerPubkey().equals(customerPubkey)) {
            throw new IllegalStateException("Purchase does not belong to current customer");
        }
        AtomicPurchaseResponse response = AtomicPurchaseResponse.builder()
                .purchaseId(purchaseId)
                .status("REFUNDED")
                .quote(existing.response().quote())
                .merchant(existing.response().merchant())
                .escrow(existing.response().escrow())
                .progress(new AtomicPurchaseResponse.ProgressInfo(4, 4, "refunded", 100))
                .refund(new AtomicPurchaseResponse.RefundInfo(
                        existing.response().quote().amountSats(),
                        "refund-" + purchaseId,
                        Instant.now()
                ))
                .createdAt(existing.response().createdAt())
                .expiresAt(existing.response().expiresAt())
                .canCancel(false)
                .canClaim(false)
                .message("Refund claimed")
                .build();
        // Only the purchase row changes, to REFUNDED; the escrow ledger stays as refund left it.
        workflowStore.purchases().put(purchaseId, new AtomicWorkflowStore.PurchaseRecord(response, customerPubkey, existing.token()));
        voucherPurchaseRepository.findByPurchaseId(purchaseId).ifPresent(p -> {
            p.setStatus(VoucherPurchaseEntity.PurchaseStatus.REFUNDED);
            voucherPurchaseRepository.save(p);
        });
        persistIdempotency(idempotencyKey, "claim-refund:" + purchaseId + ":" + customerPubkey, response);
        return response;
    }

    /**
     * Stored keys are scoped to the operation with its purchase or customer, so a key that another
     * customer or another operation stored is not found here.
     */
    private static String scopedKey(String idempotencyKey, String operation) {
        // For example, operation "cancel:ap_1" with key "k1" gives "cancel:ap_1|k1".
        return operation + "|" + idempotencyKey;
    }

    /**
     * A null key turns caching off. A stored row with null JSON, or JSON that cannot be read into
     * type, counts as a miss, so the operation runs again rather than failing.
     */
    private <T> Optional<T> checkIdempotency(String idempotencyKey, String operation, Class<T> type) {
        if (idempotencyKey == null) return Optional.empty();
        return idempotencyKeyRepository.findById(scopedKey(idempotencyKey, operation))
                .filter(entity -> entity.getResponseJson() != null)
                .flatMap(entity -> {
                    try {
                        return Optional.of(objectMapper.readValue(entity.getResponseJson(), type));
                    } catch (Exception e) {
                        log.warn("idempotency_deserialize_failed key={}", idempotencyKey);
                        return Optional.empty();
                    }
                });
    }

    private void persistIdempotency(String idempotencyKey, String operation, Object response) {
        // Serialization and save failures are only logged. The response is still returned to the
        // caller, but a retry with the same key will run the operation again.
        if (idempotencyKey == null) return;
        try {
            String json = objectMapper.writeValueAsString(response);
            idempotencyKeyRepository.save(new IdempotencyKeyEntity(scopedKey(idempotencyKey, operation), json));
        } catch (Exception e) {
            log.warn("idempotency_persist_failed key={} reason={}", idempotencyKey, e.getMessage());
        }
    }

    /**
     * Copies every section of existing into a step 4 of 4, 100 percent response whose step label
     * is the lower-cased status, so "CLAIMED" becomes "claimed".
     */
    private AtomicPurchaseResponse rebuildPurchase(AtomicPurchaseResponse existing, String status, String message, boolean canCancel, boolean canClaim, String token) {
        AtomicPurchaseResponse.VoucherInfo voucher = existing.voucher();
        // The voucher is rebuilt only when there is voucher info and a token to put in it; with a
        // null token the existing voucher info is reused as it is.
        if (voucher != null && token != null) {
            voucher = new AtomicPurchaseResponse.VoucherInfo(
                    voucher.voucherId(),
                    voucher.faceValue(),
                    voucher.faceUnit(),
                    voucher.status(),
                    token,
                    voucher.backingStrategy(),
                    voucher.issuanceRatio(),
                    voucher.expiresAt()
            );
        }
        return AtomicPurchaseResponse.builder()
                .purchaseId(existing.purchaseId())
                .status(status)
                .quote(existing.quote())
                .merchant(existing.merchant())
                .escrow(existing.escrow())
                .progress(new AtomicPurchaseResponse.ProgressInfo(4, 4, status.toLowerCase(), 100))
                .voucher(voucher)
                .delivery(existing.delivery())
                .refund(existing.refund())
                .createdAt(existing.createdAt())
                .expiresAt(existing.expiresAt())
                .canCancel(canCancel)
                .canClaim(canClaim)
                .message(message)
                .build();
    }

    /**
     * Both lookup helpers read only the in-memory maps and throw IllegalArgumentException for an
     * unknown id.
     */
    private AtomicPurchaseQuoteResponse requiredQuote(String quoteId) {
        AtomicPurchaseQuoteResponse quote = workflowStore.quotes().get(quoteId);
        if (quote == null) {
            throw new IllegalArgumentException("Quote not found: " + quoteId);
        }
        return quote;
    }

    private AtomicWorkflowStore.PurchaseRecord requiredPurchase(String purchaseId) {
        AtomicWorkflowStore.PurchaseRecord purchase = workflowStore.purchases().get(purchaseId);
        if (purchase == null) {
            throw new IllegalArgumentException("Purchase not found: " + purchaseId);
        }
        return purchase;
    }

    private AtomicPurchaseResponse.QuoteInfo toQuoteInfo(AtomicPurchaseQuoteResponse quote) {
        return new AtomicPurchaseResponse.QuoteInfo(
                quote.quoteId(),
                quote.merchantId(),
                quote.amountSats(),
                quote.faceValue(),
                quote.faceUnit(),
                quote.paymentMethod(),
                quote.expiresAt()
        );
    }

    /**
     * Falls back to merchantId:faceValue, for example "m1:5000", if Jackson cannot serialize the
     * request, so quote creation does not fail on serialization.
     */
    private String writeRequest(AtomicPurchaseQuoteRequest request) {
        try {
            return objectMapper.writeValueAsString(request);
        } catch (Exception exception) {
            return request.merchantId() + ":" + request.faceValue();
        }
    }

    /**
     * Only "sat", in any letter case, gets 0 decimals; every other unit, null included, gets 2.
     */
    private int resolveFaceDecimals(String faceUnit) {
        return "sat".equalsIgnoreCase(faceUnit) ? 0 : 2;
    }
}
