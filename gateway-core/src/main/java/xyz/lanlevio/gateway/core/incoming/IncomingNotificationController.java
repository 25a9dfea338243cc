/*
 * Exposes two POST endpoints for the caller's own incoming notifications. Drain fetches a batch
 * and reports whether more remain, and ack removes the given notification IDs and returns how many
 * were removed. Both resolve the caller through requireAuth and pass the lowercased pubkey to
 * IncomingNotificationService, which does the actual work.
 */
package xyz.lanlevio.gateway.core.incoming;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.security.auth.NostrAuthentication;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * HTTP facade for draining and acknowledging incoming notifications of the
 * authenticated Nostr pubkey.
 *
 * <p>Profile-gated: requires the {@code receipts} profile.
 */
@RestController
@RequestMapping("/api/v1/incoming-notifications")
@Profile("receipts")
public class IncomingNotificationController {

    private static final Logger LOGGER = LoggerFactory.getLogger(IncomingNotificationController.class);

    private final IncomingNotificationService service;

    public IncomingNotificationController(IncomingNotificationService service) {
        this.service = service;
    }

    @PostMapping("/drain")
    public ResponseEntity<DrainResponse> drain(@RequestBody(required = false) DrainRequest req) {
        NostrAuthentication auth = requireAuth();
        // A missing body is allowed; the limit is then null, and any default is left to the
        // service.
        Integer limit = req == null ? null : req.limit();
        // Lowercasing means hex pubkeys that differ only in letter case reach the same recipient's
        // notifications.
        IncomingNotificationService.DrainResult result = service.drain(auth.pubkey().toLowerCase(), limit);
        return ResponseEntity.ok(new DrainResponse(result.envelopes(), result.moreAvailable()));
    }

    private NostrAuthentication requireAuth() {
        return SecurityContext.requireNostrAuthentication();
    }

    @PostMapping("/ack")
    public ResponseEntity<AckResponse> ack(@RequestBody(required = false) AckRequest req) {
        NostrAuthentication auth = requireAuth();
        // A missing body or missing list becomes an empty list, so the service never receives null
        // IDs.
        List<String> ids = req == null || req.notificationIds() == null ? List.of() : req.notificationIds();
        int removed = service.ack(auth.pubkey().toLowerCase(), ids);
        return ResponseEntity.ok(new AckResponse(removed));
    }

    public record DrainRequest(Integer limit) {}

    public record AckRequest(List<String> notificationIds) {}

    public record DrainResponse(List<IncomingNotificationEnvelope> envelopes, boolean moreAvailable) {}

    /**
     * Serialized as an object with one field, acknowledged, holding the count the service reports
     * as removed.
     */
    public record AckResponse(int acknowledged) {}
}
