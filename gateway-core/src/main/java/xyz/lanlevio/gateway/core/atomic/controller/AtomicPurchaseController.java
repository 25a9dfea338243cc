package xyz.lanlevio.gateway.core.atomic.controller;

import jakarta.validation.Valid;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseInitRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseQuoteRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseQuoteResponse;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseRefundRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseResponse;
import xyz.lanlevio.gateway.api.dto.atomic.ClaimRefundRequest;
import xyz.lanlevio.gateway.api.dto.atomic.ClientMaterializedRequest;
import xyz.lanlevio.gateway.api.port.AtomicPurchasePort;
import xyz.lanlevio.gateway.api.port.AtomicPurchaseSsePort;
import xyz.lanlevio.gateway.core.atomic.service.MintRecoveryService;
import xyz.lanlevio.gateway.core.atomic.service.VoucherPurchaseJdbcRepository;
import xyz.lanlevio.gateway.core.atomic.sse.PaymentStatusBroadcaster;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.PurchaseStateTransition;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST controller for atomic purchase operations.
 *
 * <p>Provides endpoints for the customer purchase flow:
 * <ul>
 *   <li>POST /api/v1/atomic/quote – Get pricing quote</li>
 *   <li>POST /api/v1/atomic (or /api/v1/atomic-purchase) – Initiate purchase</li>
 *   <li>GET  /api/v1/atomic/{id} (or /api/v1/atomic-purchase/{id}) – Get purchase status</li>
 *   <li>POST /api/v1/atomic/{id}/escrow-confirm – Confirm escrow</li>
 *   <li>POST /api/v1/atomic/{id}/cancel – Cancel purchase</li>
 *   <li>POST /api/v1/atomic/{id}/refund – Request refund</li>
 *   <li>POST /api/v1/atomic/{id}/claim – Claim voucher</li>
 *   <li>POST /api/v1/atomic/{id}/claim-refund – Claim refund</li>
 * </ul>
 */
@RestController
@RequestMapping({"/api/v1/atomic", "/api/v1/atomic-purchase"})
public class AtomicPurchaseController implements AtomicPurchaseSsePort {

    private static final Logger log = LoggerFactory.getLogger(AtomicPurchaseController.class);

    private final AtomicPurchasePort atomicPurchasePort;
    private final PaymentStatusBroadcaster broadcaster;
    private final MintRecoveryService mintRecoveryService;
    private final VoucherPurchaseJdbcRepository purchaseRepository;
    private final PurchaseStateMachine stateMachine;

    public AtomicPurchaseController(AtomicPurchasePort atomicPurchasePort,
                                    PaymentStatusBroadcaster broadcaster,
                                    MintRecoveryService mintRecoveryService,
                                    VoucherPurchaseJdbcRepository purchaseRepository,
                                    PurchaseStateMachine stateMachine) {
        this.atomicPurchasePort = atomicPurchasePort;
        this.broadcaster = broadcaster;
        this.mintRecoveryService = mintRecoveryService;
        this.purchaseRepository = purchaseRepository;
        this.stateMachine = stateMachine;
    }

    /**
     * Health check endpoint.
     */
    @GetMapping("/health")
    public ResponseEntity<Map<String, String>> health() {
        return ResponseEntity.ok(Map.of(
                "status", "UP",
                "feature", "atomic-purchase"
        ));
    }

