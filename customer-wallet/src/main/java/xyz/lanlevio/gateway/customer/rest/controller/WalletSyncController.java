/*
 * Exposes wallet sync HTTP endpoints and hands each one to one of two ports. The two snapshot
 * endpoints (publish and latest lookup) first resolve the caller's write relays through
 * RelayResolutionService, using the Nostr pubkey from SecurityContext. They then pass the result
 * through nullIfEmpty, so an empty relay list reaches WalletSyncPort as null. Listing, restore,
 * status, auto-sync and trigger forward their inputs straight to WalletSyncPort, and emergency
 * sync goes to EmergencySyncPort. Each handler answers 200 with the port's result, except the
 * latest-snapshot lookup, which answers 404 when the port returns an empty Optional.
 */
package xyz.lanlevio.gateway.customer.rest.controller;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.sync.EmergencySyncRequest;
import xyz.lanlevio.gateway.api.dto.sync.EmergencySyncResponse;
import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.WalletSyncStatusResponse;
import xyz.lanlevio.gateway.api.port.EmergencySyncPort;
import xyz.lanlevio.gateway.api.port.WalletSyncPort;
import xyz.lanlevio.gateway.customer.relay.RelayResolutionService;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST endpoints for wallet sync operations.
 *
 * Provides endpoints for:
 * - Publishing wallet snapshots
 * - Querying available backups
 * - Restoring from snapshots
 * - Emergency sync
 * - Auto-sync configuration
 */
@Slf4j
@RestController
@RequestMapping("/api/v1/wallet/sync")
public class WalletSyncController {

    private final WalletSyncPort walletSyncPort;
    private final EmergencySyncPort emergencySyncPort;
    /**
     * Used only by the two snapshot endpoints, to turn the caller's pubkey and any requested URLs
     * into the relay list sent to the port.
     */
    private final RelayResolutionService relayResolutionService;

    public WalletSyncController(WalletSyncPort walletSyncPort,
                                EmergencySyncPort emergencySyncPort,
                                RelayResolutionService relayResolutionService) {
        this.walletSyncPort = walletSyncPort;
        this.emergencySyncPort = emergencySyncPort;
        this.relayResolutionService = relayResolutionService;
    }

    /**
     * Publish a wallet snapshot to Nostr relays.
     */
    @PostMapping("/snapshot")
    public ResponseEntity<WalletSnapshotResponse> publishSnapshot(
            @RequestBody(required = false) WalletSnapshotRequest request) {

        // The body is optional, so the identifier is read only when a request was sent; otherwise
        // null is logged.
        log.info("wallet_sync_controller publish_snapshot identifier={}",
                request != null ? request.identifier() : null);

        // A missing body becomes an empty built request, so the identifier() and relayUrls() calls
        // below never run on null.
        WalletSnapshotRequest actualRequest = request != null ? request :
                WalletSnapshotRequest.builder().build();

        // Resolve the caller's write relays, honouring any requested relay URLs
        String callerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        // The pubkey is null when the security context holds none, and the requested URLs are null
        // when the body gave none; both are passed on unchanged.
        List<String> resolvedRelays = relayResolutionService
                .resolveOwnWriteRelays(callerPubkey, actualRequest.relayUrls());

        // Create resolved request
        WalletSnapshotRequest resolvedRequest = WalletSnapshotRequest.builder()
                .identifier(actualRequest.identifier())
                .relayUrls(nullIfEmpty(resolvedRelays))
                .build();

        // The port receives only the identifier and the resolved relays; any other request fields
        // are left at the builder's defaults.
        WalletSnapshotResponse response = walletSyncPort.publishSnapshot(resolvedRequest);

        return ResponseEntity.ok(response);
    }

