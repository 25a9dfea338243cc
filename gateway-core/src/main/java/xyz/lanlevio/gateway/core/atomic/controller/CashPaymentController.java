package xyz.lanlevio.gateway.core.atomic.controller;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import xyz.lanlevio.gateway.api.dto.cash.CashIntentRequest;
import xyz.lanlevio.gateway.api.dto.cash.CashInvoiceResponse;
import xyz.lanlevio.gateway.api.dto.cash.CashInvoiceStatus;
import xyz.lanlevio.gateway.api.dto.cash.CashPaymentStatusResponse;
import xyz.lanlevio.gateway.api.dto.cash.CashSagaStatus;
import xyz.lanlevio.gateway.api.dto.cash.CashSagaStatusEvent;
import xyz.lanlevio.gateway.api.dto.cash.CreateCashInvoiceRequest;
import xyz.lanlevio.gateway.api.exception.CashInvoiceException;
import xyz.lanlevio.gateway.api.port.CashInvoicePort;
import xyz.lanlevio.gateway.api.port.CashPaymentSagaPort;
import xyz.lanlevio.gateway.api.port.CashPaymentSsePort;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST controller for cash payment origination operations.
 *
 * <p>Provides endpoints for:
 * <ul>
 *   <li>Creating cash invoices and submitting customer intents</li>
 *   <li>Querying payment status (polling fallback)</li>
 *   <li>Real-time payment status updates via SSE</li>
 *   <li>Customer voucher claims</li>
 * </ul>
 *
 * <h3>SSE Connection Management</h3>
 * <p>For real-time updates, use the SSE endpoint:
 * <pre>
 * GET /api/v1/cash/invoice/{ref}/events
 * Accept: text/event-stream
 * </pre>
 *
 * <p>The controller handles:
 * <ul>
 *   <li>Automatic emitter registration and cleanup</li>
 *   <li>Connection timeout (5 minutes)</li>
 * </ul>
 *
 * @see CashPaymentSagaPort
 * @see CashSagaStatusEvent
 */
@RestController
@RequestMapping("/api/v1/cash")
public class CashPaymentController implements CashPaymentSsePort {

    private static final Logger log = LoggerFactory.getLogger(CashPaymentController.class);

    // Maximum number of SSE clients watching a single ref
    private static final int MAX_EMITTERS_PER_REF = 5;

    // Default SSE timeout (5 minutes)
    private static final long SSE_TIMEOUT_MS = 5 * 60 * 1000L;

    private final CashPaymentSagaPort sagaPort;
    private final CashInvoicePort invoicePort;

    // SSE connection management: ref + "#" + a random id -> active emitter, one per client
    private final Map<String, SseEmitter> sseEmitters = new ConcurrentHashMap<>();

    public CashPaymentController(CashPaymentSagaPort sagaPort, CashInvoicePort invoicePort) {
        this.sagaPort = sagaPort;
        this.invoicePort = invoicePort;
    }

    // =========================================================================
    // Cash Invoice Endpoints
    // =========================================================================