    /**
     * Request a quote for an atomic purchase (customer request).
     *
     * @param request purchase quote request
     * @param requestId optional request ID for log correlation
     * @return purchase quote, or 400 if the request is rejected
     */
    @PostMapping("/quote")
    public ResponseEntity<AtomicPurchaseQuoteResponse> createQuote(
            @Valid @RequestBody AtomicPurchaseQuoteRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        log.info("atomic_purchase_quote_request merchant_id={} face_value={} {} request_id={}",
                request.merchantId(), request.faceValue(), request.faceUnit(), requestId);

        try {
            AtomicPurchaseQuoteResponse response = atomicPurchasePort.createQuote(request);
            // A successful quote answers 201 rather than 200.
            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (IllegalArgumentException e) {
            log.warn("atomic_purchase_quote_failed reason={} request_id={}",
                    e.getMessage(), requestId);
            // The message is only logged. The 400 carries an empty body.
            return ResponseEntity.badRequest().build();
        }
    }

    /**
     * Initiate an atomic purchase.
     *
     * <p>Uses the provided quote (from {@link #createQuote}) to lock in the pricing.
     *
     * <p>Validates that the caller's Nostr public key matches the customerPubkey in
     * the request, so a customer cannot initiate purchases on behalf of another
     * customer by changing the customerPubkey field in the request body.
     *
     * @param request purchase initiation request
     * @return purchase response
     */
    @PostMapping
    public ResponseEntity<AtomicPurchaseResponse> initiatePurchase(
            @Valid @RequestBody AtomicPurchaseInitRequest request,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // The standard Idempotency-Key header wins over X-Idempotency-Key. A blank result counts
        // as absent, and a key is generated further down.
        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);
        String caller = SecurityContext.getCurrentNostrPubkey().orElse(null);
        // Identity is checked before the body is compared, so a missing or blank pubkey gets 401,
        // never 403.
        if (caller == null || caller.isBlank()) {
            log.warn("atomic_purchase_initiate_unauthorized request_id={}", requestId);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        // The comparison is exact and case-sensitive. A null customerPubkey in the body never
        // matches, so it gets 403.
        if (!caller.equals(request.customerPubkey())) {
            log.warn("atomic_purchase_initiate_forbidden caller={} request_id={}",
                    truncatePubkey(caller), requestId);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            // A generated key is unique per call, so a retry without an idempotency header is not
            // deduplicated against the first attempt.
            idempotencyKey = "init_" + UUID.randomUUID();
        }

        log.info("atomic_purchase_initiate_request quote_id={} idempotency_key={} request_id={}",
                request.quoteId(), idempotencyKey, requestId);

        // MintQuoteAlreadyBoundException maps to 409 client_mint_quote_reused before
        // the generic Exception catch.
        try {
            AtomicPurchaseResponse response = atomicPurchasePort.initiate(request, idempotencyKey);
            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (VoucherPurchaseJdbcRepository.MintQuoteAlreadyBoundException e) {
            log.warn("atomic_purchase_initiate_mint_quote_reused request_id={}", requestId);
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .header("X-Client-Mint-Refusal", "client_mint_quote_reused")
                    .header("X-Client-Mint-Retryable", "false")
                    .build();
        } catch (Exception e) {
            // Handle QuoteNotFoundException, QuoteExpiredException and QuoteAlreadyConsumedException
            if (e.getClass().getSimpleName().equals("QuoteNotFoundException") ||
                e.getClass().getSimpleName().equals("QuoteExpiredException") ||
                e.getClass().getSimpleName().equals("QuoteAlreadyConsumedException")) {
                log.warn("atomic_purchase_initiate_failed reason={} request_id={}",
                        e.getMessage(), requestId);
                return ResponseEntity.badRequest().build();
            }
            // Handle IdempotencyConflictException
            if (e.getClass().getSimpleName().equals("IdempotencyConflictException")) {
                log.warn("atomic_purchase_initiate_conflict idempotency_key={}", idempotencyKey);
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            // The caught Exception can be rethrown without a throws clause only because the try
            // block throws no checked exception. Anything not mapped above propagates to Spring's
            // exception handling.
            throw e;
        }
    }

    /**
     * Get the status of an atomic purchase.
     *
     * <p>Only the customer who owns the purchase can read it; anyone else gets a 404.
     *
     * @param purchaseId purchase ID
     * @return purchase status
     */
    @GetMapping("/{purchaseId}")
    public ResponseEntity<AtomicPurchaseResponse> getPurchaseStatus(
            @PathVariable String purchaseId) {

        log.debug("atomic_purchase_status_request purchase_id={}", purchaseId);

        // Restrict visibility to the customer who paid.
        requireReadableByCaller(purchaseId, "status");

        // Visibility is checked first. An empty result here, for example a row gone after the
        // check, is still a 404.
        return atomicPurchasePort.getStatus(purchaseId)
                .map(ResponseEntity::ok)
                .orElseThrow(() -> xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId));
    }

    /**
     * Confirm the escrow of an atomic purchase (owner only).
     *
     * @param purchaseId purchase ID
     * @param xIdempotencyKey client idempotency key (X- variant)
     * @param idempotencyKeyStd client idempotency key (standard variant)
     * @param requestId optional request ID for log correlation
     * @return updated purchase response
     */
    @PostMapping("/{purchaseId}/escrow-confirm")
    public ResponseEntity<AtomicPurchaseResponse> confirmEscrow(
            @PathVariable String purchaseId,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);

        // The ownership check runs before the key is generated and before anything is logged. A
        // missing or foreign purchase is thrown as 404; only the 401 case comes back as a return
        // value.
        ResponseEntity<AtomicPurchaseResponse> denied = requirePurchaseOwner(purchaseId, "confirm_escrow");
        if (denied != null) return denied;

        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            // The generated key embeds the purchase id, e.g. "confirm_<purchaseId>_<uuid>". Being
            // random, it never matches an earlier call.
            idempotencyKey = "confirm_" + purchaseId + "_" + UUID.randomUUID();
        }

        log.info("atomic_purchase_confirm_escrow purchase_id={} idempotency_key={} request_id={}",
                purchaseId, idempotencyKey, requestId);

        try {
            AtomicPurchaseResponse response = atomicPurchasePort.confirmEscrow(purchaseId, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            // This is still mapped after the ownership check, because the row can disappear
            // between the check and the port call.
            if (e.getClass().getSimpleName().equals("PurchaseNotFoundException")) {
                throw xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId);
            }
            if (e.getClass().getSimpleName().equals("InvalidPurchaseStateException")) {
                log.warn("atomic_purchase_confirm_failed reason={}", e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Cancel an atomic purchase (owner only).
     *
     * @param purchaseId purchase ID
     * @param xIdempotencyKey client idempotency key (X- variant)
     * @param idempotencyKeyStd client idempotency key (standard variant)
     * @param requestId optional request ID for log correlation
     * @return updated purchase response
     */
    @PostMapping("/{purchaseId}/cancel")
    public ResponseEntity<AtomicPurchaseResponse> cancelPurchase(
            @PathVariable String purchaseId,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);

        ResponseEntity<AtomicPurchaseResponse> denied = requirePurchaseOwner(purchaseId, "cancel");
        if (denied != null) return denied;

        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            idempotencyKey = "cancel_" + purchaseId + "_" + UUID.randomUUID();
        }

        log.info("atomic_purchase_cancel purchase_id={} idempotency_key={} request_id={}",
                purchaseId, idempotencyKey, requestId);

        try {
            AtomicPurchaseResponse response = atomicPurchasePort.cancel(purchaseId, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            if (e.getClass().getSimpleName().equals("PurchaseNotFoundException")) {
                throw xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId);
            }
            if (e.getClass().getSimpleName().equals("InvalidPurchaseStateException")) {
                log.warn("atomic_purchase_cancel_failed reason={}", e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Request a refund for an atomic purchase (customer request).
     *
     * @param purchaseId purchase ID
     * @param request refund reason
     * @param xIdempotencyKey client idempotency key (X- variant)
     * @param idempotencyKeyStd client idempotency key (standard variant)
     * @param requestId optional request ID for log correlation
     * @return updated purchase response
     */
    @PostMapping("/{purchaseId}/refund")
    public ResponseEntity<AtomicPurchaseResponse> requestRefund(
            @PathVariable String purchaseId,
            @Valid @RequestBody AtomicPurchaseRefundRequest request,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);

        // Ownership check, same as escrow-confirm and cancel.
        ResponseEntity<AtomicPurchaseResponse> denied = requirePurchaseOwner(purchaseId, "refund");
        // Returning early here keeps the body's reason out of the log for non-owners.
        if (denied != null) return denied;

        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            idempotencyKey = "refund_" + purchaseId + "_" + UUID.randomUUID();
        }

        log.info("atomic_purchase_refund purchase_id={} reason={} idempotency_key={} request_id={}",
                purchaseId, request.reason(), idempotencyKey, requestId);

        try {
            AtomicPurchaseResponse response = atomicPurchasePort.refund(purchaseId, request, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            if (e.getClass().getSimpleName().equals("PurchaseNotFoundException")) {
                throw xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId);
            }
            if (e.getClass().getSimpleName().equals("InvalidPurchaseStateException")) {
                log.warn("atomic_purchase_refund_failed reason={}", e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Claim the voucher of an atomic purchase (customer request).
     *
     * <p>The caller's Nostr public key is passed on as the claiming customer.
     *
     * @param purchaseId purchase ID
     * @param xIdempotencyKey client idempotency key (X- variant)
     * @param idempotencyKeyStd client idempotency key (standard variant)
     * @param requestId optional request ID for log correlation
     * @return updated purchase response
     */
    @PostMapping("/{purchaseId}/claim")
    public ResponseEntity<AtomicPurchaseResponse> claimVoucher(
            @PathVariable String purchaseId,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);

        // This endpoint has no ownership pre-check. Deciding who may claim is left to the port,
        // and its refusal surfaces as 403 below.
        String customerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (customerPubkey == null || customerPubkey.isBlank()) {
            log.warn("atomic_purchase_claim_unauthorized purchase_id={}", purchaseId);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            idempotencyKey = "claim_" + purchaseId + "_" + UUID.randomUUID();
        }

        log.info("atomic_purchase_claim purchase_id={} customer={} idempotency_key={} request_id={}",
                purchaseId, truncatePubkey(customerPubkey), idempotencyKey, requestId);

        try {
            AtomicPurchaseResponse response = atomicPurchasePort.claim(purchaseId, customerPubkey, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            if (e.getClass().getSimpleName().equals("PurchaseNotFoundException")) {
                throw xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId);
            }
            if (e.getClass().getSimpleName().equals("UnauthorizedClaimException")) {
                log.warn("atomic_purchase_claim_unauthorized purchase_id={} customer={}",
                        purchaseId, truncatePubkey(customerPubkey));
                return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
            }
            if (e.getClass().getSimpleName().equals("InvalidPurchaseStateException")) {
                log.warn("atomic_purchase_claim_failed reason={}", e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Claim the refund of an atomic purchase (customer request).
     *
     * @param purchaseId purchase ID
     * @param request claim refund request
     * @param xIdempotencyKey client idempotency key (X- variant)
     * @param idempotencyKeyStd client idempotency key (standard variant)
     * @param requestId optional request ID for log correlation
     * @return updated purchase response
     */
    @PostMapping("/{purchaseId}/claim-refund")
    public ResponseEntity<AtomicPurchaseResponse> claimRefund(
            @PathVariable String purchaseId,
            @Valid @RequestBody ClaimRefundRequest request,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);

        // As with claim, ownership is decided by the port, not by a repository lookup here.
        String customerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (customerPubkey == null || customerPubkey.isBlank()) {
            log.warn("atomic_purchase_claim_refund_unauthorized purchase_id={}", purchaseId);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            idempotencyKey = "claim_refund_" + purchaseId + "_" + UUID.randomUUID();
        }

        log.info("atomic_purchase_claim_refund purchase_id={} customer={} idempotency_key={} request_id={}",
                purchaseId, truncatePubkey(customerPubkey), idempotencyKey, requestId);

        try {
            AtomicPurchaseResponse response = atomicPurchasePort.claimRefund(
                    purchaseId, customerPubkey, request, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            if (e.getClass().getSimpleName().equals("PurchaseNotFoundException")) {
                throw xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId);
            }
            if (e.getClass().getSimpleName().equals("UnauthorizedClaimException")) {
                log.warn("atomic_purchase_claim_refund_unauthorized purchase_id={} customer={}",
                        purchaseId, truncatePubkey(customerPubkey));
                return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
            }
            if (e.getClass().getSimpleName().equals("InvalidPurchaseStateException")) {
                log.warn("atomic_purchase_claim_refund_failed reason={}", e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Report that the client has materialized the proof set of a purchase.
     *
     * <p>Auth: consumer key, caller must be the customer who owns the purchase.
     *
     * @param purchaseId   purchase ID
     * @param request      client materialization details
     * @param xIdempotencyKey client idempotency key (X- variant)
     * @param idempotencyKeyStd client idempotency key (standard variant)
     * @param requestId    optional request ID for log correlation
     * @return the updated purchase response
     */
    @PostMapping("/{purchaseId}/client-materialized")
    public ResponseEntity<AtomicPurchaseResponse> clientMaterialized(
            @PathVariable String purchaseId,
            @Valid @RequestBody ClientMaterializedRequest request,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);

        // Ownership check: only the customer who owns the purchase may proceed.
        // Verified directly from the DB row's customerPubkey.
        String customerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (customerPubkey == null || customerPubkey.isBlank()) {
            log.warn("atomic_purchase_client_materialized_unauthorized purchase_id={}", purchaseId);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        // Non-owners get 403 here, not the 404 that requirePurchaseOwner throws.
        Optional<VoucherPurchaseJdbcRepository.VoucherPurchase> row = purchaseRepository.findById(purchaseId);
        if (row.isEmpty()) {
            throw xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId);
        }
        if (!customerPubkey.equals(row.get().customerPubkey())) {
            log.warn("atomic_purchase_client_materialized_forbidden purchase_id={} caller={}",
                    purchaseId, truncatePubkey(customerPubkey));
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            idempotencyKey = "client_mat_" + purchaseId + "_" + UUID.randomUUID();
        }

        log.info("atomic_purchase_client_materialized purchase_id={} customer={} idempotency_key={} request_id={}",
                purchaseId, truncatePubkey(customerPubkey), idempotencyKey, requestId);

        try {
            AtomicPurchaseResponse response = atomicPurchasePort.clientMaterialized(
                    purchaseId, request, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (xyz.lanlevio.gateway.core.atomic.service.AtomicPurchaseService.ClientMintNotVerifiedException e) {
            // 409 with the refusal reason; X-Client-Mint-Retryable lets the client decide
            // whether to retry without parsing the body.
            log.warn("atomic_purchase_client_materialized_unverified purchase_id={} reason={} retryable={}",
                    purchaseId, e.reason(), e.isRetryable());
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .header("X-Client-Mint-Refusal", e.reason())
                    .header("X-Client-Mint-Retryable", String.valueOf(e.isRetryable()))
                    .build();
        } catch (VoucherPurchaseJdbcRepository.MintQuoteAlreadyBoundException e) {
            log.warn("atomic_purchase_client_materialized_quote_reused purchase_id={}", purchaseId);
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .header("X-Client-Mint-Refusal", "client_mint_quote_reused")
                    .header("X-Client-Mint-Retryable", "false")
                    .build();
        } catch (Exception e) {
            if (e.getClass().getSimpleName().equals("PurchaseNotFoundException")) {
                throw xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId);
            }
            if (e.getClass().getSimpleName().equals("InvalidPurchaseStateException")
                    || e.getClass().getSimpleName().equals("InvalidStateTransitionException")) {
                log.warn("atomic_purchase_client_materialized_conflict purchase_id={} reason={}",
                        purchaseId, e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            if (e.getClass().getSimpleName().equals("IdempotencyConflictException")) {
                log.warn("atomic_purchase_client_materialized_idempotency_conflict purchase_id={}", purchaseId);
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            // The match is on the exact simple name, so subclasses of IllegalArgumentException
            // (such as NumberFormatException) are not mapped to 400 and are rethrown.
            if (e.getClass().getSimpleName().equals("IllegalArgumentException")) {
                log.warn("atomic_purchase_client_materialized_bad_request purchase_id={} reason={}",
                        purchaseId, e.getMessage());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }
            throw e;
        }
    }

    /**
     * The phone reports that the client-mint flow has been abandoned, triggering the
     * melt refund for this purchase.
     *
     * <p>Auth: consumer key, caller must be the customer who placed the purchase. Ownership
     * is verified directly from the DB row, then the call delegates to
     * {@link MintRecoveryService#attemptMeltRefund(String)}. Idempotent: if the row is already
     * CLIENT_MINT_ABANDONED, REFUNDED or REFUND_READY the current state is returned unchanged.
     *
     * @param purchaseId purchase ID
     * @param body       optional freeform details (e.g. {@code {"reason": "user-tapped-reset"}})
     * @param requestId  optional request id for log correlation
     * @return 200 with the freshly-read state, 401 without caller, 403 if the caller is not the
     *         owner, 404 if no row, 409 if the state does not allow abandoning
     */
    @PostMapping("/{purchaseId}/client-mint-abandoned")
    public ResponseEntity<Map<String, Object>> clientMintAbandoned(
            @PathVariable String purchaseId,
            @org.springframework.web.bind.annotation.RequestBody(required = false) Map<String, Object> body,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {
        String customerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (customerPubkey == null || customerPubkey.isBlank()) {
            log.warn("atomic_purchase_client_mint_abandoned_unauthorized purchase_id={}", purchaseId);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        Optional<VoucherPurchaseJdbcRepository.VoucherPurchase> row = purchaseRepository.findById(purchaseId);
        if (row.isEmpty()) {
            throw xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId);
        }
        if (!customerPubkey.equals(row.get().customerPubkey())) {
            log.warn("atomic_purchase_client_mint_abandoned_forbidden purchase_id={} caller={}",
                    purchaseId, truncatePubkey(customerPubkey));
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }

        // State names are compared case-sensitively. Because the literal is on the left, a null
        // state falls through to the 409 branch.
        String currentState = row.get().currentState();
        log.info("atomic_purchase_client_mint_abandoned purchase_id={} state={} reason={} request_id={}",
                purchaseId, currentState, body != null ? body.get("reason") : null, requestId);

        // Idempotent: already-terminal rows short-circuit to 200 with the unchanged state so the
        // phone can safely retry — the second call is a no-op.
        if ("CLIENT_MINT_ABANDONED".equals(currentState)
                || "REFUNDED".equals(currentState)
                || "REFUND_READY".equals(currentState)) {
            // Map.of rejects null values; currentState is non-null here because it just matched a
            // literal.
            return ResponseEntity.ok(Map.of(
                    "purchase_id", purchaseId,
                    "current_state", currentState,
                    "already_abandoned", true));
        }
        // Only CLIENT_MINTING and CLIENT_MINT_TIMEOUT reach the melt refund. Every other state not
        // handled above answers 409.
        if (!"CLIENT_MINTING".equals(currentState) && !"CLIENT_MINT_TIMEOUT".equals(currentState)) {
            // Other states cannot be abandoned — surface as 409.
            log.warn("atomic_purchase_client_mint_abandoned_conflict purchase_id={} state={}",
                    purchaseId, currentState);
            return ResponseEntity.status(HttpStatus.CONFLICT).build();
        }

        try {
            // The melt refund settles a row in CLIENT_MINT_ABANDONED, so the abandon is recorded first.
            stateMachine.transition(purchaseId, "CLIENT_MINTING".equals(currentState)
                    ? PurchaseStateTransition.CLIENT_MINT_EXPLICITLY_ABANDONED
                    : PurchaseStateTransition.CLIENT_MINT_QUOTE_EXPIRED, "USER");
            mintRecoveryService.attemptMeltRefund(purchaseId);
            // Re-read so the response reflects the post-recovery state.
            VoucherPurchaseJdbcRepository.VoucherPurchase after = purchaseRepository.findById(purchaseId).orElse(row.get());
            // Map.of throws NullPointerException if the re-read state is null.
            return ResponseEntity.ok(Map.of(
                    "purchase_id", purchaseId,
                    "current_state", after.currentState()));
        } catch (Exception e) {
            // The failure is logged and rethrown, so the client gets the global error response
            // rather than a 200.
            log.error("atomic_purchase_client_mint_abandoned_failed purchase_id={} error={}",
                    purchaseId, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Look up a purchase by its client-mint attempt id, so the phone can recover the
     * purchase_id when the response to POST /atomic was lost.
     *
     * <p>Only rows whose customer matches the caller's {@code customerPubkey} are found.
     *
     * @param clientMintAttemptId attempt id bound to the row at purchase creation
     * @return 200 with {purchase_id, current_state}, 401 without caller, or 404
     */
    @GetMapping("/by-attempt/{clientMintAttemptId}")
    public ResponseEntity<Map<String, Object>> findByAttempt(
            @PathVariable String clientMintAttemptId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {
        String customerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (customerPubkey == null || customerPubkey.isBlank()) {
            // This 401 is returned without logging, unlike the other endpoints.
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        Optional<VoucherPurchaseJdbcRepository.VoucherPurchase> row =
                purchaseRepository.findByCustomerAndAttempt(customerPubkey, clientMintAttemptId);
        if (row.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        // Map.of throws NullPointerException if either value on the row is null.
        return ResponseEntity.ok(Map.of(
                "purchase_id", row.get().purchaseId(),
                "current_state", row.get().currentState()));
    }

    // -----------------------------------------------------------------------
    // SSE endpoint: real-time purchase status push
    // -----------------------------------------------------------------------

    /**
     * Subscribe to real-time status updates for an atomic purchase via Server-Sent Events.
     *
     * <p>Call {@code GET /api/v1/atomic/{purchaseId}/events} (Accept: text/event-stream).
     * On each status change the server pushes a {@code status} event carrying the updated
     * {@link AtomicPurchaseResponse} JSON object.
     *
     * <p>The stream includes an immediate snapshot of the current status on subscribe, then
     * completes after a final status arrives (COMPLETED, REFUNDED, CANCELLED, EXPIRED, or
     * FAILED).
     *
     * @param purchaseId purchase ID
     * @return an {@link SseEmitter} that streams {@code status} events
     */
    @GetMapping(value = "/{purchaseId}/events", produces = "text/event-stream")
    public SseEmitter streamEvents(@PathVariable String purchaseId) {
        log.info("atomic_purchase_sse_subscribe purchase_id={}", purchaseId);
        // SSE subscribe passes the same owner-only check as the GET-status endpoint.
        requireReadableByCaller(purchaseId, "events");
        // The status is read only after the visibility check, so a non-owner never reaches
        // getStatus.
        AtomicPurchaseResponse status = atomicPurchasePort.getStatus(purchaseId)
                .orElseThrow(() -> xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId));
        // Subscribing comes before the snapshot broadcast, so the new emitter is registered in
        // time to receive it.
        SseEmitter emitter = broadcaster.subscribe(purchaseId, 300_000L);
        // Push initial snapshot so the client has the current status immediately
        broadcaster.broadcast(purchaseId, "status", status);
        return emitter;
    }

    // -----------------------------------------------------------------------
    // AtomicPurchaseSsePort implementation
    // -----------------------------------------------------------------------

    @Override
    public void notifyStatusChange(String purchaseId, AtomicPurchaseResponse status) {
        // Only the five listed statuses close the stream. Any other value, including null, keeps
        // it open.
        if (isTerminalStatus(status.status())) {
            broadcaster.broadcastAndComplete(purchaseId, "status", status);
        } else {
            broadcaster.broadcast(purchaseId, "status", status);
        }
    }

    // Matching is exact and case-sensitive; null is never terminal.
    private boolean isTerminalStatus(String status) {
        return status != null && (
                status.equals("COMPLETED") ||
                status.equals("REFUNDED") ||
                status.equals("CANCELLED") ||
                status.equals("EXPIRED") ||
                status.equals("FAILED"));
    }

    /**
     * Resolve idempotencyKey from X-Idempotency-Key or Idempotency-Key header.
     *
     * <p>Prefers Idempotency-Key if it is present and not blank.
     *
     * @param xIdempotencyKey value from X-Idempotency-Key header
     * @param idempotencyKeyStd value from Idempotency-Key header
     * @return the resolved idempotency key, or null if both are absent
     */
    private String resolveIdempotencyKey(String xIdempotencyKey, String idempotencyKeyStd) {
        // Prefer standard Idempotency-Key, fallback to X-Idempotency-Key
        if (idempotencyKeyStd != null && !idempotencyKeyStd.isBlank()) {
            // When both headers carry a non-blank value, the X- value is ignored even if it
            // differs.
            return idempotencyKeyStd;
        }
        // This may return a blank string, not only null. Callers treat blank as absent.
        return xIdempotencyKey;
    }

    // -----------------------------------------------------------------------------
    // Owner-check helper (escrow-confirm, cancel, refund)
    // -----------------------------------------------------------------------------

    /**
     * Enforce that the caller is the customer who owns the purchase.
     *
     * <p>Returns {@code null} on success (caller proceeds), or a 401 ResponseEntity
     * for the controller to return directly. Throws a 404 if the purchase is missing
     * or owned by someone else.
     *
     * @param purchaseId the purchase ID under authorization
     * @param action     short verb describing the operation (for logs)
     * @return null on success; otherwise a controller-ready error response
     */
    private ResponseEntity<AtomicPurchaseResponse> requirePurchaseOwner(String purchaseId, String action) {
        // Callers return the value when it is non-null. Null means the caller owns the purchase
        // and may proceed.
        String caller = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (caller == null || caller.isBlank()) {
            // The action fills the placeholder in the event name, e.g. "cancel" logs
            // atomic_purchase_cancel_unauthorized.
            log.warn("atomic_purchase_{}_unauthorized purchase_id={}", action, purchaseId);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        Optional<VoucherPurchaseJdbcRepository.VoucherPurchase> row = purchaseRepository.findById(purchaseId);
        if (row.isEmpty()) {
            throw xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId);
        }
        // A row whose customerPubkey is null never equals the caller, so it is treated as foreign.
        if (!caller.equals(row.get().customerPubkey())) {
            log.warn("atomic_purchase_{}_forbidden purchase_id={} caller={}",
                    action, purchaseId, truncatePubkey(caller));
            // Anonymous 404 to avoid disclosing purchase_id → customer_pubkey mapping
            throw xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId);
        }
        return null;
    }

    /**
     * Visibility check for SSE subscribe / status. Only the customer who owns the
     * purchase may read it.
     *
     * @throws xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException
     *         if the caller is not the customer who owns the purchase
     */
    private void requireReadableByCaller(String purchaseId, String action) {
        String caller = SecurityContext.getCurrentNostrPubkey().orElse(null);
        // The repository is not queried when no caller is present. Missing row, foreign row and
        // absent caller all collapse into the same 404.
        boolean owner = caller != null && !caller.isBlank()
                && purchaseRepository.findById(purchaseId)
                    .map(p -> caller.equals(p.customerPubkey()))
                    .orElse(false);
        if (!owner) {
            log.warn("atomic_purchase_{}_not_visible purchase_id={} caller={}",
                    action, purchaseId, truncatePubkey(caller));
            throw xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException.atomicPurchase(purchaseId);
        }
    }

    // A 64-character key logs as its first 8 characters plus "...", i.e. 11 characters. Keys of 16
    // characters or fewer are logged whole.
    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }
}
