package xyz.lanlevio.gateway.atomic.rest.service;

import io.micrometer.core.instrument.Timer;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseInitRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseQuoteRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseQuoteResponse;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseRefundRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseResponse;
import xyz.lanlevio.gateway.api.dto.atomic.ClaimRefundRequest;
import xyz.lanlevio.gateway.api.dto.atomic.ClientMaterializedRequest;
import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.port.AtomicPurchasePort;
import xyz.lanlevio.gateway.atomic.rest.client.NostrQueryClient;
import xyz.lanlevio.gateway.atomic.rest.client.WalletPortAdapter;
import xyz.lanlevio.gateway.atomic.rest.config.AtomicPurchaseProperties;
import xyz.lanlevio.gateway.atomic.rest.metrics.AtomicPurchaseMetrics;
import xyz.lanlevio.gateway.atomic.rest.saga.SagaOrchestrator;
import xyz.lanlevio.gateway.atomic.rest.statemachine.PurchaseState;
import xyz.lanlevio.gateway.atomic.rest.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.atomic.rest.statemachine.PurchaseStateTransition;
import xyz.lanlevio.gateway.atomic.rest.statemachine.PurchaseWorkAvailableEvent;

/**
 * Service layer for atomic purchase operations.
 *
 * <p>This service orchestrates the purchase flow including:
 * <ul>
 *   <li>Quote creation and validation</li>
 *   <li>Purchase initiation with escrow hold</li>
 *   <li>Automatic voucher creation pipeline after escrow confirmation</li>
 *   <li>Merchant profile lookup and payment release</li>
 *   <li>Cancellation and refund processing</li>
 *   <li>Claim deliverable and refund-claim flows</li>
 * </ul>
 *
 * <p>Key flows:
 * <ol>
 *   <li>Quote creation → validate merchant → store quote</li>
 *   <li>Initiate → validate quote → hold escrow → create pending purchase</li>
 *   <li>Escrow confirm → mint voucher → release payment to merchant → delivery</li>
 *   <li>Claim deliverable → validate customer → state transition + return token in body</li>
 *   <li>Claim refund → delegate to refund service with the customer's LNbits admin key</li>
 * </ol>
 *
 * @see PurchaseStateMachine
 * @see IdempotencyService
 */
@Service
public class AtomicPurchaseService implements AtomicPurchasePort {

    private static final Logger log = LoggerFactory.getLogger(AtomicPurchaseService.class);

    // Dependencies
    private final PurchaseStateMachine stateMachine;
    private final SagaOrchestrator sagaOrchestrator;
    private final EscrowWalletService escrowWalletService;
    private final IdempotencyService idempotencyService;
    private final VoucherPurchaseJdbcRepository purchaseRepository;
    private final AtomicPurchaseQuoteJdbcRepository quoteRepository;
    private final PurchaseDeliveryService deliveryService;
    private final ApplicationEventPublisher eventPublisher;
    private final AtomicPurchaseMetrics metrics;
    private final NostrQueryClient nostrQueryClient;
    private final RefundService refundService;

    // Wiring for downstream steps
    private final WalletPortAdapter walletPortAdapter;
    private final ExchangeRateService exchangeRateService;

    // Configuration
    private final AtomicPurchaseProperties properties;

    // Client-materialised purchases carry no server-held token; their voucher_id is
    // stored as "client:<purchase_id>" so the row never has a NULL voucher id.
    private static final String CLIENT_VOUCHER_ID_PREFIX = "client:";

    public AtomicPurchaseService(
            PurchaseStateMachine stateMachine,
            SagaOrchestrator sagaOrchestrator,
            EscrowWalletService escrowWalletService,
            IdempotencyService idempotencyService,
            @Qualifier("jdbcVoucherPurchaseRepository") VoucherPurchaseJdbcRepository purchaseRepository,
            @Qualifier("jdbcAtomicPurchaseQuoteRepository") AtomicPurchaseQuoteJdbcRepository quoteRepository,
            PurchaseDeliveryService deliveryService,
            ApplicationEventPublisher eventPublisher,
            AtomicPurchaseMetrics metrics,
            NostrQueryClient nostrQueryClient,
            RefundService refundService,
            WalletPortAdapter walletPortAdapter,
            ExchangeRateService exchangeRateService,
            AtomicPurchaseProperties properties) {
        this.stateMachine = stateMachine;
        this.sagaOrchestrator = sagaOrchestrator;
        this.escrowWalletService = escrowWalletService;
        this.idempotencyService = idempotencyService;
        this.purchaseRepository = purchaseRepository;
        this.quoteRepository = quoteRepository;
        this.deliveryService = deliveryService;
        this.eventPublisher = eventPublisher;
        this.metrics = metrics;
        this.nostrQueryClient = nostrQueryClient;
        this.refundService = refundService;
        this.walletPortAdapter = walletPortAdapter;
        this.exchangeRateService = exchangeRateService;
        this.properties = properties;
    }

    // =========================================================================
    // Quote Operations
    // =========================================================================

    /**
     * Creates a binding price quote for an atomic purchase.
     *
     * <p>The quote locks in the amount in sats for the configured quote expiry
     * window. The merchant's Lightning address (lud16) is fetched from the merchant's
     * Nostr profile during quote creation and stored in the quote record.
     *
     * @param request the quote request containing merchant ID and face value
     * @return the created quote response with binding price and merchant details
     * @throws MerchantLightningAddressNotFoundException if the merchant has no usable Lightning address
     */
    @Override
    public AtomicPurchaseQuoteResponse createQuote(AtomicPurchaseQuoteRequest request) {
        Timer.Sample timer = metrics.startTimer();
        log.info("atomic_purchase_create_quote merchant_id={} face_value={} {} payment_method={}",
                request.merchantId(), request.faceValue(), request.faceUnit(), request.paymentMethod());

        try {
            // Fetch merchant profile from Nostr using the merchant pubkey
            String merchantPubkey = request.merchantId();
            Optional<NostrProfileDto> merchantProfile = nostrQueryClient.getProfile(merchantPubkey, false);

            String merchantLud16 = merchantProfile
                    .map(NostrProfileDto::lud16)
                    .filter(lud16 -> lud16 != null && !lud16.isBlank())
                    .orElse(null);

            // Reject quote if merchant has no Lightning address
            if (merchantLud16 == null) {
                throw new MerchantLightningAddressNotFoundException(
                        "Merchant " + truncatePubkey(merchantPubkey) + " has no Lightning address (lud16)");
            }

            // Validate that the merchant's Lightning address is reachable
            try {
                escrowWalletService.validateMerchantLud16(merchantLud16);
            } catch (Exception e) {
                throw new MerchantLightningAddressNotFoundException(
                        "Merchant Lightning address " + merchantLud16 + " is not reachable: " + e.getMessage());
            }

            // Determine decimals for the fiat currency
            int faceDecimals = resolveFaceDecimals(request.faceUnit());

            // Convert face value to sats using the exchange rate
            long amountSats = calculateAmountSats(request.faceValue(), request.faceUnit(),
                    faceDecimals);

            // Validate amount is within configured limits
            if (amountSats < properties.escrow().minAmountSats()) {
                throw new IllegalArgumentException(
                        "Amount " + amountSats + " sats is below minimum " + properties.escrow().minAmountSats());
            }
            if (amountSats > properties.escrow().maxAmountSats()) {
                throw new IllegalArgumentException(
                        "Amount " + amountSats + " sats exceeds maximum " + properties.escrow().maxAmountSats());
            }

            Integer voucherValidityDays = request.voucherValidityDays();

            // Create quote record
            String quoteId = "aq_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            Instant now = Instant.now();
            Instant expiresAt = now.plus(properties.getQuoteExpiry());

            AtomicPurchaseQuoteJdbcRepository.AtomicPurchaseQuote quoteRecord =
                    new AtomicPurchaseQuoteJdbcRepository.AtomicPurchaseQuote(
                            quoteId, request.merchantId(), merchantPubkey, merchantLud16,
                            request.faceValue(), request.faceUnit(), faceDecimals,
                            amountSats,
                            request.paymentMethod(), voucherValidityDays,
                            "ACTIVE", now, expiresAt, null, null);

            quoteRepository.save(quoteRecord);

            // Record quote created metric
            metrics.recordQuote("created");
            metrics.timeQuoteCreation(timer);

            // Build response
            AtomicPurchaseQuoteResponse response = AtomicPurchaseQuoteResponse.builder()
                    .quoteId(quoteId)
                    .merchantId(request.merchantId())
                    .faceValue(request.faceValue())
                    .faceUnit(request.faceUnit())
                    .amountSats(amountSats)
                    .feeSats(0L)  // Fees included in amount
                    .paymentMethod(request.paymentMethod())
                    .merchantPubkey(merchantPubkey)
                    .merchantLud16(merchantLud16)
                    .expiresAt(expiresAt)
                    .build();

            log.info("atomic_purchase_quote_created quote_id={} amount_sats={} expires_at={}",
                    quoteId, amountSats, expiresAt);

            return response;

        } catch (MerchantNotFoundException | MerchantLightningAddressNotFoundException e) {
            metrics.recordQuote("failed");
            throw e;
        } catch (Exception e) {
            metrics.recordQuote("failed");
            log.error("atomic_purchase_create_quote_failed merchant_id={} error={}",
                    request.merchantId(), e.getMessage(), e);
            throw e;
        }
    }

