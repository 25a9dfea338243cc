package xyz.lanlevio.gateway.core.receipts;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.core.service.PushNotificationService;
import xyz.lanlevio.gateway.security.auth.NostrAuthentication;
import xyz.lanlevio.gateway.security.auth.SecurityContext;
import xyz.lanlevio.messaging.messages.receipts.PaymentReceiptDelivery;

/**
 * HTTP endpoints for the {@code payment-receipts} subsystem. Active
 * only under {@code @Profile("receipts")}.
 *
 * <p>Authentication is performed upstream; the controller reads the
 * authenticated caller from {@link SecurityContext} and fails with an
 * {@link IllegalStateException} when no NIP-98 authentication is present.
 */
@RestController
@RequestMapping("/api/v1/payment-receipts")
@Profile("receipts")
public class PaymentReceiptController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentReceiptController.class);

    private final PaymentReceiptService service;
    /** Dispatches the settlement push after a successful enqueue. */
    private final PushNotificationService pushNotificationService;

    public PaymentReceiptController(
            PaymentReceiptService service,
            PushNotificationService pushNotificationService) {
        this.service = service;
        this.pushNotificationService = pushNotificationService;
    }

    /**
     * Recipient-authed enqueue endpoint. Returns {@code 202 Accepted} on new
     * enqueue, {@code 409 Conflict} on duplicate,
     * {@code 403 Forbidden} if the authenticated pubkey does not match
     * {@code recipientPubkeyHex}.
     */
    @PostMapping
    public ResponseEntity<PaymentReceiptPostResponse> postReceipt(
            @Valid @RequestBody PaymentReceiptPostRequest req) {
        NostrAuthentication auth = requireAuth();
        // The comparison ignores case, so an upper-case hex recipient still matches. A null
        // recipient makes equalsIgnoreCase return false, which yields 403.
        if (!auth.pubkey().equalsIgnoreCase(req.recipientPubkeyHex())) {
            LOGGER.warn("[receipts] enqueue-forbidden authedPubkey={} reqRecipientPubkey={}",
                    truncate(auth.pubkey()), truncate(req.recipientPubkeyHex()));
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // The service receives the authenticated pubkey in lower case, not the request's spelling.
        // Drain and ack lower-case the same way, so all three endpoints key on one form.
        PaymentReceiptService.EnqueueResult result = service.enqueue(req, auth.pubkey().toLowerCase());
        // Post-enqueue push; failures are logged and never affect the enqueue response.
        if (result == PaymentReceiptService.EnqueueResult.OK) {
            // The push is sent only on OK, so a duplicate enqueue never notifies the sender a
            // second time.
            fireSettlementPush(req);
        }
        // The switch covers every EnqueueResult constant with no default. Adding a constant stops
        // this from compiling until it is handled.
        return switch (result) {
            case OK -> ResponseEntity.status(HttpStatus.ACCEPTED)
                    .body(new PaymentReceiptPostResponse(req.receiptId(), "enqueued"));
            case DUPLICATE -> ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new PaymentReceiptPostResponse(req.receiptId(), "duplicate"));
        };
    }

    /**
     * Fire a settlement push to the sender.
     * Wraps the PushNotificationService.notifyVoucherClaimed call in a try/catch
     * so push-layer failures never surface on the enqueue response.
     */
    private void fireSettlementPush(PaymentReceiptPostRequest req) {
        try {
            // The notification goes to the sender's pubkey, not the authenticated recipient. Only
            // RuntimeException is caught.
            pushNotificationService.notifyVoucherClaimed(
                    req.senderPubkeyHex(),
                    req.recipientName(),
                    req.faceValue(),
                    req.faceUnit(),
                    req.merchantName(),
                    req.merchantNip05());
        } catch (RuntimeException e) {
            LOGGER.warn("[push] settlement notify dispatch failed receiptId={}",
                    truncate(req.receiptId()), e);
        }
    }

    /**
     * Recipient-authed drain endpoint. Returns up to {@code limit} receipts
     * for the authenticated pubkey.
     */
    @PostMapping(value = "/drain")
    public ResponseEntity<DrainResponse> drain(
            @RequestBody(required = false) DrainRequest req) {
        NostrAuthentication auth = requireAuth();
        // The request body is optional. A missing body or limit passes null, and the service
        // chooses the count.
        Integer limit = (req == null) ? null : req.limit();
        PaymentReceiptService.DrainResult result =
                service.drain(auth.pubkey().toLowerCase(), limit);
        return ResponseEntity.ok(new DrainResponse(
                result.receipts(), result.nonce(), result.moreAvailable()));
    }

    /**
     * Recipient-authed ack endpoint. Takes the {@code nonce} from the paired
     * drain + the {@code consumeTokens} the clerk received from that drain.
     */
    @PostMapping(value = "/ack")
    public ResponseEntity<AckResponse> ack(@Valid @RequestBody AckRequest req) {
        NostrAuthentication auth = requireAuth();
        // The nonce must come from this caller's earlier drain. The result separates acknowledged
        // tokens from ignored ones.
        PaymentReceiptService.AckResult result = service.ack(
                auth.pubkey().toLowerCase(), req.nonce(), req.consumeTokens());
        return ResponseEntity.ok(new AckResponse(
                result.acknowledged(), result.ignored()));
    }

    private static NostrAuthentication requireAuth() {
        // When no NostrAuthentication is
        // present, the request fails with IllegalStateException rather than a 401.
        return SecurityContext.getNostrAuthentication()
                .orElseThrow(() -> new IllegalStateException(
                        "Nip98 auth missing on /api/v1/payment-receipts — "
                                + "is the path in gateway.security.paths.nip98-protected?"));
    }

    private static String truncate(String s) {
        if (s == null) return "null";
        // Log values keep their first 8 characters plus an ellipsis, so "abcdef0123" logs as
        // "abcdef01…".
        return s.length() > 8 ? s.substring(0, 8) + "…" : s;
    }

    // ---- Request/response DTOs ----------------------------------------

    public record PaymentReceiptPostResponse(String receiptId, String status) {}

    /**
     * When validated, limit must be between 1 and 200. Null is allowed and means the service
     * default.
     */
    public record DrainRequest(@Min(1) @Max(200) Integer limit) {}

    public record DrainResponse(
            List<PaymentReceiptDelivery> receipts,
            String nonce,
            boolean moreAvailable) {}

    /**
     * An ack needs a non-empty nonce and between 1 and 200 consume tokens.
     */
    public record AckRequest(
            @NotNull @Size(min = 1) String nonce,
            @NotNull @NotEmpty @Size(min = 1, max = 200) List<String> consumeTokens) {}

    public record AckResponse(int acknowledged, int ignored) {}
}
