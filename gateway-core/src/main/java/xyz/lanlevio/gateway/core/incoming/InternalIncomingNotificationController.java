package xyz.lanlevio.gateway.core.incoming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Thin internal HTTP endpoint through which another service publishes an incoming-payment
 * notification onto the gateway's {@code incoming-notifications} queue. The gateway builds and
 * publishes the envelope with {@link IncomingNotificationService}, so there is one envelope shape
 * and one notification_id derivation.
 *
 * <p>The endpoint performs no authentication of its own.
 */
@RestController
@RequestMapping("/internal/v1/incoming-notifications")
@Profile("receipts")
public class InternalIncomingNotificationController {

    private static final Logger LOGGER = LoggerFactory.getLogger(InternalIncomingNotificationController.class);

    /** A Nostr x-only pubkey is exactly 64 lowercase hex chars. */
    private static final Pattern PUBKEY_HEX =
            Pattern.compile("^[0-9a-f]{64}$");

    private final IncomingNotificationService service;

    public InternalIncomingNotificationController(IncomingNotificationService service) {
        this.service = service;
    }

    /**
     * Build and publish one pending incoming-payment notification.
     *
     * <p>A malformed body returns 400. Once the body is valid the response is always 202: a
     * publish exception is logged and still accepted, since the notification is best-effort.
     */
    @PostMapping("/publish")
    public ResponseEntity<Void> publish(@RequestBody(required = false) PublishRequest req) {
        if (req == null
                || !isPubkey(req.recipientPubkey())
                // The sender is optional; when present it is validated like the recipient.
                || (req.senderPubkey() != null && !isPubkey(req.senderPubkey()))
                || isBlank(req.deliveryEventId())) {
            LOGGER.debug("internal_incoming_notif_publish_bad_request");
            return ResponseEntity.badRequest().build();
        }
        try {
            // minorUnits defaults to 0 and decimals to 2 when absent; paymentRequestId is always null here.
            IncomingNotificationEnvelope envelope = service.buildPendingEnvelope(
                    req.recipientPubkey(),
                    req.senderPubkey(),
                    req.deliveryEventId(),
                    req.currencyUnit(),
                    req.currencyDecimals() == null ? 2 : req.currencyDecimals(),
                    req.minorUnits() == null ? 0L : req.minorUnits(),
                    req.bundleId(),
                    /* paymentRequestId */ null,
                    req.bundleTotal(),
                    req.bundlePartCount());
            service.publish(envelope);
            LOGGER.info("internal_incoming_notif_published recipient={} unit={} minor_units={}",
                    abbreviate(req.recipientPubkey()), req.currencyUnit(), req.minorUnits());
            return ResponseEntity.accepted().build();
        } catch (RuntimeException e) {
            // Best-effort: log and accept rather than failing the caller.
            LOGGER.warn("internal_incoming_notif_publish_failed recipient={} reason={} outcome=delivery_unaffected",
                    abbreviate(req.recipientPubkey()), e.getMessage());
            return ResponseEntity.accepted().build();
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static boolean isPubkey(String s) {
        return s != null && PUBKEY_HEX.matcher(s).matches();
    }

    /** Structured-log reference term: first 8 chars of an already-opaque hex parameter. */
    private static String abbreviate(String pubkey) {
        return pubkey != null && pubkey.length() > 8 ? pubkey.substring(0, 8) : pubkey;
    }

    /**
     * Wire body of {@code POST /publish}. {@code senderPubkey} is nullable; {@code recipientPubkey}
     * and {@code deliveryEventId} are required.
     *
     * <p>{@code minorUnits}/{@code currencyDecimals} are nullable and default server-side (0 / 2).
     * The 7-arg constructor omits the client-declared bundle shape.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record PublishRequest(String recipientPubkey, String senderPubkey, String deliveryEventId,
                                 String currencyUnit, Integer currencyDecimals, Long minorUnits,
                                 String bundleId, Long bundleTotal, Integer bundlePartCount) {
        /** 7-arg constructor: no client-declared bundle shape. */
        public PublishRequest(String recipientPubkey, String senderPubkey, String deliveryEventId,
                              String currencyUnit, Integer currencyDecimals, Long minorUnits, String bundleId) {
            this(recipientPubkey, senderPubkey, deliveryEventId, currencyUnit, currencyDecimals,
                    minorUnits, bundleId, null, null);
        }
    }
}
