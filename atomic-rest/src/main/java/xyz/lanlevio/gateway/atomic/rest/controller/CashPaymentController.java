/*
 * REST endpoints under /api/v1/cash for cash invoices: creating, reading, submitting a customer
 * intent, merchant confirmation, cancellation, voucher claim, and a server-sent event status
 * stream. Invoice operations go to CashInvoicePort, while saga status and voucher claim go to
 * CashPaymentSagaPort, and the controller maps the port's typed exceptions to 404, 409 or 403
 * responses. Open SSE streams live in one shared concurrent map. streamEvents adds entries,
 * notifyStatusChange (fed by CashSagaStatusEvent through onSagaStatusChange) pushes to the entries
 * for a ref and ends them on a terminal status, and the scheduled heartbeat plus emitter callbacks
 * remove dead entries.
 */
package xyz.lanlevio.gateway.atomic.rest.controller;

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
 * REST controller for cash payment sagas.
 * Provides endpoints for creating invoices, tracking payment status, and receiving updates via SSE.
 */
@RestController
@RequestMapping("/api/v1/cash")
public class CashPaymentController implements CashPaymentSsePort {

    private static final Logger log = LoggerFactory.getLogger(CashPaymentController.class);

    private static final int MAX_EMITTERS_PER_REF = 5;
    /**
     * Passed to every SseEmitter; once it elapses, the onTimeout callback drops the entry from
     * sseEmitters.
     */
    private static final long SSE_TIMEOUT_MS = 5 * 60 * 1000L;  // 5 minutes

    private final CashPaymentSagaPort sagaPort;
    private final CashInvoicePort invoicePort;
    /**
     * Keys are the ref, then '#', then a random UUID, e.g. "abc#<uuid>", so several streams for
     * the same ref each get their own entry. Shared by request threads, emitter callbacks, event
     * delivery and the scheduled cleanup, hence the concurrent map.
     */
    private final Map<String, SseEmitter> sseEmitters = new ConcurrentHashMap<>();

    public CashPaymentController(CashPaymentSagaPort sagaPort, CashInvoicePort invoicePort) {
        this.sagaPort = sagaPort;
        this.invoicePort = invoicePort;
    }

    // === Invoice endpoints at /api/v1/cash/invoice ===

    /**
     * POST /api/v1/cash/invoice
     * Create a new cash invoice for the authenticated merchant.
     */
    @PostMapping("/invoice")
    public ResponseEntity<?> createInvoice(
            @RequestBody CreateCashInvoiceRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey) {
        // An absent pubkey and a blank one are both treated as unauthenticated and answered with
        // 401 before the port is called.
        String merchantPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        if (merchantPubkey == null || merchantPubkey.isBlank()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(Map.of("error", "Authentication required"));
        }

        try {
            // Only IllegalArgumentException from the port becomes a 400 carrying its message; any
            // other exception propagates out of the handler.
            CashInvoiceResponse response = invoicePort.createInvoice(request, merchantPubkey);
            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", e.getMessage()));
        }
    }

