package xyz.lanlevio.gateway.core.atomic.controller;

import jakarta.annotation.PostConstruct;
import jakarta.validation.Valid;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import xyz.lanlevio.gateway.api.dto.atomic.send.AtomicSendInitRequest;
import xyz.lanlevio.gateway.api.dto.atomic.send.AtomicSendResponse;
import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.error.ErrorResponse;
import xyz.lanlevio.gateway.api.port.AtomicSendPort;
import xyz.lanlevio.gateway.api.port.AtomicSendSsePort;
import xyz.lanlevio.gateway.core.atomic.sse.PaymentStatusBroadcaster;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST controller for atomic send operations (keep+send payments).
 *
 * <h3>Endpoints</h3>
 * <ul>
 *   <li>{@code POST /api/v1/send} - Initiate atomic send</li>
 *   <li>{@code GET /api/v1/send/{sendId}} - Get send status</li>
 *   <li>{@code POST /api/v1/send/{sendId}/cancel} - Cancel pending send</li>
 *   <li>{@code POST /api/v1/send/{sendId}/reclaim} - Reclaim refunded token</li>
 *   <li>{@code POST /api/v1/send/{sendId}/ack-keep-token} - Acknowledge keep token</li>
 *   <li>{@code GET /api/v1/send/history} - Get send history</li>
 *   <li>{@code GET /api/v1/send/{sendId}/events} - Stream status via SSE</li>
 * </ul>
 */
@RestController
@RequestMapping({"/api/v1/send", "/api/v1/atomic-send"})
@ConditionalOnBean(AtomicSendPort.class)
public class AtomicSendController implements AtomicSendSsePort {

    private static final Logger log = LoggerFactory.getLogger(AtomicSendController.class);

    private final AtomicSendPort atomicSendPort;
    private final PaymentStatusBroadcaster broadcaster;

    /** Tracks sendIds where the keepToken has already been delivered via SSE. */
    private final Set<String> keepTokenDelivered = ConcurrentHashMap.newKeySet();

    public AtomicSendController(AtomicSendPort atomicSendPort, PaymentStatusBroadcaster broadcaster) {
        this.atomicSendPort = atomicSendPort;
        this.broadcaster = broadcaster;
    }

    @PostConstruct
    void logRegistration() {
        // This runs only if the bean is created, which the class-level condition ties to an
        // AtomicSendPort bean being present.
        log.info("AtomicSendController registered (AtomicSendPort bean present)");
    }

    /**
     * Initiates an atomic send operation.
     *
     * <p>Returns a JSON response with status 202 (Accepted); the client can poll the status
     * endpoint or subscribe to the events stream for updates.
     *
     * @param request the send request containing recipient, amount, and token
     * @param xIdempotencyKey optional idempotency key from {@code X-Idempotency-Key}
     * @param idempotencyKeyStd optional idempotency key from {@code Idempotency-Key}
     * @param requestId optional request ID used for logging
     * @return JSON {@link AtomicSendResponse} or an error response
     */
    @PostMapping
    public ResponseEntity<?> initiateSend(
            @Valid @RequestBody AtomicSendInitRequest request,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId
    ) {
        // X-Idempotency-Key wins whenever it is present and not blank. Otherwise Idempotency-Key
        // is used, and a key is generated below only if neither header carries a value.
        String idempotencyKey = xIdempotencyKey != null && !xIdempotencyKey.isBlank()
                ? xIdempotencyKey : idempotencyKeyStd;

        String senderPubkey = getAuthenticatedPubkey();
        if (senderPubkey == null) {
            log.warn("atomic_send_initiate_unauthorized");
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        // Generate an idempotency key if not provided
        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            // A generated key is random per request, so client retries that send no key are never
            // recognised as duplicates by the port.
            idempotencyKey = "send_" + UUID.randomUUID();
        }

        log.info("atomic_send_initiate_request sender={} recipient={} amount={} idempotency_key={} request_id={}",
                truncatePubkey(senderPubkey),
                truncatePubkey(request.recipientPubkey()),
                request.amount(),
                idempotencyKey,
                requestId);

        try {
            AtomicSendResponse response = atomicSendPort.initiate(request, senderPubkey, idempotencyKey);
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(response);
        } catch (Exception e) {
            // Exceptions are matched by simple class name only. A same-named class from any
            // package matches, and a subclass with a different name does not, so renaming an
            // exception type changes the HTTP status silently.
            String className = e.getClass().getSimpleName();
            if (className.equals("InvalidSendRequestException")) {
                log.warn("atomic_send_initiate_failed reason={}", e.getMessage());
                return ResponseEntity.badRequest()
                        .body(ErrorResponse.of(ErrorCode.SEND_INVALID_REQUEST, e.getMessage()));
            }
            if (className.equals("IdempotencyMismatchException")) {
                log.warn("atomic_send_idempotency_mismatch idempotency_key={}", idempotencyKey);
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(ErrorResponse.of(ErrorCode.SEND_IDEMPOTENCY_MISMATCH, e.getMessage()));
            }
            if (className.equals("ConcurrentSendException")) {
                log.warn("atomic_send_concurrent reason={}", e.getMessage());
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(ErrorResponse.of(ErrorCode.SEND_CONCURRENT, e.getMessage()));
            }
            // Exceptions not matched above are rethrown unwrapped, unlike handleSendException,
            // which wraps them in a RuntimeException.
            throw e;
        }
    }