    /**
     * Get the latest wallet snapshot.
     */
    @GetMapping("/snapshot")
    public ResponseEntity<WalletSnapshotResponse> getLatestSnapshot(
            @RequestParam(required = false) String identifier,
            @RequestParam(name = "relay_urls", required = false) List<String> relayUrls) {

        log.debug("wallet_sync_controller get_latest_snapshot identifier={}", identifier);

        // Resolve the caller's write relays, honouring any requested relay URLs
        String callerPubkey = SecurityContext.getCurrentNostrPubkey().orElse(null);
        // Repeated query values such as relay_urls=a&relay_urls=b bind to a two-element list; when
        // the parameter is absent the list is null.
        List<String> resolvedRelays = relayResolutionService
                .resolveOwnWriteRelays(callerPubkey, relayUrls);

        // A present Optional gives 200 with the snapshot, an empty one gives 404 with no body.
        return walletSyncPort.getLatestSnapshot(identifier, nullIfEmpty(resolvedRelays))
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * List available wallet snapshots.
     */
    @GetMapping("/snapshots")
    public ResponseEntity<List<WalletSnapshotResponse>> listSnapshots(
            @RequestParam(name = "author_pubkey", required = false) String authorPubkey,
            @RequestParam(required = false) String identifier,
            @RequestParam(defaultValue = "10") int limit) {

        // The limit falls back to 10 when omitted and is passed on without range checks; author
        // and identifier may be null, and no relay resolution happens here.
        log.debug("wallet_sync_controller list_snapshots author={} identifier={} limit={}",
                authorPubkey, identifier, limit);

        List<WalletSnapshotResponse> snapshots = walletSyncPort.listSnapshots(
                authorPubkey, identifier, limit);

        return ResponseEntity.ok(snapshots);
    }

    /**
     * Restore wallet from a specific snapshot.
     */
    @PostMapping("/restore")
    public ResponseEntity<RestoreSnapshotResponse> restoreFromSnapshot(
            @RequestBody RestoreSnapshotRequest request) {

        // The body is required, so Spring rejects a missing one before this runs and request is
        // never null here.
        log.info("wallet_sync_controller restore_from_snapshot event_id={} identifier={}",
                request.eventId(), request.identifier());

        // The request goes to the port unchanged, without relay resolution.
        RestoreSnapshotResponse response = walletSyncPort.restoreFromSnapshot(request);

        return ResponseEntity.ok(response);
    }

    /**
     * Get current wallet sync status.
     */
    @GetMapping("/status")
    public ResponseEntity<WalletSyncStatusResponse> getSyncStatus() {
        log.debug("wallet_sync_controller get_sync_status");

        WalletSyncStatusResponse response = walletSyncPort.getSyncStatus();

        return ResponseEntity.ok(response);
    }

    /**
     * Enable or disable auto-sync.
     */
    @PostMapping("/auto-sync")
    public ResponseEntity<WalletSyncStatusResponse> setAutoSync(
            @RequestParam boolean enabled) {

        // The enabled parameter is required, so a call without it is rejected by Spring with 400
        // before reaching the port.
        log.info("wallet_sync_controller set_auto_sync enabled={}", enabled);

        WalletSyncStatusResponse response = walletSyncPort.setAutoSync(enabled);

        return ResponseEntity.ok(response);
    }

    /**
     * Trigger a manual sync.
     */
    @PostMapping("/trigger")
    public ResponseEntity<WalletSyncStatusResponse> triggerSync() {
        log.info("wallet_sync_controller trigger_sync");

        WalletSyncStatusResponse response = walletSyncPort.triggerSync();

        return ResponseEntity.ok(response);
    }

    /**
     * Process emergency sync request.
     */
    @PostMapping("/emergency")
    public ResponseEntity<EmergencySyncResponse> emergencySync(
            @RequestBody EmergencySyncRequest request) {

        // A pubkey longer than 8 characters is logged as its first 8 plus "..."; for example a
        // 64-character key shows 8 characters. A null key or one of 8 characters or fewer is
        // logged as is.
        log.info("wallet_sync_controller emergency_sync pubkey={} seq={}",
                request.pubkey() != null && request.pubkey().length() > 8
                        ? request.pubkey().substring(0, 8) + "..."
                        : request.pubkey(),
                request.sequence());

        // Emergency sync goes through its own port, not WalletSyncPort.
        EmergencySyncResponse response = emergencySyncPort.processEmergencySync(request);

        return ResponseEntity.ok(response);
    }

    /**
     * Convert empty list to null for easier downstream handling.
     */
    private List<String> nullIfEmpty(List<String> relayUrls) {
        // Both null and empty lists map to null, and a non-empty list is returned as the same
        // instance.
        return relayUrls == null || relayUrls.isEmpty() ? null : relayUrls;
    }
}
