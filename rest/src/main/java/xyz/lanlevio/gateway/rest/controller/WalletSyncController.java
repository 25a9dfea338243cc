package xyz.lanlevio.gateway.rest.controller;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.WalletSyncStatusResponse;
import xyz.lanlevio.gateway.api.port.WalletSyncPort;

/**
 * REST Controller for wallet sync operations.
 * <p>
 * Provides endpoints for:
 * <ul>
 *   <li>Publishing wallet snapshots to relays</li>
 *   <li>Retrieving wallet snapshots from relays</li>
 *   <li>Restoring wallet state from snapshots</li>
 *   <li>Managing auto-sync settings</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/wallet/sync")
public class WalletSyncController {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletSyncController.class);

    private final WalletSyncPort walletSyncPort;

    public WalletSyncController(WalletSyncPort walletSyncPort) {
        this.walletSyncPort = walletSyncPort;
    }

    /**
     * Publish wallet snapshot to relays.
     * <p>
     * POST /api/v1/wallet/sync/snapshot
     *
     * @param request The snapshot request
     * @return The published snapshot details
     */
    @PostMapping("/snapshot")
    public ResponseEntity<WalletSnapshotResponse> publishSnapshot(
            @RequestBody(required = false) WalletSnapshotRequest request) {

        // The identifier is logged from the raw body before any defaulting, so a request with no
        // body logs identifier=null.
        LOGGER.info("wallet_sync_controller publish_snapshot identifier={}",
                request != null ? request.identifier() : null);

        // The body is optional. A missing body becomes a request built with the builder's
        // defaults, so the port is never handed null.
        WalletSnapshotRequest actualRequest = request != null ? request :
                WalletSnapshotRequest.builder().build();

        WalletSnapshotResponse response = walletSyncPort.publishSnapshot(actualRequest);
        return ResponseEntity.ok(response);
    }

    /**
     * Get latest snapshot from relays.
     * <p>
     * GET /api/v1/wallet/sync/snapshot
     *
     * @param identifier Optional replaceable event identifier
     * @param relayUrls  Optional specific relays to query
     * @return The latest snapshot or 404 if not found
     */
    @GetMapping("/snapshot")
    public ResponseEntity<WalletSnapshotResponse> getLatestSnapshot(
            @RequestParam(required = false) String identifier,
            @RequestParam(name = "relay_urls", required = false) List<String> relayUrls) {

        // relay_urls may be repeated or given comma-separated (relay_urls=a,b yields two entries).
        // When it is absent, relayUrls is null and goes to the port as is.
        LOGGER.debug("wallet_sync_controller get_latest_snapshot identifier={}", identifier);

        // An empty result becomes 404 with no body, rather than 200 with a null body.
        return walletSyncPort.getLatestSnapshot(identifier, relayUrls)
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    /**
     * List available snapshots from an author.
     * <p>
     * GET /api/v1/wallet/sync/snapshots
     *
     * @param authorPubkey Optional author pubkey
     * @param identifier   Optional replaceable event identifier
     * @param limit        Maximum number of snapshots to return
     * @return List of available snapshots
     */
    @GetMapping("/snapshots")
    public ResponseEntity<List<WalletSnapshotResponse>> listSnapshots(
            @RequestParam(name = "author_pubkey", required = false) String authorPubkey,
            @RequestParam(required = false) String identifier,
            @RequestParam(defaultValue = "10") int limit) {

        // limit is 10 when the parameter is absent. A non-numeric value is rejected with 400
        // before this method runs, but zero or negative values reach the port unchanged.
        LOGGER.debug("wallet_sync_controller list_snapshots author={} identifier={} limit={}",
                authorPubkey, identifier, limit);

        List<WalletSnapshotResponse> snapshots = walletSyncPort.listSnapshots(
                authorPubkey, identifier, limit);
        return ResponseEntity.ok(snapshots);
    }

    /**
     * Restore wallet state from a snapshot.
     * <p>
     * POST /api/v1/wallet/sync/restore
     *
     * @param request The restore request with event ID
     * @return The restore result
     */
    @PostMapping("/restore")
    public ResponseEntity<RestoreSnapshotResponse> restoreFromSnapshot(
            @RequestBody RestoreSnapshotRequest request) {

        // The body is required here, so Spring answers 400 when it is missing. There is no @Valid,
        // so eventId and identifier may still be null and are logged as such.
        LOGGER.info("wallet_sync_controller restore_from_snapshot event_id={} identifier={}",
                request.eventId(), request.identifier());

        RestoreSnapshotResponse response = walletSyncPort.restoreFromSnapshot(request);
        return ResponseEntity.ok(response);
    }

    /**
     * Get synchronization status.
     * <p>
     * GET /api/v1/wallet/sync/status
     *
     * @return Current sync status
     */
    @GetMapping("/status")
    public ResponseEntity<WalletSyncStatusResponse> getSyncStatus() {
        LOGGER.debug("wallet_sync_controller get_sync_status");
        WalletSyncStatusResponse response = walletSyncPort.getSyncStatus();
        return ResponseEntity.ok(response);
    }

    /**
     * Enable or disable automatic synchronization.
     * <p>
     * POST /api/v1/wallet/sync/auto-sync
     *
     * @param enabled Whether to enable auto-sync
     * @return Updated sync status
     */
    @PostMapping("/auto-sync")
    public ResponseEntity<WalletSyncStatusResponse> setAutoSync(
            @RequestParam boolean enabled) {

        // enabled has no default, so a missing or non-boolean value is rejected with 400 before
        // this method runs.
        LOGGER.info("wallet_sync_controller set_auto_sync enabled={}", enabled);

        WalletSyncStatusResponse response = walletSyncPort.setAutoSync(enabled);
        return ResponseEntity.ok(response);
    }

    /**
     * Trigger manual synchronization.
     * <p>
     * POST /api/v1/wallet/sync/trigger
     *
     * @return Sync result status
     */
    @PostMapping("/trigger")
    public ResponseEntity<WalletSyncStatusResponse> triggerSync() {
        LOGGER.info("wallet_sync_controller trigger_sync");
        WalletSyncStatusResponse response = walletSyncPort.triggerSync();
        return ResponseEntity.ok(response);
    }
}
