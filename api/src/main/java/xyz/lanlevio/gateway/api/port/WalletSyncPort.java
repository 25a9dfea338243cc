package xyz.lanlevio.gateway.api.port;

import java.util.List;
import java.util.Optional;

import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.WalletSyncStatusResponse;

/**
 * Port interface for wallet sync and recovery operations.
 */
public interface WalletSyncPort {

    /**
     * Publish a wallet snapshot to relays.
     *
     * @param request snapshot parameters
     * @return snapshot event details
     * @throws RelayConnectionException if unable to connect to relays
     * @throws SigningException if event signing fails
     */
    WalletSnapshotResponse publishSnapshot(WalletSnapshotRequest request);

    /**
     * Get the latest wallet snapshot from relays.
     *
     * @param pubkey pubkey to fetch
     * @param relays relays to query
     * @return latest snapshot if found
     */
    Optional<WalletSnapshotResponse> getLatestSnapshot(String pubkey, List<String> relays);

    /**
     * List historical wallet snapshots.
     *
     * @param pubkey pubkey to filter by
     * @param relay relay to query
     * @param limit maximum number of results
     * @return list of snapshot events
     */
    List<WalletSnapshotResponse> listSnapshots(String pubkey, String relay, int limit);

    /**
     * Restore wallet state from a snapshot.
     *
     * @param request restore parameters
     * @return restore operation result
     * @throws SnapshotNotFoundException if snapshot not found
     * @throws RestoreFailedException if restore operation fails
     */
    RestoreSnapshotResponse restoreFromSnapshot(RestoreSnapshotRequest request);

    /**
     * Get current sync status and configuration.
     *
     * @return sync status information
     */
    WalletSyncStatusResponse getSyncStatus();

    /**
     * Enable or disable automatic sync.
     *
     * @param enabled whether to enable auto-sync
     * @return updated sync status
     */
    WalletSyncStatusResponse setAutoSync(boolean enabled);

    /**
     * Trigger an immediate sync operation.
     *
     * @return sync operation result
     */
    WalletSyncStatusResponse triggerSync();

    // Exception classes

    class RelayConnectionException extends RuntimeException {
        private final List<String> failedRelays;

        public RelayConnectionException(String message, List<String> failedRelays) {
            super(message);
            // The list is stored by reference and returned unchanged, so a null or later-modified
            // list shows through getFailedRelays.
            this.failedRelays = failedRelays;
        }

        public RelayConnectionException(String message, List<String> failedRelays, Throwable cause) {
            super(message, cause);
            this.failedRelays = failedRelays;
        }

        public List<String> getFailedRelays() {
            return failedRelays;
        }
    }

    /**
     * Same name as NutzapPort.SigningException but a different class, so a catch has to name this
     * one.
     */
    class SigningException extends RuntimeException {
        public SigningException(String message) {
            super(message);
        }

        public SigningException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    class SnapshotNotFoundException extends RuntimeException {
        /**
         * The snapshot's eventId is kept in a field as well as in the message, so callers need not
         * parse "Snapshot not found: " to recover it.
         */
        private final String eventId;

        public SnapshotNotFoundException(String eventId) {
            super("Snapshot not found: " + eventId);
            this.eventId = eventId;
        }

        public String getEventId() {
            return eventId;
        }
    }

    /**
     * Carries no snapshot id, so any detail lives only in the message and the optional cause.
     */
    class RestoreFailedException extends RuntimeException {
        public RestoreFailedException(String message) {
            super(message);
        }

        public RestoreFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