    /**
     * GET /api/v1/cash/invoice/{ref}
     * Get cash invoice information.
     */
    @GetMapping("/invoice/{ref}")
    public ResponseEntity<?> getInvoice(@PathVariable String ref) {
        // The port signals an unknown ref with null, which becomes 404.
        CashInvoiceResponse response = invoicePort.getInvoice(ref);
        if (response == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(response);
    }

    /**
     * POST /api/v1/cash/invoice/{ref}/intent
     * Submit the customer pubkey for an invoice; falls back to the authenticated pubkey.
     */
    @PostMapping("/invoice/{ref}/intent")
    public ResponseEntity<?> submitIntent(
            @PathVariable String ref,
            @RequestBody(required = false) CashIntentRequest body,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey) {
        // Not required here: unlike the other write endpoints, a missing authenticated pubkey does
        // not produce 401.
        String authPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        // A pubkey in the body takes precedence over the authenticated one. If neither is present,
        // null is passed to the port, which decides how to treat it.
        String customerPubkey = (body != null && body.customerPubkey() != null)
                ? body.customerPubkey()
                : authPubkey;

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
     * POST /api/v1/cash/invoice/{ref}/confirm
     * Confirm cash receipt (called by merchant).
     */
    @PostMapping("/invoice/{ref}/confirm")
    public ResponseEntity<?> confirmReceipt(
            @PathVariable String ref,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey) {
        // The merchant pubkey is passed on so the port can check ownership; a mismatch arrives as
        // InvoiceAuthorizationException and becomes 403.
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
     * POST /api/v1/cash/invoice/{ref}/cancel
     * Cancel a cash payment invoice.
     */
    @PostMapping("/invoice/{ref}/cancel")
    public ResponseEntity<?> cancelInvoice(
            @PathVariable String ref,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey) {
        // Any authenticated caller may reach the port; whether this caller may cancel is left to
        // the port, which answers with InvoiceAuthorizationException for 403.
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

    // === SSE Events ===

    /**
     * GET /api/v1/cash/invoice/{ref}/events
     * SSE stream for real-time transaction status updates.
     * Sends current status on connect, then streams events as status changes.
     */
    @GetMapping(value = "/invoice/{ref}/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter streamEvents(@PathVariable String ref) {
        log.info("cash_saga_sse_subscribe ref={}", ref);

        // Reaching 500 entries only logs a warning; the registration below goes ahead either way.
        if (sseEmitters.size() >= 500) {
            log.warn("cash_saga_sse_limit_reached total_emitters={}", sseEmitters.size());
        }

        // The UUID suffix keeps a second subscriber for the same ref from replacing the first in
        // the map.
        String key = ref + "#" + UUID.randomUUID();
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_MS);
        // Registered before the initial status is sent, so a status change published while this
        // method runs can already reach the new stream.
        sseEmitters.put(key, emitter);

        emitter.onCompletion(() -> {
            // The two-argument remove deletes the entry only while it still maps to this emitter.
            sseEmitters.remove(key, emitter);
            log.debug("cash_saga_sse_complete ref={}", ref);
        });

        emitter.onError(e -> {
            sseEmitters.remove(key, emitter);
            log.debug("cash_saga_sse_error ref={} error={}", ref, e.getMessage());
        });

        emitter.onTimeout(() -> {
            sseEmitters.remove(key, emitter);
            log.debug("cash_saga_sse_timeout ref={}", ref);
        });

        // The invoice view is preferred; the saga status is used only when no invoice exists for
        // the ref. If neither is found, no initial event is sent and the stream waits for
        // notifications or the timeout.
        CashInvoiceResponse invoiceStatus = invoicePort.getInvoice(ref);
        if (invoiceStatus != null) {
            try {
                // Copies the invoice fields into the status shape used by the stream; the
                // invoice's fiat value goes into unit, and the face and issuance fields are left
                // unset.
                CashPaymentStatusResponse statusResponse = CashPaymentStatusResponse.builder()
                        .ref(invoiceStatus.ref())
                        .status(invoiceStatus.status())
                        .amount(invoiceStatus.amount())
                        .unit(invoiceStatus.fiat())
                        .customerPubkey(invoiceStatus.customerPubkey())
                        .voucherId(invoiceStatus.voucherId())
                        .token(invoiceStatus.token())
                        .message(invoiceStatus.message())
                        .build();
                emitter.send(SseEmitter.event()
                        .name("status")
                        .data(statusResponse));
            } catch (IOException e) {
                // A failed first send is only logged; the emitter is still returned and stays in
                // the map until a callback or the heartbeat removes it.
                log.warn("cash_saga_sse_initial_send_failed ref={}", ref);
            }
        } else {
            CashPaymentStatusResponse sagaStatus = sagaPort.getSagaStatus(ref);
            if (sagaStatus != null) {
                try {
                    emitter.send(SseEmitter.event()
                            .name("status")
                            .data(sagaStatus));
                } catch (IOException e) {
                    log.warn("cash_saga_sse_fallback_send_failed ref={}", ref);
                }
            }
        }

        return emitter;
    }

    // === Saga endpoints ===

    /**
     * GET /api/v1/cash/invoice/{ref}/saga-status
     * Get current status of a cash payment saga.
     */
    @GetMapping("/invoice/{ref}/saga-status")
    public ResponseEntity<CashPaymentStatusResponse> getSagaStatus(@PathVariable String ref) {
        log.debug("cash_saga_status_request ref={}", ref);

        // A null saga status from the port becomes 404.
        CashPaymentStatusResponse response = sagaPort.getSagaStatus(ref);

        if (response == null) {
            return ResponseEntity.notFound().build();
        }

        return ResponseEntity.ok(response);
    }

    /**
     * POST /api/v1/cash/invoice/{ref}/claim
     * Allows the customer to claim the issued voucher token while the saga is DELIVERY_PENDING.
     * Requires authenticated customer pubkey via context.
     */
    @PostMapping("/invoice/{ref}/claim")
    public ResponseEntity<CashPaymentStatusResponse> claimVoucher(
            @PathVariable String ref,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String idempotencyKey) {

        String customerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        // Logged before the authentication check, so a null pubkey is logged as null;
        // truncatePubkey accepts it.
        log.info("cash_saga_claim ref={} customer={}", ref, truncatePubkey(customerPubkey));

        if (customerPubkey == null || customerPubkey.isBlank()) {
            log.warn("cash_saga_claim_unauthorized ref={}", ref);
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        CashPaymentStatusResponse currentStatus = sagaPort.getSagaStatus(ref);
        if (currentStatus == null) {
            return ResponseEntity.notFound().build();
        }
        // The status string is compared with the enum name; any state other than DELIVERY_PENDING
        // gets 409 without calling claimVoucher.
        if (!CashSagaStatus.DELIVERY_PENDING.name().equals(currentStatus.status())) {
            log.warn("cash_saga_claim_invalid_state ref={} status={}", ref, currentStatus.status());
            return ResponseEntity.status(HttpStatus.CONFLICT).build();
        }

        // A null token from the port means the claim was refused and is answered with 409.
        String token = sagaPort.claimVoucher(ref, customerPubkey);
        if (token == null) {
            return ResponseEntity.status(HttpStatus.CONFLICT).build();
        }

        // Built from the status read before the claim plus the returned token; COMPLETED is set
        // here rather than read back from the port.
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
     * Receives CashSagaStatusEvent from Spring's event publisher; by default the listener runs
     * synchronously on the publishing thread.
     */
    @EventListener
    public void onSagaStatusChange(CashSagaStatusEvent event) {
        notifyStatusChange(event.ref(), event.status());
    }

    /**
     * Notify subscribers of a saga status change.
     * Completes the stream once a terminal status is reached.
     */
    public void notifyStatusChange(String ref, CashPaymentStatusResponse status) {
        // ConcurrentHashMap.forEach tolerates the removals made inside this loop and by emitter
        // callbacks running at the same time.
        sseEmitters.forEach((key, emitter) -> {
            // The ref is everything before the last '#', so a ref that contains '#' still matches.
            // For ref "a#b" the key is "a#b#<uuid>", and lastIndexOf('#') cuts it back to "a#b".
            if (!key.substring(0, key.lastIndexOf('#')).equals(ref)) {
                return;
            }
            try {
                emitter.send(SseEmitter.event()
                        .name("status")
                        .data(status));

                try {
                    // The status string is tried as an invoice status first and then as a saga
                    // status; a name neither enum knows leaves the stream open.
                    CashInvoiceStatus invoiceStatus = CashInvoiceStatus.valueOf(status.status());
                    if (invoiceStatus.isTerminal()) {
                        // Ends the stream after the terminal event has been sent; the onCompletion
                        // callback then removes the map entry.
                        emitter.complete();
                    }
                } catch (IllegalArgumentException e) {
                    try {
                        CashSagaStatus sagaStatus = CashSagaStatus.valueOf(status.status());
                        if (sagaStatus.isTerminal()) {
                            emitter.complete();
                        }
                    } catch (IllegalArgumentException ex) {
                        // Unknown status
                    }
                }
            } catch (IOException e) {
                // Only an IOException from send drops the entry here; the other subscribers for
                // the ref still get the event.
                log.debug("cash_saga_sse_notify_failed ref={}", ref);
                sseEmitters.remove(key, emitter);
            }
        });
    }

    /**
     * Periodic cleanup of stale SSE emitters.
     */
    @Scheduled(fixedDelay = 120000)
    public void cleanupStaleEmitters() {
        // Runs 120000 ms, two minutes, after the previous run ends. An SSE comment line is ignored
        // by clients, so the heartbeat only probes the connection; any exception from send counts
        // as dead and removes the entry.
        int before = sseEmitters.size();
        if (before > 0) {
            sseEmitters.forEach((ref, emitter) -> {
                try {
                    emitter.send(SseEmitter.event().comment("heartbeat"));
                } catch (Exception e) {
                    sseEmitters.remove(ref, emitter);
                }
            });
            // A difference of map sizes, so subscriptions added or callback removals made during
            // the loop shift the reported count.
            int removed = before - sseEmitters.size();
            if (removed > 0) {
                log.info("cash_saga_sse_cleanup removed={} remaining={}", removed, sseEmitters.size());
            }
        }
    }

    /**
     * Keeps only the first 8 characters plus "...", so a 64-character key logs as 11 characters;
     * null and values of 16 characters or fewer are returned whole.
     */
    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }
}
