package xyz.lanlevio.gateway.atomic.rest.controller;

import jakarta.validation.Valid;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
import xyz.lanlevio.gateway.api.port.AtomicPurchasePort;
import xyz.lanlevio.gateway.api.port.AtomicPurchaseSsePort;
import xyz.lanlevio.gateway.atomic.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.atomic.rest.sse.PaymentStatusBroadcaster;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST controller for atomic purchase operations.
 *
 * <p>This controller provides client endpoints for atomic purchases:
 * <ul>
 *   <li>POST /api/v1/atomic/quote - Create a purchase quote</li>
 *   <li>POST /api/v1/atomic - Initiate a purchase</li>
 *   <li>GET /api/v1/atomic/{purchaseId} - Get purchase status</li>
 * </ul>
 *
 * <p>Both {@code /api/v1/atomic} and {@code /api/v1/atomic-purchase} paths are supported.</p>
 *
 * @see AtomicPurchaseQuoteResponse
 */
@RestController
@RequestMapping({"/api/v1/atomic", "/api/v1/atomic-purchase"})
public class AtomicPurchaseController implements AtomicPurchaseSsePort {
    private static final Logger log = LoggerFactory.getLogger(AtomicPurchaseController.class);

    private final AtomicPurchasePort atomicPurchasePort;
    private final PaymentStatusBroadcaster broadcaster;

    /**
     * Create a new controller with the atomic purchase port.
     *
     * @param atomicPurchasePort the atomic purchase port
     * @param broadcaster the SSE broadcaster for payment status updates
     */
    public AtomicPurchaseController(AtomicPurchasePort atomicPurchasePort, PaymentStatusBroadcaster broadcaster) {
        this.atomicPurchasePort = atomicPurchasePort;
        this.broadcaster = broadcaster;
    }

    /**
     * Health check endpoint for the atomic purchase feature.
     *
     * @return simple health status
     */
    @GetMapping("/health")
    public ResponseEntity<Map<String, String>> health() {
        return ResponseEntity.ok(Map.of("status", "UP", "feature", "atomic-purchase"));
    }

    /**
     * Create a new quote for an atomic purchase.
     *
     * @param request     quote request
     * @param requestId   request ID for tracing
     * @return quote response, or 400 if the request is rejected
     */
    @PostMapping("/quote")
    public ResponseEntity<AtomicPurchaseQuoteResponse> createQuote(
            @Valid @RequestBody AtomicPurchaseQuoteRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        log.info("atomic_purchase_quote_request merchant_id={} face_value={} {} request_id={}",
                request.merchantId(), request.faceValue(), request.faceUnit(), requestId);

        try {
            AtomicPurchaseQuoteResponse response = atomicPurchasePort.createQuote(request);
            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (IllegalArgumentException e) {
            log.warn("atomic_purchase_quote_failed reason={} request_id={}", e.getMessage(), requestId);
            return ResponseEntity.badRequest().build();
        }
    }

    /**
     * Initiate a purchase from an existing quote.
     *
     * @param request            initiation request with quote ID
     * @param xIdempotencyKey    X-Idempotency-Key header (auto-generated if missing)
     * @param idempotencyKeyStd  Idempotency-Key header (standard format, preferred)
     * @param requestId          request ID for tracing
     * @return purchase response with current status
     */
    @PostMapping
    public ResponseEntity<AtomicPurchaseResponse> initiatePurchase(
            @Valid @RequestBody AtomicPurchaseInitRequest request,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // Resolve idempotency key (prefer standard header over X-prefixed)
        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);
        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            idempotencyKey = "init_" + UUID.randomUUID();
        }

        log.info("atomic_purchase_initiate_request quote_id={} idempotency_key={} request_id={}",
                request.quoteId(), idempotencyKey, requestId);