    /**
     * Gets the status of a send operation.
     *
     * @param sendId the send operation ID
     * @return the send status response
     */
    @GetMapping("/{sendId}")
    public ResponseEntity<?> getSendStatus(
            @PathVariable String sendId
    ) {
        String senderPubkey = getAuthenticatedPubkey();
        if (senderPubkey == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        log.debug("atomic_send_status_request send_id={} sender={}", sendId, truncatePubkey(senderPubkey));

        // The lookup is scoped to the caller's pubkey, so a send owned by someone else also ends
        // up as 404 here.
        return atomicSendPort.getStatus(sendId, senderPubkey)
                .<ResponseEntity<?>>map(response -> ResponseEntity.ok(response))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(ErrorResponse.of(ErrorCode.SEND_NOT_FOUND, "Send not found: " + sendId)));
    }

    /**
     * Cancels a pending send operation.
     *
     * @param sendId the send operation ID to cancel
     * @param xIdempotencyKey optional idempotency key from {@code X-Idempotency-Key}
     * @param idempotencyKeyStd optional idempotency key from {@code Idempotency-Key}
     * @return the updated send status
     */
    @PostMapping("/{sendId}/cancel")
    public ResponseEntity<?> cancelSend(
            @PathVariable String sendId,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd
    ) {
        String idempotencyKey = xIdempotencyKey != null && !xIdempotencyKey.isBlank()
                ? xIdempotencyKey : idempotencyKeyStd;

        String senderPubkey = getAuthenticatedPubkey();
        if (senderPubkey == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            // The sendId is part of the generated key, so generated cancel keys differ across
            // sends. The random suffix still makes each keyless call distinct.
            idempotencyKey = "cancel_" + sendId + "_" + UUID.randomUUID();
        }

        log.info("atomic_send_cancel send_id={} sender={} idempotency_key={}",
                sendId, truncatePubkey(senderPubkey), idempotencyKey);

        try {
            AtomicSendResponse response = atomicSendPort.cancel(sendId, senderPubkey, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            return handleSendException(sendId, e);
        }
    }

    /**
     * Reclaims the token of a send operation.
     *
     * @param sendId the send operation ID
     * @param xIdempotencyKey optional idempotency key from {@code X-Idempotency-Key}
     * @param idempotencyKeyStd optional idempotency key from {@code Idempotency-Key}
     * @return the updated send status
     */
    @PostMapping("/{sendId}/reclaim")
    public ResponseEntity<?> reclaimSend(
            @PathVariable String sendId,
            @RequestHeader(value = "X-Idempotency-Key", required = false) String xIdempotencyKey,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKeyStd
    ) {
        String idempotencyKey = xIdempotencyKey != null && !xIdempotencyKey.isBlank()
                ? xIdempotencyKey : idempotencyKeyStd;

        String senderPubkey = getAuthenticatedPubkey();
        if (senderPubkey == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            // Same key scheme as cancel, with a reclaim prefix so cancel and reclaim keys for one
            // send never collide.
            idempotencyKey = "reclaim_" + sendId + "_" + UUID.randomUUID();
        }

        log.info("atomic_send_reclaim send_id={} sender={} idempotency_key={}",
                sendId, truncatePubkey(senderPubkey), idempotencyKey);

        try {
            AtomicSendResponse response = atomicSendPort.reclaim(sendId, senderPubkey, idempotencyKey);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            return handleSendException(sendId, e);
        }
    }

    /**
     * Acknowledges receipt of the keepToken from a partial send.
     *
     * @param sendId the send operation ID
     * @return 204 No Content on success
     */
    @PostMapping("/{sendId}/ack-keep-token")
    public ResponseEntity<?> ackKeepToken(
            @PathVariable String sendId
    ) {
        String senderPubkey = getAuthenticatedPubkey();
        if (senderPubkey == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        log.info("atomic_send_ack_keep_token send_id={} sender={}", sendId, truncatePubkey(senderPubkey));

        try {
            atomicSendPort.ackKeepToken(sendId, senderPubkey);
            // The port returns nothing here, so success is a 204 with no body.
            return ResponseEntity.noContent().build();
        } catch (Exception e) {
            return handleSendException(sendId, e);
        }
    }

    /**
     * Gets the send history for the authenticated user.
     *
     * @param limit maximum number of records to return (default 20)
     * @param offset offset for pagination (default 0)
     * @return list of send status responses
     */
    @GetMapping("/history")
    public ResponseEntity<?> getSendHistory(
            @RequestParam(defaultValue = "20") int limit,
            @RequestParam(defaultValue = "0") int offset
    ) {
        String senderPubkey = getAuthenticatedPubkey();
        if (senderPubkey == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }

        // limit and offset are passed to the port as given. No bounds or sign check is applied in
        // this controller.
        List<AtomicSendResponse> history = atomicSendPort.history(senderPubkey, limit, offset);
        return ResponseEntity.ok(history);
    }

    /**
     * Streams the send status via Server-Sent Events (SSE).
     *
     * <p>Validates that the authenticated user owns the send operation, sends the
     * current status as an initial event, and keeps the connection open for future
     * status change events. If the send operation is already terminal (COMPLETED,
     * RECLAIMED, CANCELLED, EXPIRED, FAILED), the emitter is completed immediately
     * after sending the status event.</p>
     *
     * @param sendId the send operation ID
     * @return an SSE emitter for streaming status updates
     */
    @GetMapping(value = "/{sendId}/events", produces = "text/event-stream")
    public SseEmitter streamEvents(
            @PathVariable String sendId
    ) {
        String senderPubkey = getAuthenticatedPubkey();
        if (senderPubkey == null) {
            // The return type is SseEmitter, so failures are signalled by exception rather than by
            // ResponseEntity.
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Authentication required");
        }

        log.info("atomic_send_sse_subscribe send_id={} sender={}", sendId, truncatePubkey(senderPubkey));

        // Verify the send exists and belongs to the authenticated user
        AtomicSendResponse status = atomicSendPort.getStatus(sendId, senderPubkey)
                .orElse(null);

        // An empty result covers both a missing send and a send owned by another pubkey, and both
        // give the same 404.
        if (status == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Send not found: " + sendId);
        }

        // Subscribe before sending the initial event so the emitter is registered
        // when broadcast is called.
        SseEmitter emitter = broadcaster.subscribe(sendId, 300_000L);

        // Track if keepToken was delivered in initial SSE
        if (status.keepToken() != null && !isTerminalStatus(status.status())) {
            // Recording delivery here makes later notifyStatusChange calls strip the token for
            // this sendId, so an SSE subscriber receives it only once.
            keepTokenDelivered.add(sendId);
        }

        // Send the current status as the initial event
        broadcaster.broadcast(sendId, "status", status);

        // If already in terminal state, complete immediately
        if (isTerminalStatus(status.status())) {
            // Completion runs after the status broadcast so a subscriber to a finished send still
            // gets its final state before the stream closes.
            broadcaster.completeEmitters(sendId);
        }

        return emitter;
    }

    /**
     * Notifies SSE subscribers of a status change for the given send operation.
     *
     * <p>If the status is terminal (COMPLETED, RECLAIMED, CANCELLED, EXPIRED, FAILED),
     * the event is broadcast and the emitter is completed. Otherwise, the event is
     * broadcast and the emitter remains open for future updates.</p>
     *
     * @param sendId the send operation ID
     * @param status the current send status response to broadcast
     */
    @Override
    public void notifyStatusChange(String sendId, AtomicSendResponse status) {
        AtomicSendResponse eventStatus = status;

        // Only COMPLETED is exempt from stripping. Other terminal states such as RECLAIMED still
        // have their keepToken removed after first delivery.
        boolean isCompleted = "COMPLETED".equals(status.status());
        boolean isTerminal = isTerminalStatus(status.status());

        // Only the first non-COMPLETED event carrying a keepToken delivers it; later ones are
        // stripped. COMPLETED events always keep the token. For example, PENDING with token, then
        // PENDING with token, then COMPLETED gives token, no token, token.
        if (status.keepToken() != null && !isCompleted) {
            if (keepTokenDelivered.contains(sendId)) {
                // Already delivered once - create response without keepToken
                eventStatus = withoutKeepToken(status);
            } else {
                // First delivery - mark as delivered
                keepTokenDelivered.add(sendId);
            }
        } else if (status.keepToken() != null) {
            // Completed status with keepToken - mark as delivered for cleanup
            keepTokenDelivered.add(sendId);
        }

        if (isTerminal) {
            broadcaster.broadcastAndComplete(sendId, "status", eventStatus);
            // Removing the entry once the send is terminal keeps the set from growing with
            // finished sends, and only this path removes entries.
            keepTokenDelivered.remove(sendId);
        } else {
            broadcaster.broadcast(sendId, "status", eventStatus);
        }
    }

    /**
     * Creates a copy of the response without keepToken field.
     * Used for subsequent SSE broadcasts after first delivery.
     */
    private AtomicSendResponse withoutKeepToken(AtomicSendResponse status) {
        // Every field except keepToken and keepFaceValue is copied by hand. A field added to
        // AtomicSendResponse but not listed here is dropped from stripped events.
        return AtomicSendResponse.builder()
                .sendId(status.sendId())
                .status(status.status())
                .message(status.message())
                .recipientPubkey(status.recipientPubkey())
                .amount(status.amount())
                .keepToken(null) // Excluded
                .keepFaceValue(null) // Also excluded for completeness
                .reclaimedToken(status.reclaimedToken())
                .dmEventId(status.dmEventId())
                .faceValue(status.faceValue())
                .faceUnit(status.faceUnit())
                .faceDecimals(status.faceDecimals())
                .voucherId(status.voucherId())
                .stateVersion(status.stateVersion())
                .errorCode(status.errorCode())
                .stateReason(status.stateReason())
                .retryAfter(status.retryAfter())
                .nextRetryAt(status.nextRetryAt())
                .progress(status.progress())
                .createdAt(status.createdAt())
                .completedAt(status.completedAt())
                .canCancel(status.canCancel())
                .canReclaim(status.canReclaim())
                .sseUrl(status.sseUrl())
                .isFullSend(status.isFullSend())
                .build();
    }

    /**
     * Checks whether the given status string is terminal.
     *
     * @param status the status string to check
     * @return true if the status is a terminal state
     */
    private boolean isTerminalStatus(String status) {
        // A null status is never terminal. Matching is case-sensitive, so "completed" does not
        // count.
        return status != null && (
                status.equals("COMPLETED") ||
                status.equals("RECLAIMED") ||
                status.equals("CANCELLED") ||
                status.equals("EXPIRED") ||
                status.equals("FAILED"));
    }

    /**
     * Gets the authenticated user's public key from the security context.
     */
    private String getAuthenticatedPubkey() {
        // Returns null when no Nostr pubkey is bound to the current request. Every endpoint treats
        // null as unauthenticated.
        return SecurityContext.getCurrentNostrPubkey().orElse(null);
    }

    /**
     * Handles common exceptions from send operations.
     */
    private ResponseEntity<?> handleSendException(String sendId, Exception e) {
        String className = e.getClass().getSimpleName();
        if (className.equals("SendNotFoundException")) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ErrorResponse.of(ErrorCode.SEND_NOT_FOUND, e.getMessage()));
        }
        if (className.equals("UnauthorizedSendException")) {
            log.warn("atomic_send_unauthorized send_id={}", sendId);
            // Another user's send is reported as not found with a generic message, the same as a
            // missing one, so the response does not reveal that the sendId exists.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(ErrorResponse.of(ErrorCode.SEND_NOT_FOUND, "Send not found: " + sendId));
        }
        if (className.equals("InvalidSendStateException")) {
            log.warn("atomic_send_state_conflict send_id={} reason={}", sendId, e.getMessage());
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(ErrorResponse.of(ErrorCode.SEND_INVALID_STATE, e.getMessage()));
        }
        if (className.equals("ReclaimFailedException")) {
            log.warn("atomic_send_reclaim_failed send_id={} reason={}", sendId, e.getMessage());
            // 422 separates a reclaim that was allowed but failed from the 409 returned for a send
            // in the wrong state.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(ErrorResponse.of(ErrorCode.SEND_RECLAIM_FAILED, e.getMessage()));
        }
        // Wrap and re-throw unknown exceptions
        throw new RuntimeException(e);
    }

    /**
     * Truncates a Nostr pubkey for logging (privacy).
     *
     * @param pubkey the full Nostr pubkey (hex)
     * @return the first 8 characters followed by "..." for keys longer than 16 characters,
     *         otherwise the pubkey unchanged
     */
    private String truncatePubkey(String pubkey) {
        // Null and keys of 16 characters or fewer are returned unchanged. A 64-character hex key
        // becomes its first 8 characters plus "...", 11 characters in all.
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }
}