    // =========================================================================
    // Purchase Initiation
    // =========================================================================

    /**
     * Initiates an atomic purchase from a valid quote.
     *
     * <p>This method:
     * <ol>
     *   <li>Validates and consumes the quote</li>
     *   <li>Creates an escrow entry (held or pending depending on payment method)</li>
     *   <li>Creates the purchase record</li>
     *   <li>For lightning orders: returns invoice for customer to pay</li>
     *   <li>For balance orders: immediate escrow confirmed → triggers voucher creation</li>
     * </ol>
     *
     * @param request the purchase initiation request with quote ID and customer pubkey
     * @param idempotencyKey idempotency key for duplicate detection
     * @return the purchase response with escrow details
     * @throws QuoteNotFoundException if quote doesn't exist
     * @throws QuoteExpiredException if quote has expired
     * @throws QuoteAlreadyConsumedException if quote was already used
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse initiate(AtomicPurchaseInitRequest request, String idempotencyKey) {
        log.info("atomic_purchase_initiate quote_id={} customer={} idempotency_key={}",
                request.quoteId(), truncatePubkey(request.customerPubkey()), idempotencyKey);

        // Check idempotency (might already be processed)
        String requestHash = idempotencyService.hashRequest(request);
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey, request.customerPubkey(), requestHash, AtomicPurchaseResponse.class);

        if (cached.isPresent()) {
            log.info("atomic_purchase_initiate_idempotent quote_id={} idempotency_key={}",
                    request.quoteId(), idempotencyKey);
            return cached.get();
        }

        // Step 1: Validate and consume quote
        AtomicPurchaseQuoteJdbcRepository.AtomicPurchaseQuote quote = validateAndConsumeQuote(request.quoteId());

        // Step 2: Generate purchase ID and expiry
        String purchaseId = "ap_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Instant now = Instant.now();
        Instant expiresAt = now.plus(properties.getEscrowExpiry());

        // Step 3: Handle payment method
        EscrowEntry escrow;
        boolean isLightning = "lightning".equalsIgnoreCase(quote.paymentMethod());

        if (isLightning) {
            // Lightning: create escrow backed by an invoice
            escrow = escrowWalletService.createLightningEscrow(
                    purchaseId,
                    quote.amountSats(),
                    0L,  // fee included in amount
                    "Atomic purchase " + purchaseId,
                    idempotencyKey
            );
        } else {
            // Balance: hold balance immediately
            escrow = escrowWalletService.createBalanceEscrow(
                    purchaseId,
                    quote.amountSats(),
                    0L,
                    idempotencyKey
            );
        }

        // Step 4: Create purchase record
        VoucherPurchaseJdbcRepository.VoucherPurchase purchase =
                new VoucherPurchaseJdbcRepository.VoucherPurchase(
                        purchaseId,
                        quote.quoteId(),
                        request.customerPubkey(),
                        PurchaseState.INITIATED.name(),
                        PurchaseState.INITIATED.name(),
                        quote.faceValue(),
                        quote.faceUnit(),
                        quote.faceDecimals(),
                        quote.amountSats(),
                        quote.merchantLud16(),
                        quote.merchantPubkey(),
                        null,  // voucherId - not yet created
                        null,  // token - not yet created
                        quote.voucherValidityDays(),
                        1,     // initiation_version
                        0,     // finalization_attempts
                        now,
                        expiresAt,
                        now
                );

        purchaseRepository.save(purchase);

        // Step 5: Transition state based on payment method
        stateMachine.transition(purchaseId, PurchaseStateTransition.INITIATE, "USER");

        if (isLightning) {
            // Lightning: move to ESCROW_PENDING until the customer pays the invoice
            stateMachine.transition(purchaseId, PurchaseState.INITIATED, PurchaseState.ESCROW_PENDING,
                    PurchaseStateTransition.REQUEST_ESCROW, "SYSTEM");
        } else {
            // Balance: escrow is immediately held, trigger voucher creation pipeline
            escrowWalletService.markBalanceEscrowHeld(escrow.escrowId());
            stateMachine.transition(purchaseId, PurchaseState.INITIATED, PurchaseState.ESCROW_HELD,
                    PurchaseStateTransition.ESCROW_HELD_DIRECT, "SYSTEM");

            // Record escrow held metric for balance payments
            metrics.recordEscrowHeld(quote.amountSats());
        }

        // Record purchase initiated metric
        metrics.recordPurchaseInitiated();

        // Step 6: Build response
        AtomicPurchaseResponse response = buildResponse(purchaseId, quote, escrow, request.customerPubkey(),
                now, expiresAt);

        // Step 7: Register idempotency for the initiation request
        idempotencyService.store(
                idempotencyKey,
                "INITIATE",
                request.customerPubkey(),
                requestHash,
                purchaseId,
                response,
                properties.getIdempotencyTtl()
        );

        // Step 8: For balance escrow, publish event to trigger voucher creation
        if (!isLightning) {
            eventPublisher.publishEvent(new PurchaseWorkAvailableEvent(purchaseId));
        }

        log.info("atomic_purchase_initiated purchase_id={} quote_id={} escrow_id={} method={}",
                purchaseId, quote.quoteId(), escrow.escrowId(), quote.paymentMethod());

        return response;
    }

    /**
     * Retrieves current status of an atomic purchase.
     *
     * @param purchaseId the purchase identifier
     * @return the purchase response with current status, or empty if not found
     */
    @Override
    public Optional<AtomicPurchaseResponse> getStatus(String purchaseId) {
        return purchaseRepository.findById(purchaseId)
                .map(this::buildStatusResponse);
    }

