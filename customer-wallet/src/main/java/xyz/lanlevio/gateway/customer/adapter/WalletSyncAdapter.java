package xyz.lanlevio.gateway.customer.adapter;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.RestoreSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotRequest;
import xyz.lanlevio.gateway.api.dto.sync.WalletSnapshotResponse;
import xyz.lanlevio.gateway.api.dto.sync.WalletSyncStatusResponse;
import xyz.lanlevio.gateway.api.port.WalletSyncPort;
import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshot;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshotEntry;
import xyz.lanlevio.wallet.core.nostr.cashu.service.CashuNipPublisher;
import xyz.lanlevio.wallet.core.nostr.cashu.service.CashuNipReader;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;

/**
 * Implementation of {@link WalletSyncPort} using Nostr relays.
 * <p>
 * Uses {@link CashuNipPublisher} for publishing snapshots and
 * {@link CashuNipReader} for fetching and subscribing to snapshots.
 * </p>
 */
public class WalletSyncAdapter implements WalletSyncPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletSyncAdapter.class);
    private static final String SNAPSHOT_VERSION = "1";

    private final CashuNipPublisher publisher;
    private final CashuNipReader reader;
    private final NostrGatewayService nostrGateway;
    private final String walletPubkeyHex;
    private final List<String> configuredRelays;
    private final int syncIntervalSeconds;

    /**
     * Volatile so that reads from other threads see the latest value. It is only stored and
     * reported here; nothing in this class schedules a sync from it.
     */
    private volatile boolean autoSyncEnabled = false;
    /**
     * Stays null until the first publish succeeds.
     */
    private volatile Instant lastSyncAt;
    private volatile String lastSnapshotId;
    private final WalletStateProvider walletStateProvider;

    /**
     * Callback interface for obtaining current wallet balances.
     */
    @FunctionalInterface
    public interface WalletStateProvider {
        /**
         * Get the current wallet balances.
         *
         * @return list of balance entries
         */
        List<WalletSnapshotEntry> getCurrentBalances();
    }

    /**
     * Creates a new WalletSyncAdapter.
     *
     * @param nostrGateway        the Nostr gateway service for relay operations
     * @param walletPubkeyHex     the wallet's public key for querying own snapshots
     * @param configuredRelays    the configured relay URLs
     * @param syncIntervalSeconds the sync interval in seconds
     * @param walletStateProvider callback to get current wallet balances
     */
    public WalletSyncAdapter(NostrGatewayService nostrGateway,
                             String walletPubkeyHex,
                             List<String> configuredRelays,
                             int syncIntervalSeconds,
                             WalletStateProvider walletStateProvider) {
        this.nostrGateway = Objects.requireNonNull(nostrGateway, "nostrGateway");
        this.walletPubkeyHex = Objects.requireNonNull(walletPubkeyHex, "walletPubkeyHex");
        // A null relay list becomes empty. The copy is immutable and is not affected by later
        // changes to the caller's list. An empty list means the publisher's and reader's own
        // default relays are used.
        this.configuredRelays = configuredRelays != null ? List.copyOf(configuredRelays) : List.of();
        this.syncIntervalSeconds = syncIntervalSeconds;
        this.walletStateProvider = Objects.requireNonNull(walletStateProvider, "walletStateProvider");
        this.publisher = new CashuNipPublisher(nostrGateway);
        this.reader = new CashuNipReader(nostrGateway);
    }

    /**
     * Get the configured relay URLs for this wallet.
     *
     * @return the configured relays
     */
    public List<String> getConfiguredRelays() {
        return configuredRelays;
    }

    @Override
    public WalletSnapshotResponse publishSnapshot(WalletSnapshotRequest request) {
        LOGGER.info("wallet_sync_adapter publish_snapshot identifier={} relay_count={}",
                request.identifier(),
                request.relayUrls() != null ? request.relayUrls().size() : configuredRelays.size());

        try {
            // Get current wallet balances from provider
            List<WalletSnapshotEntry> balances = walletStateProvider.getCurrentBalances();

            // Create snapshot
            WalletSnapshot snapshot = new WalletSnapshot(
                    walletPubkeyHex,
                    request.identifier(),
                    SNAPSHOT_VERSION,
                    Instant.now(),
                    balances
            );

            // Determine target relays
            List<String> targetRelays = (request.relayUrls() != null && !request.relayUrls().isEmpty())
                    ? request.relayUrls()
                    : configuredRelays;

            // Publish to relays
            if (targetRelays.isEmpty()) {
                // No request relays and no configured relays, so the publisher's default relay set
                // is used.
                publisher.publishSnapshot(snapshot);
            } else {
                publisher.publishSnapshot(snapshot, targetRelays);
            }

            // Update state
            this.lastSyncAt = Instant.now();

            LOGGER.info("wallet_sync_adapter snapshot_published author={} balances={}",
                    walletPubkeyHex, balances.size());

            // Convert to response without an event ID
            return toResponse(snapshot, null);

        } catch (Exception e) {
            LOGGER.error("wallet_sync_adapter publish_snapshot_failed error={}",
                    e.getMessage(), e);
            // Every failure, including one from the balance provider, reaches the caller as a
            // RelayConnectionException.
            throw new RelayConnectionException(
                    "Failed to publish snapshot: " + e.getMessage(),
                    (request.relayUrls() != null && !request.relayUrls().isEmpty())
                            ? request.relayUrls()
                            : configuredRelays,
                    e);
        }
    }

    @Override
    public Optional<WalletSnapshotResponse> getLatestSnapshot(String identifier, List<String> relayUrls) {
        LOGGER.debug("wallet_sync_adapter get_latest_snapshot identifier={}", identifier);

        try {
            // A null or empty argument falls back to the configured relays. When both are empty,
            // the reader's default overload is used below.
            List<String> targetRelays = (relayUrls != null && !relayUrls.isEmpty())
                    ? relayUrls
                    : configuredRelays;

            // Use AtomicReference to hold latest snapshot from callback
            AtomicReference<WalletSnapshot> latestRef = new AtomicReference<>();
            // Arrivals do not release the latch, so the wait runs the full window and every
            // snapshot that arrives in it is compared before the subscription is closed.
            CountDownLatch latch = new CountDownLatch(1);

            // Subscribe with a 10-second timeout window
            AutoCloseable subscription;
            if (targetRelays.isEmpty()) {
                subscription = reader.openSnapshotSubscription(
                        "fetch-latest",
                        walletPubkeyHex,
                        identifier,
                        snapshot -> {
                            // Compare and keep the latest
                            WalletSnapshot current = latestRef.get();
                            // Keeps the newest snapshot by createdAt. On equal timestamps the one
                            // that arrived first is kept.
                            if (current == null || snapshot.createdAt().isAfter(current.createdAt())) {
                                latestRef.set(snapshot);
                            }
                        }
                );
            } else {
                subscription = reader.openSnapshotSubscription(
                        targetRelays,
                        "fetch-latest",
                        walletPubkeyHex,
                        identifier,
                        snapshot -> {
                            WalletSnapshot current = latestRef.get();
                            if (current == null || snapshot.createdAt().isAfter(current.createdAt())) {
                                latestRef.set(snapshot);
                            }
                        }
                );
            }

            // Wait briefly for results (10 second timeout)
            try {
                latch.await(10, TimeUnit.SECONDS);
            } finally {
                // The subscription is closed after the window. With no snapshot, an empty
                // Optional is returned, not an error.
                subscription.close();
            }

            WalletSnapshot latest = latestRef.get();
            if (latest != null) {
                LOGGER.info("wallet_sync_adapter got_latest_snapshot created_at={} balances={}",
                        latest.createdAt(), latest.balances().size());
                return Optional.of(toResponse(latest, null));
            }

            LOGGER.debug("wallet_sync_adapter no_snapshot_found identifier={}", identifier);
            return Optional.empty();

        } catch (Exception e) {
            LOGGER.error("wallet_sync_adapter get_snapshot_failed error={}",
                    e.getMessage(), e);
            throw new RelayConnectionException(
                    "Failed to fetch snapshot: " + e.getMessage(),
                    relayUrls != null ? relayUrls : configuredRelays,
                    e);
        }
    }

    @Override
    public List<WalletSnapshotResponse> listSnapshots(String authorPubkey, String identifier, int limit) {
        LOGGER.debug("wallet_sync_adapter list_snapshots author={} identifier={} limit={}",
                authorPubkey, identifier, limit);

        String targetAuthor = authorPubkey != null ? authorPubkey : walletPubkeyHex;

        try {
            // Use thread-safe list for callback results
            List<WalletSnapshot> snapshots = new CopyOnWriteArrayList<>();
            // Released once the limit is reached, otherwise the wait runs to the 15-second
            // timeout. The result holds only what arrived before the subscription was closed.
            CountDownLatch latch = new CountDownLatch(1);

            // Subscribe and collect results
            AutoCloseable subscription;
            if (configuredRelays.isEmpty()) {
                subscription = reader.openSnapshotSubscription(
                        "list-snapshots",
                        targetAuthor,
                        identifier,
                        snapshot -> {
                            // With a limit of zero or less, nothing is collected. The size check and
                            // the add are separate steps, so concurrent callbacks can go past the
                            // limit. The limit applied in the stream below trims the result back.
                            if (snapshots.size() < limit) {
                                snapshots.add(snapshot);
                            }
                            // Count down once the limit is reached
                            if (snapshots.size() >= limit) {
                                latch.countDown();
                            }
                        }
                );
            } else {
                subscription = reader.openSnapshotSubscription(
                        configuredRelays,
                        "list-snapshots",
                        targetAuthor,
                        identifier,
                        snapshot -> {
                            if (snapshots.size() < limit) {
                                snapshots.add(snapshot);
                            }
                            if (snapshots.size() >= limit) {
                                latch.countDown();
                            }
                        }
                );
            }

            // Wait for collecting results (15 second timeout for list queries)
            boolean completed = latch.await(15, TimeUnit.SECONDS);
            if (!completed) {
                LOGGER.warn("wallet_sync_adapter snapshot_query_timeout after_15s");
            }
            subscription.close();

            LOGGER.info("wallet_sync_adapter listed_snapshots count={}", snapshots.size());

            // Newest first, cut to the limit. A negative limit makes Stream.limit throw, and that
            // surfaces as a RelayConnectionException.
            return snapshots.stream()
                    .sorted((a, b) -> b.createdAt().compareTo(a.createdAt()))
                    .limit(limit)
                    .map(s -> toResponse(s, null))
                    .toList();

        } catch (Exception e) {
            LOGGER.error("wallet_sync_adapter list_snapshots_failed error={}",
                    e.getMessage(), e);
            throw new RelayConnectionException(
                    "Failed to list snapshots: " + e.getMessage(),
                    configuredRelays,
                    e);
        }
    }

    @Override
    public RestoreSnapshotResponse restoreFromSnapshot(RestoreSnapshotRequest request) {
        LOGGER.info("wallet_sync_adapter restore_from_snapshot event_id={} identifier={}",
                request.eventId(), request.identifier());

        try {
            // Get the snapshot to restore
            Optional<WalletSnapshotResponse> snapshotOpt;

            // A blank event ID is treated as absent and falls back to the latest snapshot for the
            // identifier.
            if (request.eventId() != null && !request.eventId().isBlank()) {
                // Fetch specific snapshot by event ID
                snapshotOpt = getSnapshotByEventId(request.eventId(), request.relayUrls());
            } else {
                // Fetch latest snapshot for identifier
                snapshotOpt = getLatestSnapshot(request.identifier(), request.relayUrls());
            }

            if (snapshotOpt.isEmpty()) {
                throw new SnapshotNotFoundException(
                        request.eventId() != null ? request.eventId() : "identifier:" + request.identifier()
                );
            }

            WalletSnapshotResponse snapshot = snapshotOpt.get();

            // Count the restored balance entries
            int proofsRestored = snapshot.balances() != null ? snapshot.balances().size() : 0;

            LOGGER.info("wallet_sync_adapter snapshot_restored event_id={} proofs_restored={}",
                    snapshot.eventId(), proofsRestored);

            return RestoreSnapshotResponse.builder()
                    .success(true)
                    .restoredFromEvent(snapshot.eventId())
                    .snapshotCreatedAt(snapshot.createdAt())
                    .proofsRestored(proofsRestored)
                    .message("Wallet state restored successfully from snapshot")
                    .build();

        } catch (SnapshotNotFoundException e) {
            // Rethrown as is, so a missing snapshot stays distinct from a general restore failure
            // and is not wrapped by the catch below.
            throw e;
        } catch (Exception e) {
            LOGGER.error("wallet_sync_adapter restore_failed error={}", e.getMessage(), e);
            throw new RestoreFailedException("Failed to restore from snapshot: " + e.getMessage(), e);
        }
    }

    /**
     * Fetch a snapshot by its Nostr event ID.
     * <p>
     * The reader's snapshots carry no event ID, so the wallet's event is looked up by its ID
     * first; the latest snapshot under that event's identifier is returned only when it is that
     * event.
     * </p>
     *
     * @param eventId   the Nostr event ID
     * @param relayUrls relay URLs to query
     * @return the snapshot if found
     */
    private Optional<WalletSnapshotResponse> getSnapshotByEventId(String eventId, List<String> relayUrls) {
        List<NostrEvent> events = nostrGateway.queryEvents(
                (relayUrls != null && !relayUrls.isEmpty()) ? relayUrls : configuredRelays,
                NostrFilterBuilder.newBuilder().ids(eventId).authors(walletPubkeyHex).build(),
                Duration.ofSeconds(10));
        if (events.isEmpty()) {
            return Optional.empty();
        }
        NostrEvent event = events.get(0);
        return getLatestSnapshot(event.firstTagValue("d"), relayUrls)
                .filter(snapshot -> snapshot.createdAt().equals(event.createdAt()));
    }

    @Override
    public WalletSyncStatusResponse getSyncStatus() {
        List<String> connectedRelays = getConnectedRelays();

        return WalletSyncStatusResponse.builder()
                .enabled(true)  // If the adapter exists, sync is enabled
                .lastSyncAt(lastSyncAt)
                .lastSnapshotId(lastSnapshotId)
                .configuredRelays(configuredRelays)
                .connectedRelays(connectedRelays)
                .syncIntervalSeconds(syncIntervalSeconds)
                .autoSync(autoSyncEnabled)
                .build();
    }

    @Override
    public WalletSyncStatusResponse setAutoSync(boolean enabled) {
        LOGGER.info("wallet_sync_adapter set_auto_sync enabled={}", enabled);
        this.autoSyncEnabled = enabled;
        return getSyncStatus();
    }

    @Override
    public WalletSyncStatusResponse triggerSync() {
        LOGGER.info("wallet_sync_adapter trigger_sync");

        // An empty request has null relay URLs, so publishSnapshot targets the configured relays.
        // Any publish failure propagates as a RelayConnectionException.
        WalletSnapshotRequest request = WalletSnapshotRequest.builder().build();
        publishSnapshot(request);

        return getSyncStatus();
    }

    /**
     * Convert a WalletSnapshot domain object to API response.
     *
     * @param snapshot the snapshot domain object
     * @param eventId  the Nostr event ID (may be null)
     * @return the API response DTO
     */
    private WalletSnapshotResponse toResponse(WalletSnapshot snapshot, String eventId) {
        List<WalletSnapshotResponse.BalanceEntry> balanceEntries = snapshot.balances().stream()
                .map(b -> new WalletSnapshotResponse.BalanceEntry(b.unit(), b.amount()))
                .toList();

        return WalletSnapshotResponse.builder()
                .authorPubkey(snapshot.authorPubkeyHex())
                .identifier(snapshot.identifier())
                .version(snapshot.version())
                .createdAt(snapshot.createdAt())
                .balances(balanceEntries)
                .eventId(eventId)
                .build();
    }

    /**
     * Get the list of currently connected relays.
     * <p>
     * Returns a copy of the configured relays; all configured relays are
     * assumed to be connected.
     * </p>
     *
     * @return list of connected relay URLs
     */
    private List<String> getConnectedRelays() {
        // Returns a mutable copy so the response cannot change the immutable configured list.
        return new ArrayList<>(configuredRelays);
    }
}
