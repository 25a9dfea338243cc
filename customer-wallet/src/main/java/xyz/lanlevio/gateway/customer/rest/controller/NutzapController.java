package xyz.lanlevio.gateway.customer.rest.controller;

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
import xyz.lanlevio.gateway.customer.relay.RelayResolutionService;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST controller for nutzap operations.
 *
 * <p>Provides HTTP endpoints for:
 * <ul>
 *   <li>Nutzap info discovery and publication</li>
 *   <li>Nutzap creation and sending</li>
 *   <li>Received nutzap querying</li>
 *   <li>Redemption</li>
 * </ul>
 *
 *  Delegates to the {@link NutzapPort} interface.
 */
@RestController
@RequestMapping("/api/v1/wallet/nutzaps")
public class NutzapController {

    private static final Logger LOGGER = LoggerFactory.getLogger(NutzapController.class);

    private final NutzapPort nutzapPort;
    private final RelayResolutionService relayResolutionService;

    public NutzapController(NutzapPort nutzapPort, RelayResolutionService relayResolutionService) {
        this.nutzapPort = nutzapPort;
        this.relayResolutionService = relayResolutionService;
    }

    // ========================================
    // Nutzap Info Management
    // ========================================

    /**
     * Get own nutzap info.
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
     * Get nutzap info for a peer.
     *
     * @param pubkey the peer's Nostr pubkey
     * @param relayUrls optional relay URLs
     * @return nutzap info or 404 if not found
     */
    @GetMapping("/info/{pubkey}")
    public ResponseEntity<NutzapInfoResponse> getNutzapInfoForPubkey(
            @PathVariable String pubkey,
            @RequestParam(name = "relay_urls", required = false) List<String> relayUrls) {
        LOGGER.debug("nutzap_controller get_nutzap_info pubkey={}", truncatePubkey(pubkey));

        return nutzapPort.getNutzapInfo(pubkey, nullIfEmpty(relayResolutionService.resolvePeerWriteRelays(pubkey, relayUrls)))
            .map(ResponseEntity::ok)
            .orElse(ResponseEntity.notFound().build());
    }

    /**
     * Publish own nutzap info.
     *
     * @param request the info request with mints, relays, and p2pk_pubkey
     * @return the published info
     */
    @PostMapping("/info")
    public ResponseEntity<NutzapInfoResponse> publishNutzapInfo(@RequestBody NutzapInfoRequest request) {
        LOGGER.info("nutzap_controller publish_nutzap_info mints={} relays={}",
            request.mints() != null ? request.mints().size() : 0,
            request.relays() != null ? request.relays().size() : 0);

        String callerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        NutzapInfoRequest resolvedRequest = NutzapInfoRequest.builder()
            .mints(request.mints())
            .relays(request.relays())
            .p2pkPubkey(request.p2pkPubkey())
            .relayUrls(nullIfEmpty(relayResolutionService.resolveOwnWriteRelays(callerPubkey, request.relayUrls())))
            .build();

        NutzapInfoResponse response = nutzapPort.publishNutzapInfo(resolvedRequest);
        return ResponseEntity.ok(response);
    }

    // ========================================
    // Nutzap Sending
    // ========================================

    /**
     * Send a nutzap to a peer.
     *
     * @param request the send request with recipient and amount
     * @return the created nutzap response
     */
    @PostMapping("/send")
    public ResponseEntity<NutzapResponse> sendNutzap(@RequestBody SendNutzapRequest request) {
        LOGGER.info("nutzap_controller send_nutzap recipient={} amount={} unit={}",
            truncatePubkey(request.recipientPubkey()), request.amount(), request.unit());

        SendNutzapRequest resolvedRequest = SendNutzapRequest.builder()
            .recipientPubkey(request.recipientPubkey())
            .amount(request.amount())
            .unit(request.unit())
            .comment(request.comment())
            .targetEventId(request.targetEventId())
            .relayUrls(nullIfEmpty(relayResolutionService.resolvePeerWriteRelays(request.recipientPubkey(), request.relayUrls())))
            .build();

        NutzapResponse response = nutzapPort.sendNutzap(resolvedRequest);
        return ResponseEntity.ok(response);
    }

    // ========================================
    // Received Nutzaps
    // ========================================

    /**
     * List received nutzaps with optional filters.
     *
     * @param status filter by status
     * @param minAmount minimum amount filter
     * @param maxAmount maximum amount filter
     * @param limit pagination limit
     * @param offset pagination offset
     * @return list of nutzap responses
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

        NutzapListResponse response = nutzapPort.listReceivedNutzaps(status, minAmount, maxAmount, limit, offset);
        return ResponseEntity.ok(response);
    }

    /**
     * Get a specific nutzap by ID.
     *
     * @param nutzapId the nutzap identifier
     * @return the nutzap or 404 if not found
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
     * @param eventId the Nostr event ID
     * @return the nutzap or 404 if not found
     */
    @GetMapping("/event/{eventId}")
    public ResponseEntity<NutzapResponse> getNutzapByEventId(@PathVariable String eventId) {
        LOGGER.debug("nutzap_controller get_nutzap_by_event event_id={}", eventId);

        return nutzapPort.getNutzapByEventId(eventId)
            .map(ResponseEntity::ok)
            .orElse(ResponseEntity.notFound().build());
    }

    // ========================================
    // Redemption
    // ========================================

    /**
     * Redeem a nutzap.
     *
     * @param nutzapId the nutzap to redeem
     * @return the redeemed nutzap response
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
     * @return list of redeemed nutzaps
     */
    @PostMapping("/redeem-all")
    public ResponseEntity<List<NutzapResponse>> redeemAllPending() {
        LOGGER.info("nutzap_controller redeem_all_pending");

        List<NutzapResponse> redeemed = nutzapPort.redeemAllPending();
        return ResponseEntity.ok(redeemed);
    }

    // ========================================
    // Configuration
    // ========================================

    /**
     * Get auto-redeem configuration.
     *
     * @return current auto-redeem status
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
     * @param enabled whether auto-redeem should be enabled
     * @return the new configuration
     */
    @PostMapping("/config/auto-redeem")
    public ResponseEntity<Map<String, Boolean>> setAutoRedeem(@RequestParam boolean enabled) {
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

    private List<String> nullIfEmpty(List<String> relayUrls) {
        return relayUrls == null || relayUrls.isEmpty() ? null : relayUrls;
    }
}
