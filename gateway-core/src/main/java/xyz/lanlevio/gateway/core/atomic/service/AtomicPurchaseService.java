package xyz.lanlevio.gateway.core.atomic.service;

import io.micrometer.core.instrument.Timer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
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
import xyz.lanlevio.gateway.core.atomic.client.NostrQueryClient;
import xyz.lanlevio.gateway.core.atomic.client.WalletPortAdapter;
import xyz.lanlevio.gateway.core.atomic.config.AtomicPurchaseProperties;
import xyz.lanlevio.gateway.core.atomic.metrics.AtomicPurchaseMetrics;
import xyz.lanlevio.gateway.core.atomic.saga.SagaOrchestrator;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseState;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateTransition;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseWorkAvailableEvent;
import xyz.lanlevio.gateway.core.atomic.util.Bolt11Amount;
import xyz.lanlevio.gateway.core.atomic.util.Bolt11Utils;
import xyz.lanlevio.identity.api.ports.ProfilePort;
import xyz.lanlevio.identity.domain.MerchantProfile;

/**
 * Central orchestrator for atomic voucher purchase operations.
 *
 * <p>This service implements the atomic purchase flow:
 * <ol>
 *   <li>Create quote - Generate pricing and validate merchant</li>
 *   <li>Initiate purchase - Create escrow and start purchase workflow</li>
 *   <li>Confirm escrow - Verify Lightning payment received</li>
 *   <li>Process voucher - Mint voucher from Cashu wallet</li>
 *   <li>Release payment - Pay merchant from escrow</li>
 *   <li>Claim voucher - Customer retrieves voucher token</li>
 * </ol>
 *
 * <p>Features:
 * <ul>
 *   <li>State machine-guided transitions with validation</li>
 *   <li>Idempotency for all operations</li>
 *   <li>Automatic compensation on failure</li>
 *   <li>Point of no return at payment_released state</li>
 * </ul>
 *
 * @see PurchaseStateMachine
 */
@Service
public class AtomicPurchaseService implements AtomicPurchasePort {

    private static final Logger log = LoggerFactory.getLogger(AtomicPurchaseService.class);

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
    private final WalletPortAdapter walletPortAdapter;
    private final ExchangeRateService exchangeRateService;
    private final AtomicPurchaseProperties properties;
    private final ProfilePort profilePort;

    /**
     * Lazily resolved self-reference for {@code @Cacheable} proxy dispatch.
     *
     * <p>{@link #createQuote} routes the merchant validity-days lookup through
     * {@code self} so that {@link #lookupMerchantVoucherValidityDays} goes through
     * the Spring proxy and its cache. Calling it via plain {@code this} would
     * bypass the proxy and the cache.
     *
     * <p>When {@code self} is null, {@link #createQuote} falls back to {@code this},
     * which just bypasses the cache.
     */
    @Lazy
    @Autowired(required = false)
    private AtomicPurchaseService self;

    /**
     * Client-side-mint verification port. Optional: when absent, client-mint
     * confirmations are rejected fail-closed (see {@link #clientMaterialized}).
     */
    private MintQuoteVerifier mintQuoteVerifier;

    /**
     * The Cashu mint URL the gateway verifies client-created quotes against.
     * Sourced from {@code gateway.bottin.mint-url}.
     */
    private String clientMintUrl;

    @Autowired(required = false)
    public void setMintQuoteVerifier(MintQuoteVerifier mintQuoteVerifier) {
        this.mintQuoteVerifier = mintQuoteVerifier;
    }

