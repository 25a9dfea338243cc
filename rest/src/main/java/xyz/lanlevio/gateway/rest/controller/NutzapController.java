package xyz.lanlevio.gateway.rest.controller;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.sync.NutzapInfoRequest;
import xyz.lanlevio.gateway.api.dto.sync.NutzapInfoResponse;
import xyz.lanlevio.gateway.api.dto.sync.NutzapListResponse;
import xyz.lanlevio.gateway.api.dto.sync.NutzapResponse;
import xyz.lanlevio.gateway.api.dto.sync.SendNutzapRequest;
import xyz.lanlevio.gateway.api.port.NutzapPort;

/**
 * REST controller for NIP-61 Nutzaps (Cashu ecash over Nostr).
 *
 * <p>Nutzaps are ecash payments sent via Nostr. They are locked to a P2PK
 * (Pay-to-Public-Key) address so only the intended recipient can redeem them.</p>
 */
@RestController
@RequestMapping("/api/v1/wallet/nutzaps")
public class NutzapController {

    private static final Logger LOGGER = LoggerFactory.getLogger(NutzapController.class);

    private final NutzapPort nutzapPort;

    public NutzapController(NutzapPort nutzapPort) {
        this.nutzapPort = nutzapPort;
    }

    /**
     * Get the current user's nutzap info (mints and relays).
     *
     * @return nutzap info or 404 if not published
     */
    @GetMapping("/info")
    public ResponseEntity<NutzapInfoResponse> getNutzapInfo() {
        LOGGER.debug("nutzap_controller get_nutzap_info");
        return nutzapPort.getNutzapInfo()
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Get nutzap info for another user.
     *
     * @param pubkey the user's public key (hex)
     * @param relayUrls optional relays to query
     * @return nutzap info or 404 if not found
     */
    @GetMapping("/info/{pubkey}")
    public ResponseEntity<NutzapInfoResponse> getNutzapInfoForPubkey(
            @PathVariable String pubkey,
            @RequestParam(name = "relay_urls", required = false) List<String> relayUrls) {
        LOGGER.debug("nutzap_controller get_nutzap_info pubkey={}", truncatePubkey(pubkey));
        return nutzapPort.getNutzapInfo(pubkey, relayUrls)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Publish the user's nutzap info.
     *
     * @param request the info to publish
     * @return published info with event ID
     */
    @PostMapping("/info")
    public ResponseEntity<NutzapInfoResponse> publishNutzapInfo(
            @RequestBody NutzapInfoRequest request) {
        LOGGER.info("nutzap_controller publish_nutzap_info mints={} relays={}",
                request.mints() != null ? request.mints().size() : 0,
                request.relays() != null ? request.relays().size() : 0);
        NutzapInfoResponse response = nutzapPort.publishNutzapInfo(request);
        return ResponseEntity.ok(response);
    }

    /**
     * Send a nutzap to a recipient.
     *
     * <p>Creates an ecash token locked to the recipient's P2PK address
     * and publishes it as a Nostr event.</p>
     *
     * @param request the nutzap details
     * @return the sent nutzap
     */
    @PostMapping("/send")
    public ResponseEntity<NutzapResponse> sendNutzap(
            @RequestBody SendNutzapRequest request) {
        LOGGER.info("nutzap_controller send_nutzap recipient={} amount={} unit={}",
                truncatePubkey(request.recipientPubkey()), request.amount(), request.unit());
        NutzapResponse response = nutzapPort.sendNutzap(request);
        return ResponseEntity.ok(response);
    }

    /**
     * List received nutzaps.
     *
     * @param status optional status filter
     * @param minAmount minimum amount filter
     * @param maxAmount maximum amount filter
     * @param limit maximum results
     * @param offset pagination offset
     * @return list of received nutzaps
     */
    @GetMapping
    public ResponseEntity<NutzapListResponse> listReceivedNutzaps(
            @RequestParam(required = false) String status,
            @RequestParam(name = "min_amount", required = false) Long minAmount,
            @RequestParam(name = "max_amount", required = false) Long maxAmount,
            @RequestParam(defaultValue = "20") int limit,
            @RequestParam(defaultValue = "0") int offset) {
        LOGGER.debug("nutzap_controller list_received status={} limit={} offset={}",
                status, limit, offset);
        NutzapListResponse response = nutzapPort.listReceivedNutzaps(
                status, minAmount, maxAmount, limit, offset);
        return ResponseEntity.ok(response);
    }

    /**
     * Get a nutzap by ID.
     *
     * @param nutzapId the bounded context nutzap ID
     * @return nutzap details or 404
     */
    @GetMapping("/{nutzapId}")
    public ResponseEntity<NutzapResponse> getNutzap(@PathVariable String nutzapId) {
        LOGGER.debug("nutzap_controller get_nutzap nutzap_id={}", nutzapId);
        return nutzapPort.getNutzap(nutzapId)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Get a nutzap by Nostr event ID.
     *
     * @param eventId the nutzap event ID
     * @return nutzap details or 404
     */
    @GetMapping("/event/{eventId}")
    public ResponseEntity<NutzapResponse> getNutzapByEventId(@PathVariable String eventId) {
        LOGGER.debug("nutzap_controller get_nutzap_by_event event_id={}", eventId);
        return nutzapPort.getNutzapByEventId(eventId)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Redeem a pending nutzap.
     *
     * <p>Claims the ecash token and adds it to the wallet.</p>
     *
     * @param nutzapId the bounded context nutzap ID
     * @return the redeemed nutzap
     */
    @PostMapping("/{nutzapId}/redeem")
    public ResponseEntity<NutzapResponse> redeemNutzap(@PathVariable String nutzapId) {
        LOGGER.info("nutzap_controller redeem_nutzap nutzap_id={}", nutzapId);
        NutzapResponse response = nutzapPort.redeemNutzap(nutzapId);
        return ResponseEntity.ok(response);
    }

    /**
     * Redeem all pending nutzaps.
     *
     * <p>Batch operation to claim all pending received nutzaps.</p>
     *
     * @return list of redeemed nutzaps
     */
    @PostMapping("/redeem-all")
    public ResponseEntity<List<NutzapResponse>> redeemAllPending() {
        LOGGER.info("nutzap_controller redeem_all_pending");
        List<NutzapResponse> redeemed = nutzapPort.redeemAllPending();
        return ResponseEntity.ok(redeemed);
    }

    /**
     * Get auto-redeem configuration.
     *
     * @return whether auto-redeem is enabled
     */
    @GetMapping("/config/auto-redeem")
    public ResponseEntity<Map<String, Boolean>> getAutoRedeemConfig() {
        LOGGER.debug("nutzap_controller get_auto_redeem_config");
        boolean enabled = nutzapPort.isAutoRedeemEnabled();
        return ResponseEntity.ok(Map.of("auto_redeem", enabled));
    }

    /**
     * Set auto-redeem configuration.
     *
     * <p>When enabled, incoming nutzaps are automatically redeemed.</p>
     *
     * @param enabled the new auto-redeem setting
     * @return updated configuration
     */
    @PostMapping("/config/auto-redeem")
    public ResponseEntity<Map<String, Boolean>> setAutoRedeem(
            @RequestParam boolean enabled) {
        LOGGER.info("nutzap_controller set_auto_redeem enabled={}", enabled);
        nutzapPort.setAutoRedeem(enabled);
        return ResponseEntity.ok(Map.of("auto_redeem", enabled));
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }
}
