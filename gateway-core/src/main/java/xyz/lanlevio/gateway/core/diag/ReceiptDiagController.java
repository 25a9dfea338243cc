/*
 * Takes free-form JSON objects describing client emit events on two POST endpoints and writes each
 * one as a single log line, returning 204 with no body. Each handler reads five named keys into
 * fixed slots, then appends every other key as " key=value" after them. All values, named or not,
 * go through trim, so each printed value is at most 256 characters plus an ellipsis. Nothing is
 * stored.
 */
package xyz.lanlevio.gateway.core.diag;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Diagnostic receiver for receipt emits.
 *
 * <p>Takes the body as a free {@link Map} and logs the known fields plus every other
 * field, with each value capped in length. Recipient identity is logged in full.
 */
@RestController
@RequestMapping("/api/v1/config/_diag")
public class ReceiptDiagController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiptDiagController.class);
    private static final int MAX_FIELDS = 32;
    /**
     * Longer values are cut: a 300-character value logs as its first 256 characters followed by
     * "…".
     */
    private static final int MAX_VALUE_LEN = 256;

    @PostMapping("/receipt-emit")
    public ResponseEntity<Void> recordEmit(@RequestBody @Size(max = MAX_FIELDS) Map<@NotEmpty @Size(max = 64) String, Object> body) {
        // A missing key yields null here, and String.valueOf turns that into the text "null" in
        // the log line.
        Object event = body.get("event");
        Object recipientPubkey = body.get("recipientPubkey");
        Object voucherId = body.get("voucherId");
        Object transport = body.get("transport");
        Object error = body.get("error");
        // Log every other optional field too, capped to MAX_VALUE_LEN chars per value.
        StringBuilder rest = new StringBuilder();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String k = e.getKey();
            // Keys already printed in the fixed slots are skipped so they are not logged twice;
            // the remaining keys follow the map's iteration order.
            if ("event".equals(k) || "recipientPubkey".equals(k) || "voucherId".equals(k)
                    || "transport".equals(k) || "error".equals(k)) {
                continue;
            }
            rest.append(' ').append(k).append('=').append(trim(String.valueOf(e.getValue())));
        }
        // The StringBuilder goes in as the last argument, so its text is rendered only when info
        // logging is enabled. It appears right after error=, and each entry brings its own leading
        // space.
        LOGGER.info(
                "[receipt-diag] event={} recipient={} voucherId={} transport={} error={}{}",
                trim(String.valueOf(event)),
                trim(String.valueOf(recipientPubkey)),
                trim(String.valueOf(voucherId)),
                trim(String.valueOf(transport)),
                trim(String.valueOf(error)),
                rest);
        return ResponseEntity.noContent().build();
    }

    /**
     * Diagnostic receiver for incoming-notification emits.
     *
     * <p>Best-effort, no persistence. Mirrors the receipt-emit shape.
     */
    @PostMapping("/incoming-notification-emit")
    public ResponseEntity<Void> recordIncomingNotificationEmit(@RequestBody @Size(max = MAX_FIELDS) Map<@NotEmpty @Size(max = 64) String, Object> body) {
        // Follows the same flow as recordEmit with a different set of fixed keys; the log prints
        // state before reason, which is the reverse of the order they are read.
        Object event = body.get("event");
        Object recipientPubkey = body.get("recipientPubkey");
        Object supportRef = body.get("supportRef");
        Object reason = body.get("reason");
        Object state = body.get("state");
        StringBuilder rest = new StringBuilder();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String k = e.getKey();
            if ("event".equals(k) || "recipientPubkey".equals(k) || "supportRef".equals(k)
                    || "reason".equals(k) || "state".equals(k)) {
                continue;
            }
            rest.append(' ').append(k).append('=').append(trim(String.valueOf(e.getValue())));
        }
        LOGGER.info(
                "[incoming-notif-diag] event={} recipient={} supportRef={} state={} reason={}{}",
                trim(String.valueOf(event)),
                trim(String.valueOf(recipientPubkey)),
                trim(String.valueOf(supportRef)),
                trim(String.valueOf(state)),
                trim(String.valueOf(reason)),
                rest);
        return ResponseEntity.noContent().build();
    }

    /**
     * Every caller passes String.valueOf output, so the result is either unchanged or 256
     * characters plus one ellipsis character.
     */
    private static String trim(String s) {
        if (s == null) {
            return "null";
        }
        if (s.length() <= MAX_VALUE_LEN) {
            return s;
        }
        return s.substring(0, MAX_VALUE_LEN) + "…";
    }
}