    @Autowired(required = false)
    public void setClientMintUrl(@Value("${gateway.bottin.mint-url:}") String clientMintUrl) {
        this.clientMintUrl = clientMintUrl;
    }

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
            AtomicPurchaseProperties properties,
            ProfilePort profilePort
    ) {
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
        this.profilePort = profilePort;
    }

    /**
     * Creates a price quote for an atomic purchase.
     *
     * <p>Validates merchant exists, has a Lightning address, calculates amount,
     * and creates a quote that is valid for the configured expiry period.
     *
     * @param request The quote request with merchant pubkey and face value
     * @return The quote response with pricing details
     * @throws MerchantNotFoundException if merchant profile not found
     * @throws MerchantLightningAddressNotFoundException if merchant has no lud16
     */
    @Override
    public AtomicPurchaseQuoteResponse createQuote(AtomicPurchaseQuoteRequest request) {
        Timer.Sample timer = metrics.startTimer();

        log.info("atomic_purchase_create_quote merchant_id={} face_value={} {} payment_method={}",
                request.merchantId(), request.faceValue(), request.faceUnit(), request.paymentMethod());

        try {
            // Get merchant's Nostr profile (validate Lightning address)
            // merchant_id is a hex pubkey in this context
            String merchantPubkey = request.merchantId();
            Optional<NostrProfileDto> merchantProfile = nostrQueryClient.getProfile(merchantPubkey, false);
            String merchantLud16 = merchantProfile.map(NostrProfileDto::lud16)
                    .filter(lud16 -> lud16 != null && !lud16.isBlank())
                    .orElse(null);

            if (merchantLud16 == null) {
                throw new MerchantLightningAddressNotFoundException(
                        "Merchant " + truncatePubkey(merchantPubkey) + " has no Lightning address (lud16)");
            }

            // Validate the Lightning address is reachable
            try {
                escrowWalletService.validateMerchantLud16(merchantLud16);
            } catch (Exception e) {
                throw new MerchantLightningAddressNotFoundException(
                        "Merchant Lightning address " + merchantLud16 + " is not reachable: " + e.getMessage());
            }

            // Resolve face decimals from currency convention (ISO 4217)
            int faceDecimals = resolveFaceDecimals(request.faceUnit());

            // Calculate amount in sats via exchange rates
            long amountSats = calculateAmountSats(request.faceValue(), request.faceUnit(), faceDecimals);

            // Validate amount limits
            if (amountSats < properties.escrow().minAmountSats()) {
                throw new IllegalArgumentException(
                        "Amount " + amountSats + " sats is below minimum " + properties.escrow().minAmountSats());
            }
            if (amountSats > properties.escrow().maxAmountSats()) {
                throw new IllegalArgumentException(
                        "Amount " + amountSats + " sats exceeds maximum " + properties.escrow().maxAmountSats());
            }

            // Resolve voucher validity days
            // Priority: request override > merchant profile lookup (cached) > null
            Integer voucherValidityDays = request.voucherValidityDays();
            String validityDaysSource = voucherValidityDays != null ? "request" : null;
            if (voucherValidityDays == null) {
                try {
                    // (self != null ? self : this) goes through the Spring proxy
                    // when available; plain `this` otherwise.
                    CachedValidityDays cached = (self != null ? self : this)
                            .lookupMerchantVoucherValidityDays(merchantPubkey);
                    voucherValidityDays = cached.value();
                    if (voucherValidityDays != null) {
                        validityDaysSource = "merchant";
                    }
                } catch (Exception e) {
                    // Lookup failed — log a warning but don't fail the quote
                    log.warn("atomic_purchase_validity_days_lookup_failed merchant_id={}", merchantPubkey, e);
                }
            }
            log.info("atomic_purchase_validity_days_resolved merchant_id={} validity_days={} source={}",
                    merchantPubkey, voucherValidityDays, validityDaysSource != null ? validityDaysSource : "unresolved");

            // Generate quote ID
            String quoteId = "aq_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);

            // Store quote
            Instant now = Instant.now();
            Instant expiresAt = now.plus(properties.getQuoteExpiry());

            var quoteRecord = new AtomicPurchaseQuoteJdbcRepository.AtomicPurchaseQuote(
                    quoteId,
                    request.merchantId(),
                    merchantPubkey,
                    merchantLud16,
                    request.faceValue(),
                    request.faceUnit(),
                    faceDecimals,
                    amountSats,
                    request.paymentMethod(),
                    voucherValidityDays,
                    "ACTIVE",
                    now,
                    expiresAt,
                    null,
                    null
            );

            quoteRepository.save(quoteRecord);

            metrics.recordQuote("created");
            metrics.timeQuoteCreation(timer);

            var response = AtomicPurchaseQuoteResponse.builder()
                    .quoteId(quoteId)
                    .merchantId(request.merchantId())
                    .faceValue(request.faceValue())
                    .faceUnit(request.faceUnit())
                    .amountSats(amountSats)
                    .feeSats(0L)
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

    /**
     * Initiates an atomic purchase.
     *
     * <p>Creates the purchase record, creates the escrow (pending invoice or balance),
     * and transitions to the appropriate state.
     *
     * @param request        The purchase initiation request
     * @param idempotencyKey The idempotency key for deduplication
     * @return The purchase response with escrow invoice details
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse initiate(AtomicPurchaseInitRequest request, String idempotencyKey) {
        log.info("atomic_purchase_initiate quote_id={} customer={} idempotency_key={}",
                request.quoteId(), truncatePubkey(request.customerPubkey()), idempotencyKey);

        // Check idempotency
        String requestHash = idempotencyService.hashRequest(request);
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey,
                request.customerPubkey(),
                requestHash,
                AtomicPurchaseResponse.class
        );
        if (cached.isPresent()) {
            log.info("atomic_purchase_initiate_idempotent quote_id={} idempotency_key={}",
                    request.quoteId(), idempotencyKey);
            return cached.get();
        }

        Instant now = Instant.now();
        // Client-side mint: the presence of all four fields, together with the
        // feature flag, routes the purchase to the client-minting branch.
        boolean clientMint = properties.clientSideMintEnabled()
                && request.paymentRequest() != null
                && request.blindedMessageCount() != null
                && request.clientMintAttemptId() != null
                && request.mintQuoteExpiresAt() != null;

        // The client-supplied quote expiry must lie strictly after now and no later
        // than now + ttl*4. The client invoice is checked BEFORE the quote is
        // consumed, so a rejection leaves the quote usable.
        String clientMintRequestSha256 = null;
        if (clientMint) {
            Instant expiry = request.mintQuoteExpiresAt();
            Instant ttlUpperBound = now.plusSeconds(
                    properties.clientMintTtlSeconds() * 4L);
            if (expiry.isBefore(now) || expiry.isAfter(ttlUpperBound) || expiry.equals(now)) {
                throw new IllegalArgumentException(
                        "implausible_quote_expiry: mintQuoteExpiresAt=" + expiry
                                + " not in (now=" + now + ", now+ttl*4=" + ttlUpperBound + ")");
            }
            // The invoice must charge exactly the quoted amount.
            clientMintRequestSha256 = MintQuoteVerifier.requestHash(request.paymentRequest());
            OptionalLong invoiceSats = Bolt11Amount.sats(request.paymentRequest());
            Long quotedSats = quoteRepository.findById(request.quoteId())
                    .map(AtomicPurchaseQuoteJdbcRepository.AtomicPurchaseQuote::amountSats)
                    .orElse(null);
            if (invoiceSats.isEmpty() || quotedSats == null
                    || invoiceSats.getAsLong() != quotedSats) {
                throw new IllegalArgumentException(
                        "client_mint_invoice_amount_mismatch: payment_request charges "
                                + (invoiceSats.isPresent() ? invoiceSats.getAsLong() + " sat" : "no fixed amount")
                                + ", purchase is " + quotedSats + " sat");
            }
            // Reject an invoice already bound to another purchase.
            if (purchaseRepository.isMintQuoteRequestBound(clientMintRequestSha256)) {
                throw new VoucherPurchaseJdbcRepository.MintQuoteAlreadyBoundException(
                        "client_mint_quote_reused: this mint invoice already backs another purchase");
            }
        }

        // Validate and consume quote
        var quote = validateAndConsumeQuote(request.quoteId());

        // Generate purchase ID
        String purchaseId = "ap_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);

        // Calculate expiry times
        Instant expiresAt = now.plus(properties.getEscrowExpiry());

        // Create escrow
        EscrowEntry escrow;
        boolean isLightning = "lightning".equalsIgnoreCase(quote.paymentMethod());

        if (isLightning) {
            // Create pending Lightning invoice for customer to pay
            escrow = escrowWalletService.createLightningEscrow(
                    purchaseId,
                    quote.amountSats(),
                    0L,
                    "Atomic purchase " + purchaseId,
                    idempotencyKey
            );
        } else {
            // Balance payment - create balance escrow (will transfer from customer wallet)
            escrow = escrowWalletService.createBalanceEscrow(
                    purchaseId,
                    quote.amountSats(),
                    0L,
                    idempotencyKey
            );
        }

        // Create purchase record
        var purchase = new VoucherPurchaseJdbcRepository.VoucherPurchase(
                purchaseId,
                quote.quoteId(),
                request.customerPubkey(),
                PurchaseState.INITIATED.name(),
                PurchaseState.INITIATED.name(), // current_state
                quote.faceValue(),
                quote.faceUnit(),
                quote.faceDecimals(),
                quote.amountSats(),
                quote.merchantLud16(),
                quote.merchantPubkey(),
                null,
                null,
                quote.voucherValidityDays(),
                1,
                0,
                now,
                expiresAt,
                now,
                null, null, null // client-mint fields — set immediately after save()
        );

        purchaseRepository.save(purchase);

        // Persist the client-side-mint intent: the attempt id and expiry, and bind
        // the invoice the customer pays to this purchase.
        if (clientMint) {
            Instant expiry = request.mintQuoteExpiresAt();
            purchaseRepository.attachClientMintInitFields(purchaseId,
                    request.clientMintAttemptId(), expiry);
            purchaseRepository.bindMintQuoteRequest(purchaseId, clientMintRequestSha256);
            purchaseRepository.attachBolt11PaymentHash(purchaseId,
                    Bolt11Utils.extractPaymentHash(request.paymentRequest()));
            log.info("atomic_purchase_client_mint_init purchase_id={} attempt_id={} blinded_count={} expiry={}",
                    purchaseId, request.clientMintAttemptId(),
                    request.blindedMessageCount(), expiry);
        }

        // Transition: CREATED -> INITIATED
        stateMachine.transition(purchaseId, PurchaseStateTransition.INITIATE, "USER");

        // A lightning purchase waits in ESCROW_PENDING for the customer's payment;
        // a balance purchase moves its funds into escrow here and goes straight
        // to ESCROW_HELD.
        if (isLightning) {
            stateMachine.transition(purchaseId, PurchaseState.INITIATED,
                    PurchaseState.ESCROW_PENDING, PurchaseStateTransition.REQUEST_ESCROW, "SYSTEM");
        } else {
            // Balance path — transfer from customer wallet to escrow
            if (request.customerLnbitsAdminKey() == null || request.customerLnbitsAdminKey().isBlank()) {
                throw new IllegalStateException(
                        "Balance payment requires customer_lnbits_admin_key in the initiate request");
            }
            try {
                escrowWalletService.transferFromCustomerWallet(
                        escrow.escrowId(),
                        quote.amountSats(),
                        request.customerLnbitsAdminKey(),
                        "Atomic purchase " + purchaseId);
                escrowWalletService.markBalanceEscrowHeld(escrow.escrowId());
                stateMachine.transition(purchaseId, PurchaseState.INITIATED,
                        PurchaseState.ESCROW_HELD, PurchaseStateTransition.ESCROW_HELD_DIRECT, "SYSTEM");
                metrics.recordEscrowHeld(quote.amountSats());
            } catch (Exception e) {
                log.error("atomic_purchase_balance_transfer_failed purchase_id={} escrow_id={} error={}",
                        purchaseId, escrow.escrowId(), e.getMessage());
                throw new RuntimeException("Failed to transfer funds from customer wallet to escrow: " + e.getMessage(), e);
            }
        }

        metrics.recordPurchaseInitiated();

        // Build response
        var response = buildResponse(purchaseId, quote, escrow, request.customerPubkey(), now, expiresAt);

        // Store idempotency
        idempotencyService.store(
                idempotencyKey,
                "INITIATE",
                request.customerPubkey(),
                requestHash,
                purchaseId,
                response,
                properties.getIdempotencyTtl()
        );

        // Balance path: escrow is already held, so kick the async processor now.
        // The lightning path is kicked once the escrow payment is confirmed.
        if (!isLightning) {
            eventPublisher.publishEvent(new PurchaseWorkAvailableEvent(purchaseId));
        }

        log.info("atomic_purchase_initiated purchase_id={} quote_id={} escrow_id={} method={}",
                purchaseId, quote.quoteId(), escrow.escrowId(), quote.paymentMethod());

        return response;
    }

    /**
     * Gets the current status of a purchase.
     *
     * @param purchaseId The purchase ID
     * @return The purchase response
     */
    @Override
    public Optional<AtomicPurchaseResponse> getStatus(String purchaseId) {
        return purchaseRepository.findById(purchaseId)
                .map(this::buildStatusResponse);
    }

    /**
     * Confirms escrow payment (for Lightning invoice payments).
     *
     * <p>Called by the customer or system to confirm that the escrow Lightning
     * invoice has been paid.
     *
     * @param purchaseId     The purchase ID
     * @param idempotencyKey The idempotency key for deduplication
     * @return The updated purchase response
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse confirmEscrow(String purchaseId, String idempotencyKey) {
        log.info("atomic_purchase_confirm_escrow purchase_id={} idempotency_key={}", purchaseId, idempotencyKey);

        // Check idempotency
        String requestHash = idempotencyService.hashRequest(purchaseId);
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey,
                purchaseId,
                requestHash,
                AtomicPurchaseResponse.class
        );
        if (cached.isPresent()) {
            log.info("atomic_purchase_confirm_escrow_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        var purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        // Verify current state
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());
        if (currentState != PurchaseState.ESCROW_PENDING) {
            throw new InvalidPurchaseStateException(
                    "Cannot confirm escrow for purchase " + purchaseId + " in state " + currentState);
        }

        // Confirm Lightning payment in escrow
        Timer.Sample timer = metrics.startTimer();
        var paymentResult = escrowWalletService.confirmLightningPayment(purchaseId, true);
        metrics.timeEscrowHold(timer);

        if (!paymentResult.success()) {
            throw new EscrowWalletService.EscrowPaymentFailedException(
                    "Lightning payment not confirmed for purchase " + purchaseId);
        }

        // Transition to ESCROW_HELD
        stateMachine.transition(purchaseId, PurchaseState.ESCROW_PENDING, PurchaseState.ESCROW_HELD,
                PurchaseStateTransition.ESCROW_RECEIVED, "USER");
        metrics.recordEscrowHeld(purchase.amountSats() != null ? purchase.amountSats() : 0L);
        metrics.recordEscrowHold("lightning", "confirmed");

        // Build response
        var response = buildStatusResponse(
                purchaseRepository.findById(purchaseId).orElse(purchase));

        // Store idempotency
        idempotencyService.store(
                idempotencyKey,
                "CONFIRM_ESCROW",
                purchaseId,
                requestHash,
                purchaseId,
                response,
                properties.getIdempotencyTtl()
        );

        // Payment confirmed — kick the async processor to mint the voucher
        // and release the payment.
        eventPublisher.publishEvent(new PurchaseWorkAvailableEvent(purchaseId));

        log.info("atomic_purchase_escrow_confirmed purchase_id={} payment_hash={}",
                purchaseId, paymentResult.paymentHash());

        return response;
    }

    /**
     * Cancels a purchase before payment_released.
     *
     * @param purchaseId     The purchase ID
     * @param idempotencyKey The idempotency key
     * @return The updated purchase response
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse cancel(String purchaseId, String idempotencyKey) {
        log.info("atomic_purchase_cancel purchase_id={} idempotency_key={}", purchaseId, idempotencyKey);

        // Check idempotency
        String requestHash = idempotencyService.hashRequest(purchaseId + "_cancel");
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey,
                purchaseId,
                requestHash,
                AtomicPurchaseResponse.class
        );
        if (cached.isPresent()) {
            log.info("atomic_purchase_cancel_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        var purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        // Verify cancellable state (before payment released)
        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());
        if (currentState != PurchaseState.INITIATED && currentState != PurchaseState.ESCROW_PENDING) {
            throw new InvalidPurchaseStateException(
                    "Cannot cancel purchase " + purchaseId + " in state " + currentState);
        }

        // Cancel pending invoice if any
        var escrow = escrowWalletService.getEscrowByPurchase(purchaseId).orElse(null);
        if (escrow != null && escrow.sourcePaymentHash() != null) {
            escrowWalletService.cancelPendingInvoice(escrow.escrowId());
        }

        // Transition with appropriate transition based on current state
        PurchaseStateTransition transition = currentState == PurchaseState.INITIATED
                ? PurchaseStateTransition.CANCEL
                : PurchaseStateTransition.CANCEL_PENDING;
        stateMachine.transition(purchaseId, currentState, PurchaseState.CANCELLED, transition, "USER");
        metrics.recordPurchaseCancelled();

        // Build response
        var response = buildStatusResponse(
                purchaseRepository.findById(purchaseId).orElse(purchase));

        // Store idempotency
        idempotencyService.store(
                idempotencyKey,
                "CANCEL",
                purchaseId,
                requestHash,
                purchaseId,
                response,
                properties.getIdempotencyTtl()
        );

        log.info("atomic_purchase_cancelled purchase_id={} from_state={}", purchaseId, currentState);

        return response;
    }

    /**
     * Refund escrow funds to customer.
     *
     * @param purchaseId The purchase ID
     * @param request    The refund request
     * @param idempotencyKey The idempotency key
     * @return The refund status
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse refund(String purchaseId, AtomicPurchaseRefundRequest request, String idempotencyKey) {
        log.info("atomic_purchase_refund purchase_id={} reason={} idempotency_key={}",
                purchaseId, request.reason(), idempotencyKey);

        // Idempotency check
        String requestHash = idempotencyService.hashRequest(request);
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey,
                purchaseId,
                requestHash,
                AtomicPurchaseResponse.class
        );
        if (cached.isPresent()) {
            log.info("atomic_purchase_refund_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        // Delegate to RefundService
        var refundResult = refundService.processRefund(purchaseId, "USER");

        // Build response
        var response = buildRefundResponse(purchaseId, refundResult);

        // Store idempotency
        idempotencyService.store(
                idempotencyKey,
                "REFUND",
                purchaseId,
                requestHash,
                purchaseId,
                response,
                properties.getIdempotencyTtl()
        );

        log.info("atomic_purchase_refund_processed purchase_id={} method={} state={}",
                purchaseId, refundResult.method(), refundResult.state());

        return response;
    }

    /**
     * Records a client-side-minted attestation for a purchase in
     * {@link PurchaseState#CLIENT_MINTING} or {@link PurchaseState#CLIENT_MINT_TIMEOUT}.
     * The body's {@code proof_sum} is checked against the quoted amount and the
     * mint quote is verified with the mint; on success the purchase transitions to
     * {@link PurchaseState#VOUCHER_CREATED} and payment release is driven.
     *
     * <p>Idempotent on {@code idempotencyKey}.
     *
     * @param purchaseId     The parent purchase ID.
     * @param req            The attestation body.
     * @param idempotencyKey The same value as the {@code Idempotency-Key} header.
     * @return The updated purchase response.
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse clientMaterialized(
            String purchaseId,
            ClientMaterializedRequest req,
            String idempotencyKey) {
        log.info("atomic_purchase_client_materialized purchase_id={} attempt_id={} proof_sum={} keysets={}",
                purchaseId, idempotencyKey, req.proofSum(), req.keysetIds());

        // Idempotency check — fast path for retries.
        String requestHash = idempotencyService.hashRequest(
                purchaseId + "_client_materialized_" + req.proofSum() + "_" + req.mintQuoteId());
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey,
                purchaseId,
                requestHash,
                AtomicPurchaseResponse.class
        );
        if (cached.isPresent()) {
            log.info("atomic_purchase_client_materialized_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        var purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        if (purchase.clientMintAttemptId() == null) {
            throw new InvalidPurchaseStateException(
                    "client_mint_not_initialized: purchase " + purchaseId
                            + " was not initiated via the spec-041 four-field flow");
        }

        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());
        if (currentState != PurchaseState.CLIENT_MINTING
                && currentState != PurchaseState.CLIENT_MINT_TIMEOUT) {
            throw new InvalidPurchaseStateException(
                    "client_mint_invalid_state: cannot accept /client-materialized for purchase "
                            + purchaseId + " in state " + currentState);
        }

        // proof_sum must match the quoted amount.
        if (purchase.amountSats() == null
                || req.proofSum().longValue() != purchase.amountSats()) {
            throw new IllegalArgumentException(
                    "proof_sum_mismatch: expected=" + purchase.amountSats()
                            + " got=" + req.proofSum());
        }

        // Verify-or-abort against the mint, using the invoice bound to the
        // purchase at initiate. A failure throws before any state change.
        MintQuoteVerifier.Result mintVerdict = verifyClientMintWithMint(purchase, req);

        // Record the mint quote id on the purchase so it cannot back another one.
        purchaseRepository.claimMintQuoteId(purchaseId, req.mintQuoteId());

        // Transition: CLIENT_MINTING/CLIENT_MINT_TIMEOUT -> VOUCHER_CREATED.
        PurchaseStateTransition clientMintTransition = currentState == PurchaseState.CLIENT_MINTING
                ? PurchaseStateTransition.CLIENT_MINT_CONFIRMED_FROM_MINTING
                : PurchaseStateTransition.CLIENT_MINT_CONFIRMED_FROM_TIMEOUT;
        stateMachine.transition(purchaseId, currentState, PurchaseState.VOUCHER_CREATED,
                clientMintTransition, "USER");

        // Client-side mint produces no server-side voucher id or token, so store a
        // purchase-scoped sentinel voucher id and no token.
        String voucherId = "client:" + purchaseId;
        purchaseRepository.attachVoucherArtifacts(purchaseId, voucherId, null);

        // Saga log — the client mint counts as the MINT_VOUCHER step completed.
        sagaOrchestrator.logSagaProgress(purchaseId,
                SagaOrchestrator.SagaStep.MINT_VOUCHER,
                SagaOrchestrator.StepResult.success(SagaOrchestrator.SagaStep.MINT_VOUCHER,
                        Map.of(
                                "voucher_id", voucherId,
                                "source", "client_mint",
                                "proof_sum", req.proofSum(),
                                "keyset_ids", req.keysetIds(),
                                "mint_quote", MintQuoteVerifier.mask(req.mintQuoteId()),
                                "mint_quote_state", String.valueOf(mintVerdict.state()),
                                "mint_quote_amount", mintVerdict.reportedAmount())));
        metrics.recordVoucher("mint", "success_client");

        // Drive the payment-release step directly.
        try {
            processPaymentRelease(purchaseId);
        } catch (Exception e) {
            // processPaymentRelease already records the failure; the response
            // below reflects the resulting state.
            log.error("atomic_purchase_client_materialized_payment_release_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);
        }

        var updated = purchaseRepository.findById(purchaseId)
                .orElse(purchase);
        var response = buildStatusResponse(updated);

        idempotencyService.store(
                idempotencyKey,
                "CLIENT_MATERIALIZED",
                purchaseId,
                requestHash,
                purchaseId,
                response,
                properties.getIdempotencyTtl()
        );

        log.info("atomic_purchase_client_materialized_completed purchase_id={} new_state={}",
                purchaseId, updated.currentState());
        return response;
    }

    /**
     * Claims the voucher for a completed purchase.
     *
     * <p>The customer calls this endpoint to retrieve the voucher token after
     * the purchase is in delivery_pending state (post-point-of-no-return).
     *
     * @param purchaseId     The purchase ID
     * @param customerPubkey The customer's pubkey (ownership verification)
     * @param idempotencyKey The idempotency key
     * @return The voucher claim response with token
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse claim(String purchaseId, String customerPubkey, String idempotencyKey) {
        log.info("atomic_purchase_claim purchase_id={} customer={} idempotency_key={}",
                purchaseId, truncatePubkey(customerPubkey), idempotencyKey);

        // Check idempotency
        String requestHash = idempotencyService.hashRequest(purchaseId + "_claim_" + customerPubkey);
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey,
                customerPubkey,
                requestHash,
                AtomicPurchaseResponse.class
        );
        if (cached.isPresent()) {
            log.info("atomic_purchase_claim_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        var purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        PurchaseState currentState = PurchaseState.valueOf(purchase.currentState());

        // Check ownership
        if (!customerPubkey.equals(purchase.customerPubkey())) {
            throw new UnauthorizedClaimException(
                    "Customer " + truncatePubkey(customerPubkey) + " is not authorized to claim purchase " + purchaseId);
        }

        // Client-side-minted purchases have no server token to claim.
        if (purchase.clientMintAttemptId() != null) {
            throw new InvalidPurchaseStateException(
                    "client_mint_voucher_no_server_token: purchase " + purchaseId
                            + " was materialised browser-side; no server token to claim");
        }

        // Verify state (post-point-of-no-return)
        if (currentState != PurchaseState.DELIVERY_PENDING) {
            throw new InvalidPurchaseStateException(
                    "Cannot claim purchase " + purchaseId + " in state " + currentState
                    + ". Expected DELIVERY_PENDING.");
        }

        // Get token
        String token = purchase.token();
        if (token == null || token.isBlank()) {
            throw new InvalidPurchaseStateException(
                    "No token available for purchase " + purchaseId + ". Voucher may not have been created yet.");
        }

        // Store token hash for verification
        storeTokenHash(purchaseId, token);

        // Update state to DELIVERED
        stateMachine.transition(purchaseId, PurchaseState.DELIVERY_PENDING, PurchaseState.DELIVERED,
                PurchaseStateTransition.DELIVERY_CLAIMED, "USER");

        // Mark the internal delivery record as claimed
        deliveryService.markClaimed(purchaseId, Instant.now());

        // Transition to COMPLETED
        stateMachine.transition(purchaseId, PurchaseState.DELIVERED, PurchaseState.COMPLETED,
                PurchaseStateTransition.FINALIZE, "SYSTEM");

        // Clear token from database (one-time retrieval)
        purchaseRepository.clearToken(purchaseId);

        metrics.recordClaim("success");
        metrics.recordPurchaseCompleted();

        // Build response with token
        var updatedPurchase = purchaseRepository.findById(purchaseId).orElse(purchase);
        var response = buildClaimResponse(updatedPurchase, token);

        // Store idempotency
        idempotencyService.store(
                idempotencyKey,
                "CLAIM",
                customerPubkey,
                requestHash,
                purchaseId,
                response,
                properties.getIdempotencyTtl()
        );

        log.info("atomic_purchase_claimed purchase_id={} customer={}", purchaseId, truncatePubkey(customerPubkey));

        return response;
    }

    /**
     * Claims a refund for a failed purchase.
     *
     * @param purchaseId     The purchase ID
     * @param customerPubkey The customer's pubkey (ownership verification)
     * @param request        The refund claim request with the customer's LNbits admin key
     * @param idempotencyKey The idempotency key
     * @return The refund response
     */
    @Override
    @Transactional
    public AtomicPurchaseResponse claimRefund(
            String purchaseId,
            String customerPubkey,
            ClaimRefundRequest request,
            String idempotencyKey) {
        log.info("atomic_purchase_claim_refund purchase_id={} customer={} idempotency_key={}",
                purchaseId, truncatePubkey(customerPubkey), idempotencyKey);

        // Check idempotency
        String requestHash = idempotencyService.hashRequest(request);
        Optional<AtomicPurchaseResponse> cached = idempotencyService.checkAndGet(
                idempotencyKey,
                customerPubkey,
                requestHash,
                AtomicPurchaseResponse.class
        );
        if (cached.isPresent()) {
            log.info("atomic_purchase_claim_refund_idempotent purchase_id={}", purchaseId);
            return cached.get();
        }

        // Delegate to RefundService.claimRefund
        var refundResult = refundService.claimRefund(
                purchaseId, customerPubkey, request.customerLnbitsAdminKey(), "USER");

        // Build response
        var response = buildRefundResponse(purchaseId, refundResult);

        // Store idempotency
        idempotencyService.store(
                idempotencyKey,
                "CLAIM_REFUND",
                customerPubkey,
                requestHash,
                purchaseId,
                response,
                properties.getIdempotencyTtl()
        );

        log.info("atomic_purchase_claim_refund_processed purchase_id={} method={} state={}",
                purchaseId, refundResult.method(), refundResult.state());

        return response;
    }

    // ========================================================================
    // Client-side mint verify-or-abort
    // ========================================================================

    /**
     * Fail-closed acceptance of a client-created mint quote by asking the Cashu
     * mint whether it actually issued the quote ({@link MintQuoteVerifier#verifyIssued}).
     * Any non-{@code VERIFIED} outcome throws {@link ClientMintNotVerifiedException};
     * nothing is committed on failure.
     */
    private MintQuoteVerifier.Result verifyClientMintWithMint(
            VoucherPurchaseJdbcRepository.VoucherPurchase purchase, ClientMaterializedRequest req) {
        String purchaseId = purchase.purchaseId();
        if (req.mintQuoteId() == null || req.mintQuoteId().isBlank()) {
            metrics.recordVoucher("client_mint_verify", "quote_missing");
            throw new ClientMintNotVerifiedException("client_mint_quote_missing", false,
                    "confirmation for " + purchaseId + " names no mint quote; nothing can be verified");
        }
        // The purchase must have an invoice bound at initiate.
        String boundRequest = purchaseRepository.findMintQuoteRequestSha256(purchaseId).orElse(null);
        if (boundRequest == null) {
            metrics.recordVoucher("client_mint_verify", "unbound");
            throw new ClientMintNotVerifiedException("client_mint_quote_unbound", false,
                    "purchase " + purchaseId + " has no mint invoice bound at initiate");
        }
        // Fail-closed: without a verifier, reject rather than commit an unproven voucher.
        if (mintQuoteVerifier == null) {
            metrics.recordVoucher("client_mint_verify", "verifier_absent");
            log.error("client_mint_verify_no_verifier purchase_id={}", purchaseId);
            throw new ClientMintNotVerifiedException("client_mint_verifier_unavailable", true,
                    "mint verification is not configured on this gateway");
        }
        MintQuoteVerifier.Result result = mintQuoteVerifier.verifyIssued(
                clientMintUrl, req.mintQuoteId(), purchase.amountSats(), boundRequest);
        metrics.recordVoucher("client_mint_verify", result.outcome().name().toLowerCase());
        log.info("client_mint_verify purchase_id={} quote={} outcome={} mint_state={} mint_amount={} expected_amount={}",
                purchaseId, MintQuoteVerifier.mask(req.mintQuoteId()), result.outcome(),
                result.state(), result.reportedAmount(), purchase.amountSats());
        return switch (result.outcome()) {
            case VERIFIED -> result;
            case MINT_UNAVAILABLE -> throw new ClientMintNotVerifiedException("client_mint_verification_unavailable", true,
                    "could not confirm issuance with the mint; retry");
            case NOT_ISSUED -> throw new ClientMintNotVerifiedException("client_mint_quote_not_issued", true,
                    "mint reports the quote as " + result.state() + ", not ISSUED");
            case NOT_FOUND -> throw new ClientMintNotVerifiedException("client_mint_quote_unknown", false,
                    "mint does not know this quote");
            case AMOUNT_MISMATCH -> throw new ClientMintNotVerifiedException("client_mint_quote_amount_mismatch", false,
                    "mint issued " + result.reportedAmount() + ", purchase is " + purchase.amountSats());
            case REQUEST_MISMATCH -> throw new ClientMintNotVerifiedException("client_mint_quote_request_mismatch", false,
                    "quote was issued against a different invoice than the one bound at initiate");
        };
    }

    /**
     * A client-created mint quote the configured mint did not back for this purchase.
     * {@link #reason} is the observability discriminant; {@link #retryable} tells
     * whether retrying the same confirmation may succeed (mint unreachable or quote
     * not yet ISSUED) or not (the mint contradicts the quote).
     */
    public static class ClientMintNotVerifiedException extends RuntimeException {
        private final String reason;
        private final boolean retryable;
        public ClientMintNotVerifiedException(String reason, boolean retryable, String message) {
            super(reason + ": " + message);
            this.reason = reason;
            this.retryable = retryable;
        }
        public String reason() { return reason; }
        public boolean isRetryable() { return retryable; }
    }

    /**
     * Processes work after escrow confirmation.
     *
     * <p>Runs the saga: voucher creation → payment release → delivery.
     */
    public void processAfterEscrowWork(String purchaseId) {
        log.info("atomic_purchase_after_escrow_work purchase_id={}", purchaseId);

        PurchaseState currentState = stateMachine.getCurrentState(purchaseId);

        try {
            // Step 1: Create voucher
            if (currentState == PurchaseState.ESCROW_HELD) {
                processVoucherCreation(purchaseId);
                currentState = stateMachine.getCurrentState(purchaseId);
            }

            // Step 2: Release payment (POINT OF NO RETURN)
            if (currentState == PurchaseState.VOUCHER_CREATED) {
                processPaymentRelease(purchaseId);
                currentState = stateMachine.getCurrentState(purchaseId);
            }

            // Step 3: Ensure delivery is prepared and attempted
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

    // ========================================================================
    // Private Methods - Voucher Processing
    // ========================================================================

    private void processVoucherCreation(String purchaseId) {
        Timer.Sample timer = metrics.startTimer();
        log.info("atomic_purchase_create_voucher purchase_id={}", purchaseId);

        var purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        // Client-minted purchase: the customer's browser creates the voucher, so
        // no server-side mint is performed. Move ESCROW_HELD -> CLIENT_MINTING
        // and wait for the client's confirmation.
        if (properties.clientSideMintEnabled() && purchase.clientMintAttemptId() != null) {
            log.info("atomic_purchase_voucher_creation_client_mint_delegated purchase_id={} attempt_id={} blinded_count=(echoed) quote_expires_at={}",
                    purchaseId, purchase.clientMintAttemptId(), purchase.quoteExpiresAt());
            stateMachine.transition(purchaseId, PurchaseState.ESCROW_HELD,
                    PurchaseState.CLIENT_MINTING,
                    PurchaseStateTransition.CLIENT_MINT_DELEGATED, "SYSTEM");
            sagaOrchestrator.logSagaProgress(purchaseId,
                    SagaOrchestrator.SagaStep.MINT_VOUCHER,
                    SagaOrchestrator.StepResult.success(SagaOrchestrator.SagaStep.MINT_VOUCHER,
                            Map.of(
                                    "source", "client_mint_delegated",
                                    "amount_sats", purchase.amountSats(),
                                    "expires_at", purchase.quoteExpiresAt())));
            metrics.recordVoucher("mint", "delegated_client");
            metrics.timeVoucherMint(timer);
            return;
        }

        try {
            // Idempotency: check if voucher already created for this purchase
            if (purchase.voucherId() != null && !purchase.voucherId().isBlank()
                    && purchase.token() != null && !purchase.token().isBlank()) {
                log.warn("atomic_purchase_voucher_reused purchase_id={} voucher_id={}",
                        purchaseId, purchase.voucherId());
                stateMachine.transition(purchaseId, PurchaseState.ESCROW_HELD, PurchaseState.VOUCHER_CREATED,
                        PurchaseStateTransition.VOUCHER_MINTED, "SYSTEM");
                metrics.recordVoucher("mint", "reused");
                return;
            }

            // Resolve voucher validity days — fall back to the platform default
            Integer voucherValidityDays = purchase.voucherValidityDays();
            if (voucherValidityDays == null) {
                log.warn("atomic_purchase_validity_days_default purchase_id={} merchant_id={} fallback_days=365",
                        purchaseId, purchase.merchantPubkey());
                voucherValidityDays = 365; // platform default
            }

            // Create voucher via the wallet (proportional backing).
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
                            "quote_id", purchase.quoteId() != null ? purchase.quoteId() : ""))
                    .build();
            VoucherResponse voucher = walletPortAdapter.createVoucher(createReq);

            String voucherId = voucher.voucherId();
            String token = voucher.token();
            // Finalize: if the created voucher carries no token yet, fetch it again
            // to obtain the token; delivery needs it.
            if (token == null && voucherId != null) {
                log.info("atomic_purchase_voucher_finalizing purchase_id={} voucher_id={}", purchaseId, voucherId);
                Optional<VoucherResponse> finalized = walletPortAdapter.getVoucher(voucherId);
                if (finalized.isPresent()) {
                    token = finalized.get().token();
                    log.info("atomic_purchase_voucher_finalized purchase_id={} voucher_id={} has_token={}",
                            purchaseId, voucherId, token != null);
                } else {
                    log.warn("atomic_purchase_voucher_finalize_failed purchase_id={} voucher_id={} reason=not_found",
                            purchaseId, voucherId);
                }
            }
            if (token == null) {
                throw new IllegalStateException(
                        "Voucher finalization failed: no token produced for voucher " + voucherId);
            }

            // Store voucher info in purchase record
            purchaseRepository.attachVoucherArtifacts(purchaseId, voucherId, token);

            // Transition state
            stateMachine.transition(purchaseId, PurchaseState.ESCROW_HELD, PurchaseState.VOUCHER_CREATED,
                    PurchaseStateTransition.VOUCHER_MINTED, "SYSTEM");

            metrics.recordVoucher("mint", "success");
            metrics.timeVoucherMint(timer);

            sagaOrchestrator.logSagaProgress(purchaseId,
                    SagaOrchestrator.SagaStep.MINT_VOUCHER,
                    SagaOrchestrator.StepResult.success(SagaOrchestrator.SagaStep.MINT_VOUCHER,
                            Map.of("voucher_id", voucher.voucherId())));

            log.info("atomic_purchase_voucher_created purchase_id={} voucher_id={}",
                    purchaseId, voucher.voucherId());

        } catch (Exception e) {
            metrics.recordVoucher("mint", "failed");
            sagaOrchestrator.logSagaProgress(purchaseId,
                    SagaOrchestrator.SagaStep.MINT_VOUCHER,
                    SagaOrchestrator.StepResult.failure(SagaOrchestrator.SagaStep.MINT_VOUCHER, e));

            log.error("atomic_purchase_voucher_creation_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);

            // Mark VOUCHER_ERROR if the transition is valid; a failed transition is
            // only logged so the original failure is rethrown.
            try {
                stateMachine.transition(purchaseId, PurchaseState.ESCROW_HELD, PurchaseState.VOUCHER_ERROR,
                        PurchaseStateTransition.VOUCHER_MINT_FAILED, "SYSTEM", e.getMessage());
            } catch (Exception te) {
                log.error("atomic_purchase_voucher_error_transition_failed purchase_id={}", purchaseId, te);
            }

            throw e;
        }
    }

    private void processPaymentRelease(String purchaseId) {
        Timer.Sample timer = metrics.startTimer();
        log.info("atomic_purchase_release_payment purchase_id={}", purchaseId);

        var purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));

        try {
            // Get escrow entry
            var escrow = escrowWalletService.getEscrowByPurchase(purchaseId)
                    .orElseThrow(() -> new EscrowWalletService.EscrowNotFoundException(
                            "No escrow found for purchase " + purchaseId));

            // Release payment to merchant
            var paymentResult = escrowWalletService.releaseToMerchant(
                    escrow.escrowId(),
                    purchase.merchantLud16(),
                    "Atomic purchase payment for " + purchaseId
            );

            // POINT OF NO RETURN - transition to PAYMENT_RELEASED
            stateMachine.transition(purchaseId, PurchaseState.VOUCHER_CREATED, PurchaseState.PAYMENT_RELEASED,
                    PurchaseStateTransition.PAYMENT_SENT, "SYSTEM");

            metrics.recordEscrowReleased(escrow.amountSats());
            metrics.timePaymentRelease(timer);

            sagaOrchestrator.logSagaProgress(purchaseId,
                    SagaOrchestrator.SagaStep.RELEASE_PAYMENT,
                    SagaOrchestrator.StepResult.success(SagaOrchestrator.SagaStep.RELEASE_PAYMENT,
                            Map.of("payment_hash", paymentResult.paymentHash() != null ? paymentResult.paymentHash() : "")));

            log.info("atomic_purchase_payment_released purchase_id={} amount_sats={} merchant_lud16={}",
                    purchaseId, escrow.amountSats(), purchase.merchantLud16());

        } catch (EscrowWalletService.EscrowReleaseInProgressException e) {
            // Another processing owns the release (race): it performs the transition.
            log.info("atomic_purchase_payment_release_in_progress purchase_id={} — another drive owns it", purchaseId);
        } catch (Exception e) {
            sagaOrchestrator.logSagaProgress(purchaseId,
                    SagaOrchestrator.SagaStep.RELEASE_PAYMENT,
                    SagaOrchestrator.StepResult.failure(SagaOrchestrator.SagaStep.RELEASE_PAYMENT, e));

            log.error("atomic_purchase_payment_release_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);

            // Mark payment error only if transition is valid
            try {
                stateMachine.transition(purchaseId, PurchaseState.VOUCHER_CREATED, PurchaseState.PAYMENT_ERROR,
                        PurchaseStateTransition.PAYMENT_FAILED, "SYSTEM", e.getMessage());
            } catch (Exception te) {
                log.error("atomic_purchase_payment_error_transition_failed purchase_id={}", purchaseId, te);
            }

            throw e;
        }
    }

    private void handleProcessingError(String purchaseId, Exception error) {
        log.warn("atomic_purchase_handle_processing_error purchase_id={} error={}", purchaseId, error.getMessage());

        // Check current state for appropriate handling
        try {
            PurchaseState currentState = stateMachine.getCurrentState(purchaseId);

            if (currentState == PurchaseState.VOUCHER_CREATED || currentState == PurchaseState.PAYMENT_ERROR) {
                log.warn("atomic_purchase_no_compensation_voucher_issued purchase_id={} state={}",
                        purchaseId, currentState);
                // Voucher was issued but payment failed
                // Cannot refund - voucher is already in the wild
                return;  // Skip compensation
            }

            if (currentState.isBeforePivot()) {
                log.info("atomic_purchase_compensate_before_pivot purchase_id={} state={}",
                        purchaseId, currentState);
                // Voucher NOT in the wild - safe to refund escrow
                try {
                    var refundResult = refundService.processRefund(purchaseId, "SYSTEM");
                    sagaOrchestrator.logCompensation(purchaseId,
                            sagaOrchestrator.getCompensationStrategy(purchaseId),
                            refundResult.completed());
                } catch (Exception refundError) {
                    log.error("atomic_purchase_compensation_failed purchase_id={} error={}",
                            purchaseId, refundError.getMessage(), refundError);
                    sagaOrchestrator.logCompensation(purchaseId,
                            sagaOrchestrator.getCompensationStrategy(purchaseId), false);
                }
            } else if (currentState.isAfterPivot()) {
                // Payment already sent to merchant — cannot refund automatically.
                // Escalate to MANUAL_ATTENTION for operator review.
                log.error("atomic_purchase_after_pivot_failure purchase_id={} state={} — escalating to MANUAL_ATTENTION",
                        purchaseId, currentState);
                try {
                    stateMachine.transition(purchaseId,
                            PurchaseStateTransition.MANUAL_ATTENTION_AFTER_PIVOT,
                            "SYSTEM", error, null);
                    metrics.recordPurchaseManualAttention();
                } catch (Exception te) {
                    log.error("atomic_purchase_manual_attention_transition_failed purchase_id={}", purchaseId, te);
                }
            }
        } catch (Exception e) {
            log.error("atomic_purchase_handle_processing_error_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);
        }
    }

    // ========================================================================
    // Private Methods - Helpers
    // ========================================================================

    private AtomicPurchaseQuoteJdbcRepository.AtomicPurchaseQuote validateAndConsumeQuote(String quoteId) {
        var quote = quoteRepository.findById(quoteId)
                .orElseThrow(() -> new QuoteNotFoundException("Quote not found: " + quoteId));

        if (quote.isConsumed()) {
            throw new QuoteAlreadyConsumedException("Quote " + quoteId + " has already been consumed");
        }

        if (quote.isExpired() || (quote.expiresAt() != null && Instant.now().isAfter(quote.expiresAt()))) {
            quoteRepository.markExpired(quoteId, Instant.now());
            throw new QuoteExpiredException("Quote " + quoteId + " has expired");
        }

        if (!quote.isActive()) {
            throw new QuoteNotFoundException("Quote " + quoteId + " is not in ACTIVE status: " + quote.status());
        }

        // Consume the quote using a temporary purchaseId
        // This atomically marks the quote as consumed to prevent double-spending
        String tempPurchaseId = "pending_" + UUID.randomUUID().toString().substring(0, 8);
        boolean consumed = quoteRepository.consume(quoteId, tempPurchaseId, Instant.now());
        if (!consumed) {
            throw new QuoteAlreadyConsumedException("Quote " + quoteId + " was consumed by another request");
        }

        return quote;
    }

    /**
     * Wrapper for the nullable merchant validity-days lookup result, so that
     * {@code @Cacheable} can store the "no value" outcome as a non-null entry.
     *
     * @param value the merchant's {@code voucherValidityDays}, or {@code null}
     *              if the profile is missing or the field is unset.
     */
    public record CachedValidityDays(Integer value) {}

    /**
     * Resolves the merchant's voucher-validity-days default from the merchant
     * profile; cached in the {@code merchant-profiles} cache.
     */
    @Cacheable(value = "merchant-profiles",
            key = "'validity:' + #merchantPubkey")
    public CachedValidityDays lookupMerchantVoucherValidityDays(String merchantPubkey) {
        log.info("merchant_profile_cache_miss merchant_id={}", merchantPubkey);
        Integer v = profilePort.getMerchantProfile(merchantPubkey).join()
                .map(MerchantProfile::voucherValidityDays)
                .orElse(null);
        return new CachedValidityDays(v);
    }

    private long calculateAmountSats(long faceValue, String faceUnit, int faceDecimals) {
        return exchangeRateService.fiatToSats(faceValue, faceUnit, faceDecimals);
    }

    private AtomicPurchaseResponse buildResponse(String purchaseId,
            AtomicPurchaseQuoteJdbcRepository.AtomicPurchaseQuote quote,
            EscrowEntry escrow,
            String customerPubkey,
            Instant createdAt,
            Instant expiresAt) {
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
                .canCancel(currentState == PurchaseState.INITIATED || currentState == PurchaseState.ESCROW_PENDING)
                .canClaim(false)
                .message(currentState.getDescription())
                .build();
    }

    private AtomicPurchaseResponse buildStatusResponse(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        PurchaseState currentState = purchase.currentState() != null
                ? PurchaseState.valueOf(purchase.currentState())
                : PurchaseState.INITIATED;

        // Get escrow info
        AtomicPurchaseResponse.EscrowInfo escrowInfo = null;
        var escrow = escrowWalletService.getEscrowByPurchase(purchase.purchaseId());
        if (escrow.isPresent()) {
            var e = escrow.get();
            escrowInfo = new AtomicPurchaseResponse.EscrowInfo(
                    e.escrowId(),
                    e.status().name(),
                    e.amountSats(),
                    e.sourceInvoice(),
                    e.heldAt(),
                    e.expiresAt()
            );
        }

        // Get voucher info (if created)
        AtomicPurchaseResponse.VoucherInfo voucherInfo = null;
        if (purchase.voucherId() != null) {
            voucherInfo = new AtomicPurchaseResponse.VoucherInfo(
                    purchase.voucherId(),
                    purchase.faceValue(),
                    purchase.faceUnit(),
                    voucherStatusForState(currentState),
                    isVoucherClaimAvailable(currentState) ? purchase.token() : null,  // Only return token if claim is available
                    "PROPORTIONAL",  // backing_mode
                    null,  // state_message
                    computeVoucherExpiresAt(purchase)
            );
        }

        // Get internal delivery info
        AtomicPurchaseResponse.DeliveryInfo deliveryInfo = buildDeliveryInfo(purchase.purchaseId(), currentState);

        // Build refund info if applicable
        AtomicPurchaseResponse.RefundInfo refundInfo = null;
        if (currentState == PurchaseState.REFUND_READY || currentState == PurchaseState.REFUNDED) {
            long refundAmount = purchase.amountSats() != null ? purchase.amountSats() : 0L;
            refundInfo = new AtomicPurchaseResponse.RefundInfo(
                    refundAmount,
                    null,  // paymentHash
                    null   // completedAt
            );
        }

        // Build quote info
        AtomicPurchaseResponse.QuoteInfo quoteInfo = new AtomicPurchaseResponse.QuoteInfo(
                purchase.quoteId(),
                purchase.merchantPubkey(),  // Use merchantPubkey as merchantId
                purchase.amountSats(),
                purchase.faceValue(),
                purchase.faceUnit(),
                null,  // paymentMethod - not stored in purchase
                purchase.expiresAt()
        );

        return AtomicPurchaseResponse.builder()
                .purchaseId(purchase.purchaseId())
                .status(currentState.name())
                .quote(quoteInfo)
                .merchant(new AtomicPurchaseResponse.MerchantInfo(
                        purchase.merchantPubkey(),
                        purchase.merchantLud16(),
                        purchase.merchantPubkey()
                ))
                .escrow(escrowInfo)
                .progress(calculateProgress(currentState))
                .voucher(voucherInfo)
                .delivery(deliveryInfo)
                .refund(refundInfo)
                .createdAt(purchase.createdAt())
                .expiresAt(purchase.expiresAt())
                .canCancel(currentState == PurchaseState.INITIATED || currentState == PurchaseState.ESCROW_PENDING)
                .canClaim(currentState == PurchaseState.DELIVERY_PENDING)
                .message(currentState.getDescription())
                .build();
    }

    private AtomicPurchaseResponse buildClaimResponse(VoucherPurchaseJdbcRepository.VoucherPurchase purchase, String token) {
        var base = buildStatusResponse(purchase);

        // Override voucher info with actual token (for claim response only)
        AtomicPurchaseResponse.VoucherInfo voucherWithToken = null;
        if (purchase.voucherId() != null) {
            voucherWithToken = new AtomicPurchaseResponse.VoucherInfo(
                    purchase.voucherId(),
                    purchase.faceValue(),
                    purchase.faceUnit(),
                    "CLAIMED",
                    token,  // Include actual token
                    "PROPORTIONAL",  // backing_mode
                    null,  // state_message
                    computeVoucherExpiresAt(purchase)
            );
        }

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
                .canClaim(false)
                .message("Voucher claimed successfully")
                .build();
    }

    private AtomicPurchaseResponse buildRefundResponse(String purchaseId, RefundService.RefundResult refundResult) {
        var purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new PurchaseNotFoundException("Purchase not found: " + purchaseId));
        var base = buildStatusResponse(purchase);

        AtomicPurchaseResponse.RefundInfo refundInfo = new AtomicPurchaseResponse.RefundInfo(
                refundResult.amountSats(),
                refundResult.paymentHash(),
                refundResult.completed() ? Instant.now() : null
        );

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

    private AtomicPurchaseResponse.ProgressInfo calculateProgress(PurchaseState state) {
        return switch (state) {
            case INITIATED -> new AtomicPurchaseResponse.ProgressInfo(1, 5, "initiated", 10);
            case ESCROW_PENDING -> new AtomicPurchaseResponse.ProgressInfo(1, 5, "awaiting_escrow", 20);
            case ESCROW_HELD -> new AtomicPurchaseResponse.ProgressInfo(2, 5, "escrow_held", 30);
            case VOUCHER_CREATED -> new AtomicPurchaseResponse.ProgressInfo(3, 5, "voucher_created", 50);
            case VOUCHER_ERROR -> new AtomicPurchaseResponse.ProgressInfo(2, 5, "voucher_error", 30);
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
            // Client-side mint branches sit at step 3 of 5.
            case CLIENT_MINTING -> new AtomicPurchaseResponse.ProgressInfo(3, 5, "client_minting", 40);
            case CLIENT_MINT_TIMEOUT -> new AtomicPurchaseResponse.ProgressInfo(3, 5, "client_mint_timeout", 40);
            case CLIENT_MINT_ABANDONED -> new AtomicPurchaseResponse.ProgressInfo(3, 5, "client_mint_abandoned", 35);
        };
    }

    /**
     * No-op: only logs the token length; nothing is stored.
     */
    private void storeTokenHash(String purchaseId, String token) {
        log.info("atomic_purchase_store_token_hash_noop purchase_id={} token_length={}",
                purchaseId, token != null ? token.length() : 0);
    }

    /**
     * Derives the voucher's expiry from the stored validity-days and the purchase
     * creation time. Without validity-days, 365 days is used; without a creation
     * time, the expiry is null.
     */
    private Instant computeVoucherExpiresAt(VoucherPurchaseJdbcRepository.VoucherPurchase purchase) {
        Integer validityDays = purchase.voucherValidityDays();
        if (validityDays != null && purchase.createdAt() != null) {
            return purchase.createdAt().plus(validityDays, ChronoUnit.DAYS);
        }
        if (purchase.createdAt() != null) {
            return purchase.createdAt().plus(365, ChronoUnit.DAYS);
        }
        return null;
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey == null) {
            return "null";
        }
        return pubkey.length() > 12 ? pubkey.substring(0, 12) + "..." : pubkey;
    }

    private String voucherStatusForState(PurchaseState state) {
        return switch (state) {
            case VOUCHER_CREATED, PAYMENT_RELEASED, DELIVERY_PENDING -> "ISSUED";
            case VOUCHER_ERROR -> "FAILED";
            case DELIVERED, COMPLETED -> "CLAIMED";
            case REFUNDED, REFUND_READY -> "REVOKED";
            default -> "PENDING";
        };
    }

    private boolean isVoucherClaimAvailable(PurchaseState state) {
        // Only return token when customer claim is available (post-point-of-no-return)
        return state == PurchaseState.DELIVERY_PENDING;
    }

    private AtomicPurchaseResponse.DeliveryInfo buildDeliveryInfo(String purchaseId, PurchaseState state) {
        // Get internal delivery info from PurchaseDeliveryService
        var delivery = deliveryService.getDelivery(purchaseId);

        if (delivery.isPresent()) {
            var d = delivery.get();
            return new AtomicPurchaseResponse.DeliveryInfo(
                    d.channel(),
                    d.status(),
                    d.dmEventId(),
                    d.relayUrls() != null ? List.of(d.relayUrls()) : List.of(),
                    d.deliveredAt(),
                    d.attemptCount(),
                    d.lastErrorCode(),
                    d.claimExpiresAt()
            );
        }

        // Fallback for purchases without delivery record
        // If in DELIVERY_PENDING state, customer needs to claim
        if (state == PurchaseState.DELIVERY_PENDING) {
            return new AtomicPurchaseResponse.DeliveryInfo(
                    "api_claim",
                    "CLAIM_REQUIRED",
                    null,
                    List.of(),
                    null,
                    0,
                    null,
                    Instant.now().plus(properties.getClaimExpiry())
            );
        }

        // After DELIVERED without a record, assume claim
        if (state == PurchaseState.DELIVERED || state == PurchaseState.COMPLETED) {
            return new AtomicPurchaseResponse.DeliveryInfo(
                    "api_claim",
                    "DELIVERED",
                    null,
                    List.of(),
                    Instant.now(),
                    1,
                    null,
                    null
            );
        }

        return null;
    }

    /**
     * Currencies with zero decimal exponent.
     * Sats are handled separately (also 0 decimals).
     */
    private static final Set<String> ZERO_DECIMAL_FACE_UNITS = Set.of(
            "bif", "clp", "djf", "gnf", "isk", "jpy", "kmf", "krw", "pyg",
            "rwf", "ugx", "uyi", "vnd", "vuv", "xaf", "xof", "xpf",
            "cfa", "fcfa", "tzs");

    /**
     * Resolve face decimals from the currency's natural convention (ISO 4217).
     * <ul>
     *   <li>Sats: 0 (sats are the smallest unit, no decimals)</li>
     *   <li>Zero-decimal currencies (JPY, CLP, etc.): 0</li>
     *   <li>All other and unknown face units, or null: 2</li>
     * </ul>
     *
     * @param faceUnit ISO 4217 code or "sat"/"sats"
     * @return exponent (0 or 2)
     */
    private int resolveFaceDecimals(String faceUnit) {
        if (faceUnit == null) {
            return 2; // fail-safe default
        }
        String unit = faceUnit.toLowerCase().trim();

        // Sats have no decimals
        if ("sat".equals(unit) || "sats".equals(unit)) {
            return 0;
        }

        // Zero-decimal currencies use 0
        if (ZERO_DECIMAL_FACE_UNITS.contains(unit)) {
            return 0;
        }

        // All other fiat: default 2 (USD, EUR, GBP, etc.)
        return 2;
    }

    // ========================================================================
    // Domain Events
    // ========================================================================

    public record PurchaseCompletedEvent(
            String purchaseId,
            String customerPubkey,
            String voucherId,
            long amountSats
    ) {}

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

    public static class QuoteNotFoundException extends RuntimeException {
        public QuoteNotFoundException(String message) {
            super(message);
        }
    }

    public static class QuoteExpiredException extends RuntimeException {
        public QuoteExpiredException(String message) {
            super(message);
        }
    }

    public static class QuoteAlreadyConsumedException extends RuntimeException {
        public QuoteAlreadyConsumedException(String message) {
            super(message);
        }
    }

    public static class UnauthorizedClaimException extends RuntimeException {
        public UnauthorizedClaimException(String message) {
            super(message);
        }
    }

    public static class MerchantNotFoundException extends RuntimeException {
        public MerchantNotFoundException(String message) {
            super(message);
        }
    }

    public static class MerchantLightningAddressNotFoundException extends RuntimeException {
        public MerchantLightningAddressNotFoundException(String message) {
            super(message);
        }
    }
}