    /**
     * Confirms escrow for a lightning payment.
     *
     * <p>Transitions purchase to ESCROW_HELD and publishes an event that triggers
     * voucher creation.
     *
     * @param purchaseId the purchase identifier
     * @param idempotencyKey idempotency key for duplicate detection
     * @return updated purchase response
     * @throws PurchaseNotFoundException if purchase doesn't exist
     * @throws InvalidPurchaseStateException if purchase not in ESCROW_PENDING state
     * @throws EscrowWalletService.EscrowPaymentFailedException if payment not confirmed
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse confirmEscrow(String purchaseId, String idempotencyKey) {
        log.info("atomic_purchase_confirm_escrow purchase_id={} idempotency_key={}", purchaseId, idempotencyKey);

        // Check idempotency
        String requestHash = idempotencyService.hashRequest(purchaseId);
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey, purchaseId, requestHash, AtomicPurchaseResponse.class);

        if (cached.isPresent()) {
            log.info("atomic_purchase_confirm_escrow_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        // Load purchase
        VoucherPurchaseJdbcRepository.VoucherPurchase purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());
        if (currentState != PurchaseState.ESCROW_PENDING) {
            throw new InvalidPurchaseStateException(
                    "Cannot confirm escrow for purchase " + purchaseId + " in state " + currentState);
        }

        // Confirm payment via escrow wallet
        Timer.Sample timer = metrics.startTimer();
        EscrowWalletService.PaymentResult paymentResult =
                escrowWalletService.confirmLightningPayment(purchaseId, true);
        metrics.timeEscrowHold(timer);

        if (!paymentResult.success()) {
            throw new EscrowWalletService.EscrowPaymentFailedException(
                    "Lightning payment not confirmed for purchase " + purchaseId);
        }

        // Transition to ESCROW_HELD state
        stateMachine.transition(purchaseId, PurchaseState.ESCROW_PENDING, PurchaseState.ESCROW_HELD,
                PurchaseStateTransition.ESCROW_RECEIVED, "USER");

        // Record escrow held metric for lightning payments
        metrics.recordEscrowHeld(purchase.amountSats() != null ? purchase.amountSats() : 0L);

        // Record escrow held metric for lightning payments confirmed
        metrics.recordEscrowHold("lightning", "confirmed");

        // Build response
        AtomicPurchaseResponse response = buildStatusResponse(
                purchaseRepository.findById(purchaseId).orElse(purchase));

        // Register idempotency
        idempotencyService.store(idempotencyKey, "CONFIRM_ESCROW", purchaseId,
                requestHash, purchaseId, response, properties.getIdempotencyTtl());

        // Trigger voucher creation pipeline
        eventPublisher.publishEvent(new PurchaseWorkAvailableEvent(purchaseId));

        log.info("atomic_purchase_escrow_confirmed purchase_id={} payment_hash={}",
                purchaseId, paymentResult.paymentHash());

        return response;
    }

    /**
     * Confirms that a client materialised the voucher itself, either while the purchase
     * is in {@code CLIENT_MINTING} or late after a {@code CLIENT_MINT_TIMEOUT} transition.
     *
     * <p>Pipeline:
     * <ol>
     *   <li>Short-circuit via {@link IdempotencyService} if the key has been seen.</li>
     *   <li>Load the purchase and verify it is in {@code CLIENT_MINTING} or
     *       {@code CLIENT_MINT_TIMEOUT}.</li>
     *   <li>Verify {@code request.proofSum()} equals {@code purchase.amount_sats} — reject
     *       otherwise.</li>
     *   <li>Persist the client-materialisation audit and a non-NULL {@code voucher_id}
     *       ({@code "client:"+purchase_id}) without a token.</li>
     *   <li>Transition the state to {@code VOUCHER_CREATED} via the matching
     *       {@code CLIENT_MINT_CONFIRMED_*} transition.</li>
     *   <li>Release payment to the merchant and store an idempotency record.</li>
     * </ol>
     *
     * @param purchaseId       the purchase to confirm
     * @param request          proof-sum + keyset + materialisation timestamp
     * @param idempotencyKey   {@code Idempotency-Key} header value
     * @return the updated purchase view (status mirrors the resulting state)
     * @throws PurchaseNotFoundException              when the purchase doesn't exist
     * @throws InvalidPurchaseStateException          when the purchase is not in a
     *                                                client-mint-eligible state
     * @throws ProofSumMismatchException              when {@code request.proofSum()}
     *                                                differs from {@code purchase.amount_sats}
     * @throws ClientMintAbandonedException           when the purchase was already
     *                                                abandoned (no server-held token exists)
     */
    @Transactional
    public AtomicPurchaseResponse clientMaterialized(
            String purchaseId,
            ClientMaterializedRequest request,
            String idempotencyKey) {

        log.info("atomic_purchase_client_materialized purchase_id={} idempotency_key={}",
                purchaseId, idempotencyKey);

        String requestHash = idempotencyService.hashRequest(purchaseId + "_client_materialized");
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey, purchaseId, requestHash, AtomicPurchaseResponse.class);
        if (cached.isPresent()) {
            log.info("atomic_purchase_client_materialized_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        VoucherPurchaseJdbcRepository.VoucherPurchase purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        if (currentState == PurchaseState.CLIENT_MINT_ABANDONED) {
            throw new ClientMintAbandonedException(
                    "Purchase " + purchaseId + " was abandoned; no server-held token exists");
        }
        if (currentState != PurchaseState.CLIENT_MINTING
                && currentState != PurchaseState.CLIENT_MINT_TIMEOUT) {
            throw new InvalidPurchaseStateException(
                    "Cannot confirm client materialisation for purchase " + purchaseId
                            + " in state " + currentState);
        }

        long expectedSats = purchase.amountSats() != null ? purchase.amountSats() : 0L;
        long proofSum = request.proofSum() != null ? request.proofSum() : 0L;
        if (proofSum != expectedSats) {
            log.warn("atomic_purchase_proof_sum_mismatch purchase_id={} expected_sats={} proof_sum={}",
                    purchaseId, expectedSats, proofSum);
            throw new ProofSumMismatchException(
                    "Proof sum " + proofSum + " does not match purchase amount " + expectedSats
                            + " for purchase " + purchaseId);
        }

        purchaseRepository.recordClientMaterialisation(
                purchaseId, idempotencyKey, request.materializedAt());
        purchaseRepository.attachVoucherArtifacts(
                purchaseId, CLIENT_VOUCHER_ID_PREFIX + purchaseId, null);

        PurchaseStateTransition confirmation = currentState == PurchaseState.CLIENT_MINTING
                ? PurchaseStateTransition.CLIENT_MINT_CONFIRMED_FROM_MINTING
                : PurchaseStateTransition.CLIENT_MINT_CONFIRMED_FROM_TIMEOUT;
        stateMachine.transition(
                purchaseId, currentState, PurchaseState.VOUCHER_CREATED, confirmation, "USER");

        log.info("atomic_purchase_client_materialized_confirmed purchase_id={} from_state={} keyset_ids={}",
                purchaseId, currentState, request.keysetIds());

        processPaymentRelease(purchaseId);

        AtomicPurchaseResponse response = buildStatusResponse(
                purchaseRepository.findById(purchaseId).orElse(purchase));

        idempotencyService.store(
                idempotencyKey, "CLIENT_MATERIALIZED", purchaseId,
                requestHash, purchaseId, response, properties.getIdempotencyTtl());
        return response;
    }