        try {
            AtomicPurchaseResponse response = atomicPurchasePort.initiate(request, idempotencyKey);
            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (
                Exception e) {
            String className = e.getClass().getSimpleName();
            if (className.equals("QuoteNotFoundException") ||
                    className.equals("QuoteExpiredException") ||
                    className.equals("QuoteAlreadyConsumedException")) {
                log.warn("atomic_purchase_initiate_failed reason={} request_id={}",
                        e.getMessage(), requestId);
                return ResponseEntity.badRequest().build();
            } else if (className.equals("IdempotencyConflictException")) {
                log.warn("atomic_purchase_initiate_conflict idempotency_key={}", idempotencyKey);
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Get the status of an existing purchase.
     *
     * @param purchaseId the purchase ID
     * @return purchase response with current status
     */
    @GetMapping("/{purchaseId}")
    public ResponseEntity<AtomicPurchaseResponse> getPurchaseStatus(@PathVariable String purchaseId) {
        log.debug("atomic_purchase_status_request purchase_id={}", purchaseId);

        return atomicPurchasePort.getStatus(purchaseId)
                .map(ResponseEntity::ok)
                .orElseThrow(() -> ResourceNotFoundException.atomicPurchase(purchaseId));
    }

    /**
     * Confirm escrow for a purchase.
     *
     * @param purchaseId    the purchase ID
     * @param xIdempotencyKey   X-Idempotency-Key header
     * @param idempotencyKeyStd Idempotency-Key header (standard format)
     * @param requestId         request ID for tracing
     * @return updated purchase response
     */
    @PostMapping("/{purchaseId}/escrow-confirm")
    public ResponseEntity<AtomicPurchaseResponse> confirmEscrow(
            @PathVariable String purchaseId,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // Resolve idempotency key (prefer standard header)
        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);
        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            idempotencyKey = "confirm_" + purchaseId + "_" + UUID.randomUUID();
        }

        log.info("atomic_purchase_confirm_escrow purchase_id={} idempotency_key={} request_id={}",
                purchaseId, idempotencyKey, requestId);

        try {
            AtomicPurchaseResponse response = atomicPurchasePort.confirmEscrow(purchaseId, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            String className = e.getClass().getSimpleName();
            if (className.equals("PurchaseNotFoundException")) {
                throw ResourceNotFoundException.atomicPurchase(purchaseId);
            } else if (className.equals("InvalidPurchaseStateException")) {
                log.warn("atomic_purchase_confirm_failed reason={}", e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Cancel a purchase before completion.
     *
     * @param purchaseId        the purchase ID
     * @param xIdempotencyKey   X-Idempotency-Key header
     * @param idempotencyKeyStd Idempotency-Key header (standard format)
     * @param requestId         request ID for tracing
     * @return updated purchase response
     */
    @PostMapping("/{purchaseId}/cancel")
    public ResponseEntity<AtomicPurchaseResponse> cancelPurchase(
            @PathVariable String purchaseId,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // Resolve idempotency key (prefer standard header)
        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);
        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            idempotencyKey = "cancel_" + purchaseId + "_" + UUID.randomUUID();
        }

        log.info("atomic_purchase_cancel purchase_id={} idempotency_key={} request_id={}",
                purchaseId, idempotencyKey, requestId);

        try {
            AtomicPurchaseResponse response = atomicPurchasePort.cancel(purchaseId, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            String className = e.getClass().getSimpleName();
            if (className.equals("PurchaseNotFoundException")) {
                throw ResourceNotFoundException.atomicPurchase(purchaseId);
            } else if (className.equals("InvalidPurchaseStateException")) {
                log.warn("atomic_purchase_cancel_failed reason={}", e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Request a refund for a purchase.
     *
     * @param purchaseId        the purchase ID
     * @param request           refund request with reason
     * @param xIdempotencyKey   X-Idempotency-Key header
     * @param idempotencyKeyStd Idempotency-Key header (standard format)
     * @param requestId         request ID for tracing
     * @return updated purchase response
     */
    @PostMapping("/{purchaseId}/refund")
    public ResponseEntity<AtomicPurchaseResponse> requestRefund(
            @PathVariable String purchaseId,
            @Valid @RequestBody AtomicPurchaseRefundRequest request,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        // Resolve idempotency key (prefer standard header)
        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);
        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            idempotencyKey = "refund_" + purchaseId + "_" + UUID.randomUUID();
        }

        log.info("atomic_purchase_refund purchase_id={} reason={} idempotency_key={} request_id={}",
                purchaseId, request.reason(), idempotencyKey, requestId);

        try {
            AtomicPurchaseResponse response = atomicPurchasePort.refund(purchaseId, request, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            String className = e.getClass().getSimpleName();
            if (className.equals("PurchaseNotFoundException")) {
                throw ResourceNotFoundException.atomicPurchase(purchaseId);
            } else if (className.equals("InvalidPurchaseStateException")) {
                log.warn("atomic_purchase_refund_failed reason={}", e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Claim the escrow-locked voucher for a purchase on behalf of the authenticated customer.
     */
    @PostMapping("/{purchaseId}/claim")
    public ResponseEntity<AtomicPurchaseResponse> claimVoucher(
            @PathVariable String purchaseId,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);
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
            String className = e.getClass().getSimpleName();
            if (className.equals("PurchaseNotFoundException")) {
                throw ResourceNotFoundException.atomicPurchase(purchaseId);
            } else if (className.equals("UnauthorizedClaimException")) {
                log.warn("atomic_purchase_claim_unauthorized purchase_id={} customer={}", purchaseId, truncatePubkey(customerPubkey));
                return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
            } else if (className.equals("InvalidPurchaseStateException")) {
                log.warn("atomic_purchase_claim_failed reason={}", e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Claim a refund-locked token for a purchase on behalf of the authenticated customer.
     */
    @PostMapping("/{purchaseId}/claim-refund")
    public ResponseEntity<AtomicPurchaseResponse> claimRefund(
            @PathVariable String purchaseId,
            @Valid @RequestBody ClaimRefundRequest request,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String idempotencyKey = resolveIdempotencyKey(xIdempotencyKey, idempotencyKeyStd);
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
            AtomicPurchaseResponse response = atomicPurchasePort.claimRefund(purchaseId, customerPubkey, request, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            String className = e.getClass().getSimpleName();
            if (className.equals("PurchaseNotFoundException")) {
                throw ResourceNotFoundException.atomicPurchase(purchaseId);
            } else if (className.equals("UnauthorizedClaimException")) {
                log.warn("atomic_purchase_claim_refund_unauthorized purchase_id={} customer={}",
                        purchaseId, truncatePubkey(customerPubkey));
                return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
            } else if (className.equals("InvalidPurchaseStateException")) {
                log.warn("atomic_purchase_claim_refund_failed reason={}", e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT).build();
            }
            throw e;
        }
    }

    /**
     * Subscribe to real-time status updates for a purchase via Server-Sent Events.
     *
     * <p>The current status is sent immediately after subscribing; further updates
     * are pushed when the purchase status changes.</p>
     *
     * <p>Usage:</p>
     * <pre>
     * EventSource eventSource = new EventSource('/api/v1/atomic/{purchaseId}/events');
     * eventSource.addEventListener('status', (event) => {
     *     const status = JSON.parse(event.data);
     *     console.log('Purchase status:', status.status);
     * });
     * </pre>
     *
     * @param purchaseId purchase ID to subscribe to
     * @return SSE emitter for streaming status updates
     */
    @GetMapping(value = "/{purchaseId}/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter streamEvents(@PathVariable String purchaseId) {
        log.info("atomic_purchase_sse_subscribe purchase_id={}", purchaseId);

        // Validate purchase exists
        AtomicPurchaseResponse response = atomicPurchasePort.getStatus(purchaseId)
                .orElseThrow(() -> ResourceNotFoundException.atomicPurchase(purchaseId));

        // Subscribe to SSE events
        SseEmitter emitter = broadcaster.subscribe(purchaseId, 300_000L);

        // Send initial status immediately (avoid polling for current state)
        broadcaster.broadcast(purchaseId, "status", response);

        return emitter;
    }

    /**
     * Broadcast a status update to all connected clients for a purchase.
     *
     * <p>Terminal status completes all SSE connections for the purchase.</p>
     *
     * @param purchaseId purchase ID
     * @param status     updated purchase status
     */
    public void notifyStatusChange(String purchaseId, AtomicPurchaseResponse status) {
        if (isTerminalStatus(status.status())) {
            broadcaster.broadcastAndComplete(purchaseId, "status", status);
        } else {
            broadcaster.broadcast(purchaseId, "status", status);
        }
    }

    /**
     * Check if a status is terminal (purchase finished).
     */
    private boolean isTerminalStatus(String status) {
        return status != null && (
                status.equals("COMPLETED") ||
                status.equals("REFUNDED") ||
                status.equals("CANCELLED") ||
                status.equals("EXPIRED") ||
                status.equals("FAILED")
        );
    }

    /**
     * Resolve idempotency key from headers.
     * Standard Idempotency-Key takes precedence over X-Idempotency-Key.
     */
    private String resolveIdempotencyKey(String xIdempotencyKey, String idempotencyKeyStd) {
        if (idempotencyKeyStd != null && !idempotencyKeyStd.isBlank()) {
            return idempotencyKeyStd;
        }
        return xIdempotencyKey;
    }

    /**
     * Truncate pubkey for logging (first 8 chars + "...").
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }
}
