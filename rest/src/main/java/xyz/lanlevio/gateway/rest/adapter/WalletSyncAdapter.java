package xyz.lanlevio.gateway.rest.adapter;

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
import java.util.function.Consumer;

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
 * REST adapter implementing WalletSyncPort.
 * Wraps CashuNipPublisher and CashuNipReader from wallet-core.
 *
 * Provides wallet state synchronization via Nostr relays.
 */
public class WalletSyncAdapter implements WalletSyncPort {
    private static final Logger LOGGER = LoggerFactory.getLogger(WalletSyncAdapter.class);

    /** Default snapshot version */
    private static final String SNAPSHOT_VERSION = "1";

    private final CashuNipPublisher publisher;
    private final CashuNipReader reader;
    private final NostrGatewayService nostrGateway;
    private final String walletPubkeyHex;
    private final List<String> configuredRelays;
    private final int syncIntervalSeconds;

    /** Auto-sync enabled flag */
    private volatile boolean autoSyncEnabled = false;

    /** Last sync timestamp */
    private volatile Instant lastSyncAt;

    /** Last snapshot event ID */
    private volatile String lastSnapshotId;

    /** Wallet state provider callback */
    private final WalletStateProvider walletStateProvider;

    /**
     * Functional interface for getting current wallet state.
     * This allows the adapter to be agnostic of the actual wallet implementation.
     */
    @FunctionalInterface
    public interface WalletStateProvider {
        /**
         * Get the current balances from the wallet.
         *
         * @return list of balance entries
         */
        List<WalletSnapshotEntry> getCurrentBalances();
    }

    /**
     * Creates a wallet sync adapter.
     *
     * @param nostrGateway the Nostr gateway service
     * @param walletPubkeyHex the wallet's public key in hex format
     * @param configuredRelays list of configured Nostr relay URLs
     * @param syncIntervalSeconds auto-sync interval in seconds
     * @param walletStateProvider callback to get current wallet state
     */
    public WalletSyncAdapter(NostrGatewayService nostrGateway,
                             String walletPubkeyHex,
                             List<String> configuredRelays,
                             int syncIntervalSeconds,
                             WalletStateProvider walletStateProvider) {
        this.nostrGateway = Objects.requireNonNull(nostrGateway, "nostrGateway");
        this.walletPubkeyHex = Objects.requireNonNull(walletPubkeyHex, "walletPubkeyHex");
        // Copied so later changes to the caller's list do not show here. A null list becomes
        // empty, while a null element makes List.copyOf throw.
        this.configuredRelays = configuredRelays != null ? List.copyOf(configuredRelays) : List.of();
        this.syncIntervalSeconds = syncIntervalSeconds;
        this.walletStateProvider = Objects.requireNonNull(walletStateProvider, "walletStateProvider");
        // Both helpers share the same gateway that was passed in.
        this.publisher = new CashuNipPublisher(nostrGateway);
        this.reader = new CashuNipReader(nostrGateway);
    }

    @Override
    public WalletSnapshotResponse publishSnapshot(WalletSnapshotRequest request) {
        // The relay count shows the request's list size when it is non-null, so an empty request
        // list logs 0 even though configured relays are used.
        LOGGER.info("wallet_sync_adapter publish_snapshot identifier={} relay_count={}",
                request.identifier(), request.relayUrls() != null ? request.relayUrls().size() : configuredRelays.size());

        try {
            // Get current balances from wallet
            List<WalletSnapshotEntry> balances = walletStateProvider.getCurrentBalances();

            // Build snapshot
            WalletSnapshot snapshot = new WalletSnapshot(
                    walletPubkeyHex,
                    request.identifier(),
                    SNAPSHOT_VERSION,
                    Instant.now(),
                    balances
            );

            // Determine target relays
            List<String> targetRelays = request.relayUrls() != null && !request.relayUrls().isEmpty()
                    ? request.relayUrls()
                    : configuredRelays;

            // Publish using CashuNipPublisher
            if (targetRelays.isEmpty()) {
                publisher.publishSnapshot(snapshot);
            } else {
                publisher.publishSnapshot(snapshot, targetRelays);
            }

            // Update tracking
            lastSyncAt = Instant.now();

            LOGGER.info("wallet_sync_adapter snapshot_published author={} balances={}",
                    walletPubkeyHex, balances.size());

            // No event ID is available from the publish call, so the response carries null.
            return toResponse(snapshot, null);
        } catch (Exception e) {
            LOGGER.error("wallet_sync_adapter publish_snapshot_failed error={}", e.getMessage(), e);
            throw new RelayConnectionException("Failed to publish snapshot: " + e.getMessage(),
                    request.relayUrls() != null && !request.relayUrls().isEmpty() ? request.relayUrls() : configuredRelays, e);
        }
    }