    /**
     * Cancels a purchase.
     *
     * <p>Only allowed from INITIATED or ESCROW_PENDING states. If the escrow has a
     * Lightning invoice, the pending invoice is cancelled.
     *
     * @param purchaseId the purchase to cancel
     * @param idempotencyKey idempotency key for duplicate detection
     * @return cancelled purchase response
     * @throws PurchaseNotFoundException if purchase doesn't exist
     * @throws InvalidPurchaseStateException if purchase cannot be cancelled
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse cancel(String purchaseId, String idempotencyKey) {
        log.info("atomic_purchase_cancel purchase_id={} idempotency_key={}", purchaseId, idempotencyKey);

        // Check idempotency
        String requestHash = idempotencyService.hashRequest(purchaseId + "_cancel");
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey, purchaseId, requestHash, AtomicPurchaseResponse.class);

        if (cached.isPresent()) {
            log.info("atomic_purchase_cancel_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        // Load purchase
        VoucherPurchaseJdbcRepository.VoucherPurchase purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        // Only allow cancel from early states
        if (currentState != PurchaseState.INITIATED && currentState != PurchaseState.ESCROW_PENDING) {
            throw new InvalidPurchaseStateException(
                    "Cannot cancel purchase " + purchaseId + " in state " + currentState);
        }

        // If escrow exists with Lightning invoice, cancel it
        EscrowEntry escrow = escrowWalletService.getEscrowByPurchase(purchaseId).orElse(null);
        if (escrow != null && escrow.sourcePaymentHash() != null) {
            escrowWalletService.cancelPendingInvoice(escrow.escrowId());
        }

        // Transition to CANCELLED
        PurchaseStateTransition cancelTransition = currentState == PurchaseState.INITIATED
                ? PurchaseStateTransition.CANCEL
                : PurchaseStateTransition.CANCEL_PENDING;

        stateMachine.transition(purchaseId, currentState, PurchaseState.CANCELLED, cancelTransition, "USER");

        // Record purchase cancelled metric
        metrics.recordPurchaseCancelled();

        // Build response
        AtomicPurchaseResponse response = buildStatusResponse(
                purchaseRepository.findById(purchaseId).orElse(purchase));

        // Register idempotency
        idempotencyService.store(idempotencyKey, "CANCEL", purchaseId,
                requestHash, purchaseId, response, properties.getIdempotencyTtl());

        log.info("atomic_purchase_cancelled purchase_id={} from_state={}", purchaseId, currentState);

        return response;
    }

    /**
     * Processes a refund for a purchase.
     *
     * <p>Eligibility and the refund method are decided by {@link RefundService}.
     *
     * @param purchaseId the purchase to refund
     * @param request    the refund request
     * @param idempotencyKey idempotency key for duplicate detection
     * @return refunded purchase response
     * @throws PurchaseNotFoundException if purchase doesn't exist
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse refund(String purchaseId, AtomicPurchaseRefundRequest request, String idempotencyKey) {
        log.info("atomic_purchase_refund purchase_id={} reason={} idempotency_key={}",
                purchaseId, request.reason(), idempotencyKey);

        // Check idempotency
        String requestHash = idempotencyService.hashRequest(request);
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey, purchaseId, requestHash, AtomicPurchaseResponse.class);

        if (cached.isPresent()) {
            log.info("atomic_purchase_refund_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        // Process refund via RefundService
        RefundService.RefundResult refundResult = refundService.processRefund(purchaseId, "USER");

        // Build response
        AtomicPurchaseResponse response = buildRefundResponse(purchaseId, refundResult);

        // Register idempotency
        idempotencyService.store(idempotencyKey, "REFUND", purchaseId,
                requestHash, purchaseId, response, properties.getIdempotencyTtl());

        log.info("atomic_purchase_refund_processed purchase_id={} method={} state={}",
                purchaseId, refundResult.method(), refundResult.state());

        return response;
    }

    // =========================================================================
    // Claim Operations
    // =========================================================================

    /**
     * Claims a delivered voucher for an authorized customer.
     *
     * <p>This operation:
     * <ol>
     *   <li>Verifies the customer pubkey matches the purchase's customer</li>
     *   <li>Verifies the purchase is in DELIVERY_PENDING with a stored token</li>
     *   <li>Transitions DELIVERY_PENDING → DELIVERED → COMPLETED</li>
     *   <li>Clears the stored token and returns it in the response body</li>
     * </ol>
     *
     * @param purchaseId the purchase identifier from the path
     * @param customerPubkey the authenticated customer pubkey
     * @param idempotencyKey idempotency key for duplicate detection
     * @return the claim response with voucher token
     * @throws PurchaseNotFoundException if purchase doesn't exist
     * @throws UnauthorizedClaimException if customer is not authorized to claim
     * @throws InvalidPurchaseStateException if purchase is not in DELIVERY_PENDING state or has no token
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse claim(String purchaseId, String customerPubkey, String idempotencyKey) {
        log.info("atomic_purchase_claim purchase_id={} customer={} idempotency_key={}",
                purchaseId, truncatePubkey(customerPubkey), idempotencyKey);

        // Check idempotency
        String requestHash = idempotencyService.hashRequest(purchaseId + "_claim_" + customerPubkey);
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey, customerPubkey, requestHash, AtomicPurchaseResponse.class);

        if (cached.isPresent()) {
            log.info("atomic_purchase_claim_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        // Load purchase and verify customer identity
        VoucherPurchaseJdbcRepository.VoucherPurchase purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        // Verify customer authorization (customer_pubkey from path/auth must match)
        if (!customerPubkey.equals(purchase.customerPubkey())) {
            throw new UnauthorizedClaimException(
                    "Customer " + truncatePubkey(customerPubkey) + " is not authorized to claim purchase " + purchaseId);
        }

        // Verify state is DELIVERY_PENDING
        if (currentState != PurchaseState.DELIVERY_PENDING) {
            throw new InvalidPurchaseStateException(
                    "Cannot claim purchase " + purchaseId + " in state " + currentState +
                    ". Expected DELIVERY_PENDING.");
        }

        // Verify token exists (should have been stored during VOUCHER_CREATED)
        String token = purchase.token();
        if (token == null || token.isBlank()) {
            throw new InvalidPurchaseStateException(
                    "No token available for purchase " + purchaseId + ". Voucher may not have been created yet.");
        }

        // Audit hook (currently only logs the token length)
        storeTokenHash(purchaseId, token);

        // State transition: DELIVERY_PENDING -> DELIVERED
        stateMachine.transition(purchaseId, PurchaseState.DELIVERY_PENDING, PurchaseState.DELIVERED,
                PurchaseStateTransition.DELIVERY_CLAIMED, "USER");

        // Mark delivery as claimed
        deliveryService.markClaimed(purchaseId, Instant.now());

        // Finalize: DELIVERED -> COMPLETED
        stateMachine.transition(purchaseId, PurchaseState.DELIVERED, PurchaseState.COMPLETED,
                PurchaseStateTransition.FINALIZE, "SYSTEM");

        // Clear token from purchase record (write-once semantics - token only in response body)
        purchaseRepository.clearToken(purchaseId);

        // Record metrics
        metrics.recordClaim("success");
        metrics.recordPurchaseCompleted();

        // Build response with token
        VoucherPurchaseJdbcRepository.VoucherPurchase updatedPurchase = purchaseRepository.findById(purchaseId)
                .orElse(purchase);
        AtomicPurchaseResponse response = buildClaimResponse(updatedPurchase, token);

        // Register idempotency (token returned once per idempotency key)
        idempotencyService.store(idempotencyKey, "CLAIM", customerPubkey,
                requestHash, purchaseId, response, properties.getIdempotencyTtl());

        log.info("atomic_purchase_claimed purchase_id={} customer={}",
                purchaseId, truncatePubkey(customerPubkey));

        return response;
    }

    /**
     * Claims a refund for a customer.
     *
     * <p>Authorization, state validation and handling of the customer's LNbits admin key
     * are delegated to {@link RefundService}. The admin key is never logged here.
     *
     * @param purchaseId the purchase identifier from the path
     * @param customerPubkey the authenticated customer pubkey
     * @param request the claim refund request with LNbits admin key
     * @param idempotencyKey idempotency key for duplicate detection
     * @return the refund claim response
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse claimRefund(String purchaseId, String customerPubkey,
            ClaimRefundRequest request, String idempotencyKey) {
        log.info("atomic_purchase_claim_refund purchase_id={} customer={} idempotency_key={}",
                purchaseId, truncatePubkey(customerPubkey), idempotencyKey);

        // Check idempotency
        String requestHash = idempotencyService.hashRequest(request);
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey, customerPubkey, requestHash, AtomicPurchaseResponse.class);

        if (cached.isPresent()) {
            log.info("atomic_purchase_claim_refund_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        // Process claim via RefundService (handles authorization and state validation)
        RefundService.RefundResult refundResult = refundService.claimRefund(purchaseId, customerPubkey,
                request.customerLnbitsAdminKey(), "USER");

        // Build response
        AtomicPurchaseResponse response = buildRefundResponse(purchaseId, refundResult);

        // Register idempotency
        idempotencyService.store(idempotencyKey, "CLAIM_REFUND", customerPubkey,
                requestHash, purchaseId, response, properties.getIdempotencyTtl());

        log.info("atomic_purchase_claim_refund_processed purchase_id={} method={} state={}",
                purchaseId, refundResult.method(), refundResult.state());

        return response;
    }

    // =========================================================================
    // Voucher Creation Pipeline
    // =========================================================================

    /**
     * Processes voucher creation and payment release after escrow is held.
     *
     * <p>Runs the pipeline from the purchase's current state:
     * <ol>
     *   <li>ESCROW_HELD: create voucher via the wallet adapter</li>
     *   <li>VOUCHER_CREATED: release payment to the merchant's Lightning address</li>
     *   <li>PAYMENT_RELEASED: ensure a pending delivery and process delivery work</li>
     * </ol>
     *
     * <p>On failure, compensation or escalation is applied. Typically triggered by a
     * {@link PurchaseWorkAvailableEvent}.
     *
     * @param purchaseId the purchase identifier
     */
    public void processAfterEscrowWork(String purchaseId) {
        log.info("atomic_purchase_after_escrow_work purchase_id={}", purchaseId);

        PurchaseState currentState = stateMachine.getCurrentState(purchaseId);

        try {
            // Step 1: Create voucher if in ESCROW_HELD state
            if (currentState == PurchaseState.ESCROW_HELD) {
                processVoucherCreation(purchaseId);
                currentState = stateMachine.getCurrentState(purchaseId);
            }

            // Step 2: Release payment if in VOUCHER_CREATED state
            if (currentState == PurchaseState.VOUCHER_CREATED) {
                processPaymentRelease(purchaseId);
                currentState = stateMachine.getCurrentState(purchaseId);
            }

            // Step 3: Create pending delivery only after the payment outcome is known.
            if (currentState == PurchaseState.PAYMENT_RELEASED) {
                deliveryService.ensurePendingDelivery(purchaseId);
                deliveryService.processDeliveryWork(purchaseId);
            }

        } catch (Exception e) {
            log.error("atomic_purchase_after_escrow_work_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);
            handleProcessingError(purchaseId, e);
        }
    }

    /**
     * Processes voucher creation for a purchase in ESCROW_HELD state.
     *
     * <p>Creates a voucher through the wallet adapter with the purchase's face value
     * and attaches the voucher ID and token to the purchase record.
     */
    private void processVoucherCreation(String purchaseId) {
        Timer.Sample timer = metrics.startTimer();
        log.info("atomic_purchase_create_voucher purchase_id={}", purchaseId);

        VoucherPurchaseJdbcRepository.VoucherPurchase purchase =
                purchaseRepository.findById(purchaseId)
                        .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        try {
            // Create voucher with the purchase details
            Integer voucherValidityDays = purchase.voucherValidityDays();
            if (voucherValidityDays == null) {
                voucherValidityDays = 365; // Default to 1 year
            }
            CreateVoucherRequest createReq = CreateVoucherRequest.builder()
                    .faceValue(purchase.faceValue())
                    .faceUnit(purchase.faceUnit())
                    .faceDecimals(purchase.faceDecimals())
                    .backingStrategy(BackingStrategy.PROPORTIONAL)
                    .backingSats(purchase.amountSats())
                    .issuerId(purchase.merchantPubkey())
                    .memo("Atomic purchase " + purchaseId)
                    .expiresInDays(voucherValidityDays)
                    .merchantMetadata(Map.of(
                            "purchase_id", purchaseId,
                            "quote_id", purchase.quoteId() != null ? purchase.quoteId() : ""
                    ))
                    .build();

            VoucherResponse voucher = walletPortAdapter.createVoucher(createReq);

            // Store voucher ID and token in database
            purchaseRepository.attachVoucherArtifacts(
                    purchaseId,
                    voucher.voucherId(),
                    voucher.token()
            );

            // Transition to VOUCHER_CREATED state
            stateMachine.transition(purchaseId, PurchaseState.ESCROW_HELD,
                    PurchaseState.VOUCHER_CREATED, PurchaseStateTransition.VOUCHER_MINTED, "SYSTEM");

            // Record voucher creation metric
            metrics.recordVoucher("mint", "success");
            metrics.timeVoucherMint(timer);

            // Log saga progress
            sagaOrchestrator.logSagaProgress(purchaseId, SagaOrchestrator.SagaStep.MINT_VOUCHER,
                    SagaOrchestrator.StepResult.success(SagaOrchestrator.SagaStep.MINT_VOUCHER,
                            Map.of("voucher_id", voucher.voucherId())));

            log.info("atomic_purchase_voucher_created purchase_id={} voucher_id={}",
                    purchaseId, voucher.voucherId());

        } catch (Exception e) {
            // Record voucher creation failure
            metrics.recordVoucher("mint", "failed");

            // Log saga failure
            sagaOrchestrator.logSagaProgress(purchaseId, SagaOrchestrator.SagaStep.MINT_VOUCHER,
                    SagaOrchestrator.StepResult.failure(SagaOrchestrator.SagaStep.MINT_VOUCHER, e));

            log.error("atomic_purchase_voucher_creation_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);

            // Transition to VOUCHER_ERROR state
            try {
                stateMachine.transition(purchaseId, PurchaseState.ESCROW_HELD,
                        PurchaseState.VOUCHER_ERROR, PurchaseStateTransition.VOUCHER_MINT_FAILED,
                        "SYSTEM", e.getMessage());
            } catch (Exception te) {
                log.error("atomic_purchase_voucher_error_transition_failed purchase_id={}",
                        purchaseId, te);
            }

            throw e;
        }
    }

    /**
     * Processes payment release to merchant after voucher is created.
     *
     * <p>Sends payment from the purchase's escrow to the merchant Lightning address
     * stored on the purchase record.
     */
    private void processPaymentRelease(String purchaseId) {
        Timer.Sample timer = metrics.startTimer();
        log.info("atomic_purchase_release_payment purchase_id={}", purchaseId);

        VoucherPurchaseJdbcRepository.VoucherPurchase purchase =
                purchaseRepository.findById(purchaseId)
                        .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        EscrowEntry escrow = escrowWalletService.getEscrowByPurchase(purchaseId)
                .orElseThrow(() -> new EscrowWalletService.EscrowNotFoundException(
                        "No escrow found for purchase " + purchaseId));

        try {
            // Release payment to merchant's Lightning address
            EscrowWalletService.PaymentResult paymentResult = escrowWalletService.releaseToMerchant(
                    escrow.escrowId(),
                    purchase.merchantLud16(),
                    "Atomic purchase payment for " + purchaseId
            );

            // Transition to PAYMENT_RELEASED state
            stateMachine.transition(purchaseId, PurchaseState.VOUCHER_CREATED,
                    PurchaseState.PAYMENT_RELEASED, PurchaseStateTransition.PAYMENT_SENT, "SYSTEM");

            // Record escrow released metric
            metrics.recordEscrowReleased(escrow.amountSats());
            metrics.timePaymentRelease(timer);

            // Log saga progress
            sagaOrchestrator.logSagaProgress(purchaseId, SagaOrchestrator.SagaStep.RELEASE_PAYMENT,
                    SagaOrchestrator.StepResult.success(SagaOrchestrator.SagaStep.RELEASE_PAYMENT,
                            Map.of("payment_hash", paymentResult.paymentHash() != null ? paymentResult.paymentHash() : "")));

            log.info("atomic_purchase_payment_released purchase_id={} amount_sats={} merchant_lud16={}",
                    purchaseId, escrow.amountSats(), purchase.merchantLud16());

        } catch (Exception e) {
            // Log saga failure
            sagaOrchestrator.logSagaProgress(purchaseId, SagaOrchestrator.SagaStep.RELEASE_PAYMENT,
                    SagaOrchestrator.StepResult.failure(SagaOrchestrator.SagaStep.RELEASE_PAYMENT, e));

            log.error("atomic_purchase_payment_release_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);

            // Transition to PAYMENT_ERROR state
            try {
                stateMachine.transition(purchaseId, PurchaseState.VOUCHER_CREATED,
                        PurchaseState.PAYMENT_ERROR, PurchaseStateTransition.PAYMENT_FAILED,
                        "SYSTEM", e.getMessage());
            } catch (Exception te) {
                log.error("atomic_purchase_payment_error_transition_failed purchase_id={}",
                        purchaseId, te);
            }

            throw e;
        }
    }

    /**
     * Handles processing errors with compensation logic.
     */
    private void handleProcessingError(String purchaseId, Exception error) {
        log.warn("atomic_purchase_handle_processing_error purchase_id={} error={}",
                purchaseId, error.getMessage());

        try {
            PurchaseState currentState = stateMachine.getCurrentState(purchaseId);

            // Before pivot - attempt compensation
            if (currentState.isBeforePivot()) {
                log.info("atomic_purchase_compensate_before_pivot purchase_id={} state={}",
                        purchaseId, currentState);

                try {
                    // Process refund for pre-settlement errors
                    RefundService.RefundResult refundResult = refundService.processRefund(purchaseId, "SYSTEM");

                    // Log compensation result
                    sagaOrchestrator.logCompensation(purchaseId,
                            sagaOrchestrator.getCompensationStrategy(purchaseId),
                            refundResult.completed());

                } catch (Exception refundError) {
                    log.error("atomic_purchase_compensation_failed purchase_id={} error={}",
                            purchaseId, refundError.getMessage(), refundError);

                    // Log compensation failure
                    sagaOrchestrator.logCompensation(purchaseId,
                            sagaOrchestrator.getCompensationStrategy(purchaseId),
                            false);
                }
            } else if (currentState.isAfterPivot()) {
                // After pivot - cannot auto-compensate, escalate to manual attention
                log.error("atomic_purchase_after_pivot_failure purchase_id={} state={} — escalating to MANUAL_ATTENTION",
                        purchaseId, currentState);
                try {
                    stateMachine.transition(purchaseId,
                            PurchaseStateTransition.MANUAL_ATTENTION_AFTER_PIVOT, "SYSTEM", error, null);
                    metrics.recordPurchaseManualAttention();
                } catch (Exception te) {
                    log.error("atomic_purchase_manual_attention_transition_failed purchase_id={}",
                            purchaseId, te);
                }
            }

        } catch (Exception e) {
            log.error("atomic_purchase_handle_processing_error_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);
        }
    }

    /**
     * Record representing a purchase completion event.
     */
    public record PurchaseCompletedEvent(
            String purchaseId,
            String customerPubkey,
            String voucherId,
            long amountSats
    ) {}

    // =========================================================================
    // Private Methods
    // =========================================================================

    /**
     * Validates a quote and consumes it (marks as consumed).
     *
     * @param quoteId the quote to validate
     * @return the validated quote
     * @throws QuoteNotFoundException if quote doesn't exist
     * @throws QuoteExpiredException if quote has expired
     * @throws QuoteAlreadyConsumedException if quote was already used
     */
    private AtomicPurchaseQuoteJdbcRepository.AtomicPurchaseQuote validateAndConsumeQuote(String quoteId) {
        // Find quote
        AtomicPurchaseQuoteJdbcRepository.AtomicPurchaseQuote quote = quoteRepository.findById(quoteId)
                .orElseThrow(() -> new QuoteNotFoundException("Quote not found: " + quoteId));

        // Check if already consumed
        if (quote.isConsumed()) {
            throw new QuoteAlreadyConsumedException("Quote " + quoteId + " has already been consumed");
        }

        // Check if expired
        if (quote.isExpired() || (quote.expiresAt() != null && Instant.now().isAfter(quote.expiresAt()))) {
            quoteRepository.markExpired(quoteId, Instant.now());
            throw new QuoteExpiredException("Quote " + quoteId + " has expired");
        }

        // Check status
        if (!quote.isActive()) {
            throw new QuoteNotFoundException("Quote " + quoteId + " is not in ACTIVE status: " + quote.status());
        }

        // Mark as consumed with a temporary purchase ID
        String tempPurchaseId = "pending_" + UUID.randomUUID().toString().substring(0, 8);
        boolean consumed = quoteRepository.consume(quoteId, tempPurchaseId, Instant.now());

        if (!consumed) {
            throw new QuoteAlreadyConsumedException("Quote " + quoteId + " was consumed by another request");
        }

        return quote;
    }

    /**
     * Calculates amount in sats from face value and unit using the configured
     * exchange rate service.
     */
    private long calculateAmountSats(long faceValue, String faceUnit, int faceDecimals) {
        return exchangeRateService.fiatToSats(faceValue, faceUnit, faceDecimals);
    }

    /**
     * Builds a response from quote and escrow details.
     */
    private AtomicPurchaseResponse buildResponse(String purchaseId,
            AtomicPurchaseQuoteJdbcRepository.AtomicPurchaseQuote quote,
            EscrowEntry escrow, String customerPubkey, Instant createdAt, Instant expiresAt) {

        PurchaseState currentState = stateMachine.getCurrentState(purchaseId);
        boolean isLightning = "lightning".equalsIgnoreCase(quote.paymentMethod());

        return AtomicPurchaseResponse.builder()
                .purchaseId(purchaseId)
                .status(currentState.name())
                .quote(new AtomicPurchaseResponse.QuoteInfo(
                        quote.quoteId(),
                        quote.merchantId(),
                        quote.amountSats(),
                        quote.faceValue(),
                        quote.faceUnit(),
                        quote.paymentMethod(),
                        quote.expiresAt()
                ))
                .merchant(new AtomicPurchaseResponse.MerchantInfo(
                        quote.merchantPubkey(),
                        quote.merchantLud16(),
                        quote.merchantId()
                ))
                .escrow(new AtomicPurchaseResponse.EscrowInfo(
                        escrow.escrowId(),
                        escrow.status().name(),
                        escrow.amountSats(),
                        isLightning ? escrow.sourceInvoice() : null,
                        escrow.heldAt(),
                        escrow.expiresAt()
                ))
                .progress(calculateProgress(currentState))
                .createdAt(createdAt)
                .expiresAt(expiresAt)
                .canCancel(currentState == PurchaseState.INITIATED ||
                          currentState == PurchaseState.ESCROW_PENDING)
                .canClaim(false)
                .message(currentState.getDescription())
                .build();
    }

    /**
     * Builds status response from purchase record.
     * Maps VoucherPurchaseJdbcRepository.VoucherPurchase to AtomicPurchaseResponse.
     */
    private AtomicPurchaseResponse buildStatusResponse(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        PurchaseState currentState = purchase.currentState() != null
                ? PurchaseState.valueOf(purchase.currentState())
                : PurchaseState.INITIATED;

        // Get escrow info if exists
        AtomicPurchaseResponse.EscrowInfo escrowInfo = null;
        Optional<EscrowEntry> escrow = escrowWalletService.getEscrowByPurchase(purchase.purchaseId());
        if (escrow.isPresent()) {
            EscrowEntry e = escrow.get();
            escrowInfo = new AtomicPurchaseResponse.EscrowInfo(
                    e.escrowId(),
                    e.status().name(),
                    e.amountSats(),
                    e.sourceInvoice(),
                    e.heldAt(),
                    e.expiresAt()
            );
        }

        // Build voucher info if a voucher has been attached
        AtomicPurchaseResponse.VoucherInfo voucherInfo = null;
        if (purchase.voucherId() != null) {
            voucherInfo = new AtomicPurchaseResponse.VoucherInfo(
                    purchase.voucherId(),
                    purchase.faceValue(),
                    purchase.faceUnit(),
                    voucherStatusForState(currentState),
                    isVoucherClaimAvailable(currentState) ? purchase.token() : null,  // Only include token if claim available
                    "PROPORTIONAL",
                    null,
                    computeVoucherExpiresAt(purchase)
            );
        }

        // Build delivery info
        AtomicPurchaseResponse.DeliveryInfo deliveryInfo = buildDeliveryInfo(purchase.purchaseId(), currentState);

        // Build refund info for refund states only, using the purchase amount
        AtomicPurchaseResponse.RefundInfo refundInfo = null;
        if (currentState == PurchaseState.REFUND_READY || currentState == PurchaseState.REFUNDED) {
            long refundAmount = purchase.amountSats() != null ? purchase.amountSats() : 0L;
            refundInfo = new AtomicPurchaseResponse.RefundInfo(
                    refundAmount,
                    null,
                    null
            );
        }

        // Build quote info
        AtomicPurchaseResponse.QuoteInfo quoteInfo = new AtomicPurchaseResponse.QuoteInfo(
                purchase.quoteId(),
                purchase.merchantPubkey(),
                purchase.amountSats(),
                purchase.faceValue(),
                purchase.faceUnit(),
                null, // paymentMethod - use null since repository doesn't track it
                purchase.expiresAt()
        );

        return AtomicPurchaseResponse.builder()
                .purchaseId(purchase.purchaseId())
                .status(currentState.name())
                .quote(quoteInfo)
                .merchant(new AtomicPurchaseResponse.MerchantInfo(
                        purchase.merchantPubkey(),
                        purchase.merchantLud16(),
                        purchase.merchantPubkey() // merchantId - use pubkey
                ))
                .escrow(escrowInfo)
                .progress(calculateProgress(currentState))
                .voucher(voucherInfo)
                .delivery(deliveryInfo)
                .refund(refundInfo)
                .createdAt(purchase.createdAt())
                .expiresAt(purchase.expiresAt())
                .canCancel(currentState == PurchaseState.INITIATED ||
                          currentState == PurchaseState.ESCROW_PENDING)
                .canClaim(currentState == PurchaseState.DELIVERY_PENDING)
                .message(currentState.getDescription())
                .build();
    }

    /**
     * Builds claim response for voucher retrieval.
     * Includes voucher token in body for write-once semantics.
     */
    private AtomicPurchaseResponse buildClaimResponse(
            VoucherPurchaseJdbcRepository.VoucherPurchase purchase,
            String token) {

        // Build base response
        AtomicPurchaseResponse base = buildStatusResponse(purchase);

        // Replace voucher info with token included
        AtomicPurchaseResponse.VoucherInfo voucherWithToken = null;
        if (purchase.voucherId() != null) {
            voucherWithToken = new AtomicPurchaseResponse.VoucherInfo(
                    purchase.voucherId(),
                    purchase.faceValue(),
                    purchase.faceUnit(),
                    "CLAIMED",  // Status updated
                    token,       // Token included for write-once response
                    "PROPORTIONAL",
                    null,
                    computeVoucherExpiresAt(purchase)
            );
        }

        // Return updated response with claimed status
        return AtomicPurchaseResponse.builder()
                .purchaseId(base.purchaseId())
                .status(base.status())
                .quote(base.quote())
                .merchant(base.merchant())
                .escrow(base.escrow())
                .progress(base.progress())
                .voucher(voucherWithToken)
                .delivery(base.delivery())
                .refund(base.refund())
                .createdAt(base.createdAt())
                .expiresAt(base.expiresAt())
                .canCancel(false)
                .canClaim(false)  // Already claimed
                .message("Voucher claimed successfully")
                .build();
    }

    /**
     * Builds refund response for refund operations.
     * Reads the purchase from the database and overlays the refund result.
     */
    private AtomicPurchaseResponse buildRefundResponse(String purchaseId,
            RefundService.RefundResult refundResult) {
        VoucherPurchaseJdbcRepository.VoucherPurchase purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        // Use buildStatusResponse to get complete structure with quote/merchant/progress
        AtomicPurchaseResponse base = buildStatusResponse(purchase);

        // Override refund info with result data
        AtomicPurchaseResponse.RefundInfo refundInfo = new AtomicPurchaseResponse.RefundInfo(
                refundResult.amountSats(),
                refundResult.paymentHash(),
                refundResult.completed() ? Instant.now() : null
        );

        // Return response with updated status and refund info
        return AtomicPurchaseResponse.builder()
                .purchaseId(base.purchaseId())
                .status(refundResult.state().name())
                .quote(base.quote())
                .merchant(base.merchant())
                .escrow(base.escrow())
                .progress(calculateProgress(refundResult.state()))
                .voucher(base.voucher())
                .delivery(base.delivery())
                .refund(refundInfo)
                .createdAt(base.createdAt())
                .expiresAt(base.expiresAt())
                .canCancel(false)
                .canClaim(refundResult.isPendingClaim())
                .message(refundResult.message())
                .build();
    }

    /**
     * Calculates progress information for a state.
     */
    private AtomicPurchaseResponse.ProgressInfo calculateProgress(PurchaseState state) {
        // Calculate based on state's position in flow
        return switch (state) {
            case INITIATED -> new AtomicPurchaseResponse.ProgressInfo(1, 5, "initiated", 10);
            case ESCROW_PENDING -> new AtomicPurchaseResponse.ProgressInfo(1, 5, "awaiting_escrow", 20);
            case ESCROW_HELD -> new AtomicPurchaseResponse.ProgressInfo(2, 5, "escrow_held", 30);
            case VOUCHER_CREATED -> new AtomicPurchaseResponse.ProgressInfo(3, 5, "voucher_created", 50);
            case VOUCHER_ERROR -> new AtomicPurchaseResponse.ProgressInfo(2, 5, "voucher_error", 30);
            case CLIENT_MINTING -> new AtomicPurchaseResponse.ProgressInfo(2, 5, "client_minting", 30);
            case CLIENT_MINT_TIMEOUT -> new AtomicPurchaseResponse.ProgressInfo(2, 5, "client_mint_timeout", 30);
            case CLIENT_MINT_ABANDONED -> new AtomicPurchaseResponse.ProgressInfo(2, 5, "client_mint_abandoned", 30);
            case PAYMENT_RELEASED -> new AtomicPurchaseResponse.ProgressInfo(4, 5, "payment_released", 70);
            case PAYMENT_ERROR -> new AtomicPurchaseResponse.ProgressInfo(3, 5, "payment_error", 50);
            case DELIVERY_PENDING -> new AtomicPurchaseResponse.ProgressInfo(4, 5, "delivery_pending", 80);
            case DELIVERED -> new AtomicPurchaseResponse.ProgressInfo(5, 5, "delivered", 95);
            case COMPLETED -> new AtomicPurchaseResponse.ProgressInfo(5, 5, "completed", 100);
            case REFUNDED -> new AtomicPurchaseResponse.ProgressInfo(5, 5, "refunded", 100);
            case REFUND_READY -> new AtomicPurchaseResponse.ProgressInfo(4, 5, "refund_ready", 75);
            case CANCELLED -> new AtomicPurchaseResponse.ProgressInfo(5, 5, "cancelled", 100);
            case EXPIRED -> new AtomicPurchaseResponse.ProgressInfo(5, 5, "expired", 100);
            case FAILED -> new AtomicPurchaseResponse.ProgressInfo(5, 5, "failed", 100);
            case MANUAL_ATTENTION -> new AtomicPurchaseResponse.ProgressInfo(4, 5, "manual_attention", 60);
        };
    }

    /**
     * Audit hook invoked when a token is claimed.
     *
     * <p>Currently a no-op that only logs the token length; the token itself is never logged.
     */
    private void storeTokenHash(String purchaseId, String token) {
        log.info("atomic_purchase_store_token_hash_noop purchase_id={} token_length={}",
                purchaseId, token != null ? token.length() : 0);
    }

    /**
     * Computes the expiration time for a voucher based on purchase data.
     *
     * @param purchase the purchase containing voucher metadata
     * @return the expiration instant, or null if the purchase has no creation time
     */
    private Instant computeVoucherExpiresAt(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        Integer validityDays = purchase.voucherValidityDays();
        if (validityDays != null && purchase.createdAt() != null) {
            // Calculate expiry from creation time plus validity days
            return purchase.createdAt().plus(validityDays, java.time.temporal.ChronoUnit.DAYS);
        }
        // Fallback: default to 1 year from creation
        if (purchase.createdAt() != null) {
            return purchase.createdAt().plus(365, java.time.temporal.ChronoUnit.DAYS);
        }
        return null;
    }

    /**
     * Truncates pubkey for logging (privacy).
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey == null) return "null";
        return pubkey.length() > 12 ? pubkey.substring(0, 12) + "..." : pubkey;
    }

    /**
     * Derives a voucher status name from the purchase state machine state.
     */
    private String voucherStatusForState(PurchaseState state) {
        return switch (state) {
            case VOUCHER_CREATED, PAYMENT_RELEASED, DELIVERY_PENDING -> "ISSUED";
            case VOUCHER_ERROR -> "FAILED";
            case DELIVERED, COMPLETED -> "CLAIMED";
            case REFUNDED, REFUND_READY -> "REVOKED";
            default -> "PENDING";
        };
    }

    /** Returns true if the voucher token is available for the customer to claim. */
    private boolean isVoucherClaimAvailable(PurchaseState state) {
        // Token is only returned in DELIVERY_PENDING (before claim) and not after claim/completion
        return state == PurchaseState.DELIVERY_PENDING;
    }

    /**
     * Builds a DeliveryInfo record from the delivery store.
     *
     * <p>Converts the PurchaseDeliveryService.DeliveryInfo record to the
     * AtomicPurchaseResponse.DeliveryInfo record for the API response. Without a
     * delivery record, a synthetic API-claim entry is returned for DELIVERY_PENDING,
     * DELIVERED and COMPLETED states.
     *
     * @param purchaseId    the purchase identifier
     * @param state         the current purchase state
     * @return delivery info record, or null if none applies
     */
    private AtomicPurchaseResponse.DeliveryInfo buildDeliveryInfo(String purchaseId, PurchaseState state) {
        Optional<PurchaseDeliveryService.DeliveryInfo> delivery = deliveryService.getDelivery(purchaseId);
        if (delivery.isPresent()) {
            PurchaseDeliveryService.DeliveryInfo d = delivery.get();
            return new AtomicPurchaseResponse.DeliveryInfo(
                    d.channel(),
                    d.status(),
                    d.dmEventId(),
                    d.relayUrls() != null ? java.util.List.of(d.relayUrls()) : java.util.List.of(),
                    d.deliveredAt(),
                    d.attemptCount(),
                    d.lastErrorCode(),
                    d.claimExpiresAt()
            );
        }

        if (state == PurchaseState.DELIVERY_PENDING) {
            return new AtomicPurchaseResponse.DeliveryInfo(
                    "api_claim",
                    "CLAIM_REQUIRED",
                    null,
                    java.util.List.of(),
                    null,
                    0,
                    null,
                    Instant.now().plus(properties.getClaimExpiry())
            );
        }

        if (state == PurchaseState.DELIVERED || state == PurchaseState.COMPLETED) {
            return new AtomicPurchaseResponse.DeliveryInfo(
                    "api_claim",
                    "DELIVERED",
                    null,
                    java.util.List.of(),
                    Instant.now(),
                    1,
                    null,
                    null
            );
        }

        return null;
    }

    /**
     * Resolves the number of decimal places for a given currency unit.
     *
     * <p>Satoshis use 0 decimals; every other unit uses 2.
     *
     * @param faceUnit the currency unit code (case-insensitive)
     * @return the number of decimal places
     */
    private int resolveFaceDecimals(String faceUnit) {
        if (faceUnit == null) {
            return 2;
        }
        String unit = faceUnit.toLowerCase().trim();
        return switch (unit) {
            case "sat", "sats" -> 0;
            default -> 2;
        };
    }

    // =========================================================================
    // Exceptions
    // =========================================================================

    /**
     * Exception thrown when a purchase cannot be found.
     */
    public static class PurchaseNotFoundException extends RuntimeException {
        public PurchaseNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when a purchase is in an invalid state for the requested operation.
     */
    public static class InvalidPurchaseStateException extends RuntimeException {
        public InvalidPurchaseStateException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown by {@link #clientMaterialized} when the purchase has already been
     * abandoned and therefore cannot transition into {@code VOUCHER_CREATED}. No server-held
     * token exists for such a purchase.
     */
    public static class ClientMintAbandonedException extends RuntimeException {
        public static final String CODE = "client_mint_voucher_no_server_token";

        public ClientMintAbandonedException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when the proof sum reported by the client does not match the
     * purchase's {@code amount_sats}. The purchase state is left unchanged.
     */
    public static class ProofSumMismatchException extends RuntimeException {
        public static final String CODE = "proof_sum_mismatch";

        public ProofSumMismatchException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when a quote cannot be found.
     */
    public static class QuoteNotFoundException extends RuntimeException {
        public QuoteNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when a quote has expired.
     */
    public static class QuoteExpiredException extends RuntimeException {
        public QuoteExpiredException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when a quote has already been consumed.
     */
    public static class QuoteAlreadyConsumedException extends RuntimeException {
        public QuoteAlreadyConsumedException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when a customer is not authorized to claim a purchase.
     */
    public static class UnauthorizedClaimException extends RuntimeException {
        public UnauthorizedClaimException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when a merchant cannot be found or resolved.
     */
    public static class MerchantNotFoundException extends RuntimeException {
        public MerchantNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Exception thrown when a merchant does not have a reachable Lightning address (lud16)
     * in their Nostr profile.
     *
     * <p>This exception is thrown during quote creation to reject purchases when the merchant
     * cannot receive Lightning payments.
     */
    public static class MerchantLightningAddressNotFoundException extends RuntimeException {
        public MerchantLightningAddressNotFoundException(String message) {
            super(message);
        }
    }
}
