/*
 * Runs one daemon thread that, 30 seconds after construction and then 30 seconds after each run
 * ends, empties the store and starts one virtual thread per drained pubkey to call triggerSync.
 * The payload contents are only counted for the log line. Scheduling starts in the constructor,
 * and shutdown stops further runs.
 */
package xyz.lanlevio.gateway.customer.sync;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.port.WalletSyncPort;

/**
 * Periodically drains the {@link EmergencySyncStore} and triggers wallet sync.
 *
 * <p><b>Architecture:</b>
 * <pre>
 *   EmergencySyncService  →  store (ConcurrentHashMap)
 *                                ↓ drain every 30 s
 *   EmergencySyncDrainScheduler  →  WalletSyncPort.triggerSync() per pubkey
 * </pre>
 */
public class EmergencySyncDrainScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmergencySyncDrainScheduler.class);

    private static final long DRAIN_INTERVAL_SECONDS = 30L;

    private final EmergencySyncStore store;
    private final WalletSyncPort walletSyncPort;
    private final ScheduledExecutorService scheduler;

    public EmergencySyncDrainScheduler(EmergencySyncStore store, WalletSyncPort walletSyncPort) {
        this.store = store;
        this.walletSyncPort = walletSyncPort;
        // A daemon thread does not keep the JVM alive by itself.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "emergency-sync-drain");
            t.setDaemon(true);
            return t;
        });

        scheduler.scheduleWithFixedDelay(
                this::drainAndSync,
                DRAIN_INTERVAL_SECONDS,
                DRAIN_INTERVAL_SECONDS,
                TimeUnit.SECONDS
        );
    }

    private void drainAndSync() {
        // Drain removes the entries, so a failed sync below is only logged and those payloads are
        // not offered again.
        Map<String, List<EmergencySyncStore.StoredPayload>> drained = store.drain();
        if (drained.isEmpty()) {
            return;
        }

        LOGGER.info("emergency_sync_drain processing pubkeys={} total_payloads={}",
                drained.size(), drained.values().stream().mapToInt(List::size).sum());

        for (String pubkey : drained.keySet()) {
            // Each pubkey gets its own virtual thread, so a slow sync does not hold up the others
            // or the next scheduled drain, and exceptions are caught inside.
            Thread.startVirtualThread(() -> {
                try {
                    LOGGER.info("emergency_sync_drain triggering_sync pubkey={}",
                            pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey);
                    walletSyncPort.triggerSync();
                } catch (Exception e) {
                    LOGGER.error("emergency_sync_drain sync_failed pubkey={} error={}",
                            pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey,
                            e.getMessage(), e);
                }
            });
        }
    }

    @PreDestroy
    void shutdown() {
        LOGGER.info("emergency_sync_drain shutting_down");
        // Stops future drains only; virtual threads already started are not awaited.
        scheduler.shutdown();
    }
}