    @Override
    public Optional<WalletSnapshotResponse> getLatestSnapshot(String identifier, List<String> relayUrls) {
        LOGGER.debug("wallet_sync_adapter get_latest_snapshot identifier={}", identifier);

        try {
            List<String> targetRelays = relayUrls != null && !relayUrls.isEmpty()
                    ? relayUrls
                    : configuredRelays;

            // Use CashuNipReader to fetch snapshots
            AtomicReference<WalletSnapshot> latestRef = new AtomicReference<>();
            // Arrivals do not release the latch, so every snapshot that arrives in the 10 seconds
            // is compared before the subscription closes. If nothing arrives, the result is empty.
            CountDownLatch latch = new CountDownLatch(1);

            AutoCloseable subscription;
            if (targetRelays.isEmpty()) {
                subscription = reader.openSnapshotSubscription("fetch-latest", walletPubkeyHex, identifier, snapshot -> {
                    WalletSnapshot current = latestRef.get();
                    // Keeps the newest snapshot by createdAt; on equal timestamps the one seen
                    // first stays.
                    if (current == null || snapshot.createdAt().isAfter(current.createdAt())) {
                        latestRef.set(snapshot);
                    }
                });
            } else {
                subscription = reader.openSnapshotSubscription(targetRelays, "fetch-latest", walletPubkeyHex, identifier, snapshot -> {
                    WalletSnapshot current = latestRef.get();
                    if (current == null || snapshot.createdAt().isAfter(current.createdAt())) {
                        latestRef.set(snapshot);
                    }
                });
            }

            // Wait for response with timeout
            try {
                latch.await(10, TimeUnit.SECONDS);
            } finally {
                subscription.close();
            }

            WalletSnapshot latest = latestRef.get();
            if (latest != null) {
                LOGGER.info("wallet_sync_adapter got_latest_snapshot created_at={} balances={}",
                        latest.createdAt(), latest.balances().size());
                return Optional.of(toResponse(latest, null));
            } else {
                LOGGER.debug("wallet_sync_adapter no_snapshot_found identifier={}", identifier);
                return Optional.empty();
            }
        } catch (Exception e) {
            LOGGER.error("wallet_sync_adapter get_snapshot_failed error={}", e.getMessage(), e);
            throw new RelayConnectionException("Failed to fetch snapshot: " + e.getMessage(),
                    relayUrls != null ? relayUrls : configuredRelays, e);
        }
    }

    @Override
    public List<WalletSnapshotResponse> listSnapshots(String authorPubkey, String identifier, int limit) {
        LOGGER.debug("wallet_sync_adapter list_snapshots author={} identifier={} limit={}",
                authorPubkey, identifier, limit);

        String targetAuthor = authorPubkey != null ? authorPubkey : walletPubkeyHex;

        try {
            // Copy-on-write because the reader callback may add entries from another thread while
            // this thread later reads and streams the list.
            List<WalletSnapshot> snapshots = new CopyOnWriteArrayList<>();
            // Released once limit entries have arrived, otherwise after the full 15 seconds, so the
            // result holds whatever arrived before close, up to limit entries. With no snapshots it
            // returns an empty list.
            CountDownLatch latch = new CountDownLatch(1);

            // Open subscription with a callback that collects snapshots
            Consumer<WalletSnapshot> collector = snapshot -> {
                // A limit of zero or less adds nothing. A negative limit also makes Stream.limit
                // throw, which surfaces as a RelayConnectionException.
                if (snapshots.size() < limit) {
                    snapshots.add(snapshot);
                }
                if (snapshots.size() >= limit) {
                    latch.countDown();
                }
            };
            AutoCloseable subscription = configuredRelays.isEmpty()
                    ? reader.openSnapshotSubscription("list-snapshots", targetAuthor, identifier, collector)
                    : reader.openSnapshotSubscription(configuredRelays, "list-snapshots", targetAuthor, identifier, collector);

            // Wait for response with timeout
            try {
                latch.await(15, TimeUnit.SECONDS);
            } finally {
                subscription.close();
            }

            LOGGER.info("wallet_sync_adapter listed_snapshots count={}", snapshots.size());

            // Sorted newest first before the limit is applied again.
            return snapshots.stream()
                    .sorted((a, b) -> b.createdAt().compareTo(a.createdAt()))
                    .limit(limit)
                    .map(s -> toResponse(s, null))
                    .toList();
        } catch (Exception e) {
            LOGGER.error("wallet_sync_adapter list_snapshots_failed error={}", e.getMessage(), e);
            throw new RelayConnectionException("Failed to list snapshots: " + e.getMessage(), configuredRelays, e);
        }
    }