    /**
     * Create a new cash invoice (merchant side).
     *
     * <p>The authenticated merchant pubkey is bound to the invoice.
     */
    @PostMapping("/invoice")
    public ResponseEntity<?> createInvoice(@RequestBody CreateCashInvoiceRequest request,
                                           @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
                                           @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey) {
        String merchantPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (merchantPubkey == null || merchantPubkey.isBlank()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(Map.of("error", "Authentication required"));
        }
        try {
            CashInvoiceResponse response = invoicePort.createInvoice(request, merchantPubkey);
            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
    }

    /**
     * Get invoice details (customer side).
     */
    @GetMapping("/invoice/{ref}")
    public ResponseEntity<?> getInvoice(@PathVariable String ref) {
        CashInvoiceResponse response = invoicePort.getInvoice(ref);
        if (response == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(response);
    }

    /**
     * Submit a customer intent for an invoice.
     *
     * <p>Body may be empty; if provided, it may include customerPubkey.
     */
    @PostMapping("/invoice/{ref}/intent")
    public ResponseEntity<?> submitIntent(@PathVariable String ref,
                                         @RequestBody(required = false) CashIntentRequest body,
                                         @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
                                         @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey) {
        String authPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (authPubkey == null || authPubkey.isBlank()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(Map.of("error", "Authentication required"));
        }

        // If customerPubkey is provided, it must match the authenticated caller.
        if (body != null && body.customerPubkey() != null) {
            if (!body.customerPubkey().equalsIgnoreCase(authPubkey)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(Map.of("error", "customerPubkey must match the authenticated caller"));
            }
        }

        String customerPubkey = authPubkey;
        try {
            CashInvoiceResponse response = invoicePort.submitIntent(ref, customerPubkey);
            return ResponseEntity.ok(response);
        } catch (CashInvoiceException.InvoiceNotFoundException e) {
            return ResponseEntity.notFound().build();
        } catch (CashInvoiceException.InvoiceStateConflictException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(Map.of("error", e.getMessage(), "status", e.getCurrentStatus()));
        }
    }

    /**
     * Confirm receipt of cash (merchant side).
     */
    @PostMapping("/invoice/{ref}/confirm")
    public ResponseEntity<?> confirmReceipt(@PathVariable String ref,
                                           @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
                                           @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey) {
        String merchantPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (merchantPubkey == null || merchantPubkey.isBlank()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(Map.of("error", "Authentication required"));
        }
        try {
            CashInvoiceResponse response = invoicePort.confirmReceipt(ref, merchantPubkey);
            return ResponseEntity.ok(response);
        } catch (CashInvoiceException.InvoiceNotFoundException e) {
            return ResponseEntity.notFound().build();
        } catch (CashInvoiceException.InvoiceStateConflictException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(Map.of("error", e.getMessage(), "status", e.getCurrentStatus()));
        } catch (CashInvoiceException.InvoiceAuthorizationException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(Map.of("error", e.getMessage()));
        }
    }

    /**
     * Cancel an invoice (merchant side).
     */
    @PostMapping("/invoice/{ref}/cancel")
    public ResponseEntity<?> cancelInvoice(@PathVariable String ref,
                                          @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
                                          @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey) {
        String callerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (callerPubkey == null || callerPubkey.isBlank()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(Map.of("error", "Authentication required"));
        }
        try {
            CashInvoiceResponse response = invoicePort.cancel(ref, callerPubkey);
            return ResponseEntity.ok(response);
        } catch (CashInvoiceException.InvoiceNotFoundException e) {
            return ResponseEntity.notFound().build();
        } catch (CashInvoiceException.InvoiceStateConflictException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(Map.of("error", e.getMessage(), "status", e.getCurrentStatus()));
        } catch (CashInvoiceException.InvoiceAuthorizationException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(Map.of("error", e.getMessage()));
        }
    }

    /**
     * Stream real-time order status via SSE.
     *
     * <p>Clients should connect with:
     * <pre>
     * const eventSource = new EventSource('/api/v1/cash/invoice/{ref}/events');
     * eventSource.addEventListener('status', (e) => {
     *     const status = JSON.parse(e.data);
     *     updateUI(status);
     * });
     * eventSource.onerror = () => { // Fall back to polling };
     * </pre>
     *
     * @param ref the payment reference to watch
     * @return SseEmitter for streaming events
     */
    @GetMapping(value = "/invoice/{ref}/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter streamEvents(@PathVariable String ref) {
        log.info("cash_saga_sse_subscribe ref={}", ref);

        // Check if too many emitters in total
        if (sseEmitters.size() >= 500) {
            log.warn("cash_saga_sse_limit_reached total_emitters={}", sseEmitters.size());
            // Still allow connection but log for monitoring
        }

        // Create emitter with timeout
        String key = ref + "#" + UUID.randomUUID();
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_MS);

        // Store emitter for this ref
        sseEmitters.put(key, emitter);

        // Set up cleanup on completion/timeout/error
        emitter.onCompletion(() -> {
            sseEmitters.remove(key, emitter);
            log.debug("cash_saga_sse_complete ref={}", ref);
        });

        emitter.onError(error -> {
            sseEmitters.remove(key, emitter);
            log.debug("cash_saga_sse_error ref={} error={}", ref, error.getMessage());
        });

        emitter.onTimeout(() -> {
            sseEmitters.remove(key, emitter);
            log.debug("cash_saga_sse_timeout ref={}", ref);
        });

        // Send initial status if available
        CashInvoiceResponse invoiceStatus = invoicePort.getInvoice(ref);
        if (invoiceStatus != null) {
            try {
                CashPaymentStatusResponse statusResponse = CashPaymentStatusResponse.builder()
                        .ref(invoiceStatus.ref())
                        .status(invoiceStatus.status())
                        .amount(invoiceStatus.amount())
                        .unit(invoiceStatus.fiat())
                        .voucherId(invoiceStatus.voucherId())
                        .message(invoiceStatus.message())
                        .build();
                emitter.send(SseEmitter.event().name("status").data(statusResponse));
            } catch (IOException e) {
                log.warn("cash_saga_sse_initial_send_failed ref={}", ref);
            }
        } else {
            // Fallback to saga status if known
            CashPaymentStatusResponse sagaStatus = sagaPort.getSagaStatus(ref);
            if (sagaStatus != null) {
                try {
                    emitter.send(SseEmitter.event().name("status").data(withoutBearerFields(sagaStatus)));
                } catch (IOException e) {
                    log.warn("cash_saga_sse_fallback_send_failed ref={}", ref);
                }
            }
        }

        return emitter;
    }

    /**
     * Get the current status of a payment (polling fallback).
     *
     * <p>Use this for clients that cannot establish SSE connections.
     *
     * @param ref the payment reference
     * @return current status or 404 if not found
     */
    @GetMapping("/invoice/{ref}/saga-status")
    public ResponseEntity<CashPaymentStatusResponse> getSagaStatus(@PathVariable String ref) {
        log.debug("cash_saga_status_request ref={}", ref);

        CashPaymentStatusResponse response = sagaPort.getSagaStatus(ref);
        if (response == null) {
            return ResponseEntity.notFound().build();
        }

        // Do not expose bearer tokens via the generic status endpoint.
        response = withoutBearerFields(response);

        return ResponseEntity.ok(response);
    }

    /**
     * Claim the voucher for a delivery-pending payment.
     *
     * <p>This endpoint allows customers to explicitly claim their cashu token
     * after the payment has been recorded and the saga is in DELIVERY_PENDING state.
     * The response includes the cashu token which can be placed in a wallet.
     *
     * <p>Use SSE events to detect when the saga reaches DELIVERY_PENDING:
     * <pre>
     * const eventSource = new EventSource('/api/v1/cash/invoice/{ref}/events');
     * eventSource.addEventListener('status', (e) => {
     *     const status = JSON.parse(e.data);
     *     if (status.status === 'DELIVERY_PENDING') {
     *         // Ready to claim
     *     } else if (status.status === 'COMPLETED' && status.token) {
     *         // Already claimed
     *     }
     * });
     * </pre>
     *
     * @param ref the payment reference
     * @return response with cashu token on success, or error status
     */
    @PostMapping("/invoice/{ref}/claim")
    public ResponseEntity<CashPaymentStatusResponse> claimVoucher(
            @PathVariable String ref,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String idempotencyKey) {

        // 1. Extract Customer Pubkey from the SecurityContext
        String customerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);

        log.info("cash_saga_claim ref={} customer={}", ref, truncatePubkey(customerPubkey));

        // 2. Validate auth
        if (customerPubkey == null || customerPubkey.isBlank()) {
            log.warn("cash_saga_claim_unauthorized ref={}", ref);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        // 3. Check order state (MUST be DELIVERY_PENDING)
        CashPaymentStatusResponse currentStatus = sagaPort.getSagaStatus(ref);
        if (currentStatus == null) {
            return ResponseEntity.notFound().build();
        }
        if (!CashSagaStatus.DELIVERY_PENDING.name().equals(currentStatus.status())) {
            log.warn("cash_saga_claim_invalid_state ref={} status={}", ref, currentStatus.status());
            // Use 409 Conflict if they try to claim too early or again after completion
            return ResponseEntity.status(HttpStatus.CONFLICT).build();
        }

        // 4. Claim via the saga port
        String token = sagaPort.claimVoucher(ref, customerPubkey);
        if (token == null) {
            return ResponseEntity.status(HttpStatus.CONFLICT).build();
        }

        // 5. Build success response with the actual token
        CashPaymentStatusResponse response = CashPaymentStatusResponse.builder()
                .ref(ref)
                .status(CashSagaStatus.COMPLETED.name())
                .amount(currentStatus.amount())
                .unit(currentStatus.unit())
                .voucherId(currentStatus.voucherId())
                .token(token)
                .customerPubkey(customerPubkey)
                .message("Voucher claimed successfully")
                .faceValue(currentStatus.faceValue())
                .faceUnit(currentStatus.faceUnit())
                .faceDecimals(currentStatus.faceDecimals())
                .tokenAmount(currentStatus.tokenAmount())
                .issuanceRatio(currentStatus.issuanceRatio())
                .backingStrategy(currentStatus.backingStrategy())
                .build();

        return ResponseEntity.ok(response);
    }

    /**
     * Handle status change events from the saga.
     *
     * <p>This method is called via Spring's event mechanism when the saga
     * updates a payment status. It pushes the event to the SSE client watching the ref.
     *
     * @param event the status change event
     */
    @EventListener
    public void onSagaStatusChange(CashSagaStatusEvent event) {
        notifyStatusChange(event.ref(), event.status());
    }

    /**
     * Notify the SSE clients watching a specific ref.
     *
     * <p>This is the main method for pushing status updates to clients.
     * Called by {@link #onSagaStatusChange} and can be called directly
     * for testing or manual notifications.
     *
     * @param ref the payment reference
     * @param status the new status response
     */
    public void notifyStatusChange(String ref, CashPaymentStatusResponse status) {
        sseEmitters.forEach((key, emitter) -> {
            if (!key.substring(0, key.lastIndexOf('#')).equals(ref)) {
                return;
            }
            try {
                emitter.send(SseEmitter.event()
                        .name("status")
                        .data(withoutBearerFields(status)));

                // If terminal status, complete the connection
                // Handle both CashInvoiceStatus and CashSagaStatus enums
                try {
                    CashInvoiceStatus invoiceStatus = CashInvoiceStatus.valueOf(status.status());
                    if (invoiceStatus.isTerminal()) {
                        emitter.complete();
                    }
                } catch (IllegalArgumentException e) {
                    // Check against saga statuses
                    try {
                        CashSagaStatus sagaStatus = CashSagaStatus.valueOf(status.status());
                        if (sagaStatus.isTerminal()) {
                            emitter.complete();
                        }
                    } catch (IllegalArgumentException e2) {
                        // Unknown status, don't complete
                    }
                }
            } catch (IOException e) {
                log.debug("cash_saga_sse_notify_failed ref={}", ref);
                sseEmitters.remove(key, emitter);
            }
        });
    }

    /**
     * Periodically clean up stale SSE connections.
     *
     * <p>Removes emitters for which a heartbeat can no longer be sent.
     */
    @Scheduled(fixedDelay = 120000)
    public void cleanupStaleEmitters() {
        int before = sseEmitters.size();

        // Remove emitters that are no longer connected
        if (before > 0) {
            sseEmitters.forEach((ref, emitter) -> {
                try {
                    // Send a heartbeat to check connection
                    emitter.send(SseEmitter.event().comment("heartbeat"));
                } catch (Exception e) {
                    sseEmitters.remove(ref, emitter);
                }
            });

            int removed = before - sseEmitters.size();
            if (removed > 0) {
                log.info("cash_saga_sse_cleanup removed={} remaining={}", removed, sseEmitters.size());
            }
        }
    }

    /**
     * Truncate pubkey for logging (privacy).
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }

    private static CashPaymentStatusResponse withoutBearerFields(CashPaymentStatusResponse in) {
        if (in == null) {
            return null;
        }
        return CashPaymentStatusResponse.builder()
                .ref(in.ref())
                .status(in.status())
                .amount(in.amount())
                .unit(in.unit())
                .voucherId(in.voucherId())
                .message(in.message())
                .faceValue(in.faceValue())
                .faceUnit(in.faceUnit())
                .faceDecimals(in.faceDecimals())
                .tokenAmount(in.tokenAmount())
                .build();
    }
}