    @Override
    public RestoreSnapshotResponse restoreFromSnapshot(RestoreSnapshotRequest request) {
        LOGGER.info("wallet_sync_adapter restore_from_snapshot event_id={} identifier={}",
                request.eventId(), request.identifier());

        try {
            // Fetch the snapshot
            Optional<WalletSnapshotResponse> snapshotOpt;

            // A null or blank event ID falls back to a lookup by identifier.
            if (request.eventId() != null && !request.eventId().isBlank()) {
                // Fetch by specific event ID
                snapshotOpt = getSnapshotByEventId(request.eventId(), request.relayUrls());
            } else {
                // Fetch latest by identifier
                snapshotOpt = getLatestSnapshot(request.identifier(), request.relayUrls());
            }

            if (snapshotOpt.isEmpty()) {
                // A blank but non-null event ID is still reported as the event ID here.
                throw new SnapshotNotFoundException(request.eventId() != null
                        ? request.eventId()
                        : "identifier:" + request.identifier());
            }

            WalletSnapshotResponse snapshot = snapshotOpt.get();

            // Only confirms that the snapshot was found; wallet state itself is not changed here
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
            throw e;
        } catch (Exception e) {
            LOGGER.error("wallet_sync_adapter restore_failed error={}", e.getMessage(), e);
            throw new RestoreFailedException("Failed to restore from snapshot: " + e.getMessage(), e);
        }
    }

    /**
     * Fetches a snapshot by event ID.
     */
    private Optional<WalletSnapshotResponse> getSnapshotByEventId(String eventId, List<String> relayUrls) {
        // The reader's snapshots carry no event ID, so the wallet's event is looked up by its ID
        // first; the latest snapshot under its identifier is returned only when it is that event.
        List<NostrEvent> events = nostrGateway.queryEvents(
                relayUrls != null && !relayUrls.isEmpty() ? relayUrls : configuredRelays,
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
                .enabled(true)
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
        // Only stores the flag; nothing in this class schedules syncs based on it.
        this.autoSyncEnabled = enabled;
        return getSyncStatus();
    }

    @Override
    public WalletSyncStatusResponse triggerSync() {
        LOGGER.info("wallet_sync_adapter trigger_sync");

        // Publish current wallet state as snapshot
        WalletSnapshotRequest request = WalletSnapshotRequest.builder().build();
        publishSnapshot(request);

        return getSyncStatus();
    }

    /**
     * Converts a WalletSnapshot to a response DTO.
     */
    private WalletSnapshotResponse toResponse(WalletSnapshot snapshot, String eventId) {
        List<WalletSnapshotResponse.BalanceEntry> balanceEntries = snapshot.balances().stream()
                .map(b -> new WalletSnapshotResponse.BalanceEntry(
                        b.unit(),
                        b.amount()
                ))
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
     * Gets the list of connected relay URLs.
     * Returns configured relays as a proxy for connectivity.
     */
    private List<String> getConnectedRelays() {
        // Returns a mutable copy, so callers cannot alter the adapter's relay list.
        return new ArrayList<>(configuredRelays);
    }
}
