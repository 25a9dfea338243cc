package xyz.lanlevio.gateway.portal.rest.service;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * In-memory per-merchant watermark for the most recent event observed.
 *
 * <p>Callers that process an event for a merchant invoke
 * {@link #recordEvent(String)}; readers use {@link #lastEventAt(String)} and
 * {@link #isReady(String)}, which computes readiness relative to the
 * staleness window.
 *
 * <p>This is process-local. Thread-safe via {@link ConcurrentHashMap}.
 */
@Component
public class PortalSyncWatermark {

    /** Default staleness window — 5 minutes. */
    public static final Duration DEFAULT_STALENESS_WINDOW = Duration.ofMinutes(5);

    private final ConcurrentHashMap<String, Instant> lastEventAt = new ConcurrentHashMap<>();
    private final Duration stalenessWindow;

    public PortalSyncWatermark() {
        this(DEFAULT_STALENESS_WINDOW);
    }

    /** Allows a custom staleness window. */
    PortalSyncWatermark(Duration stalenessWindow) {
        this.stalenessWindow = stalenessWindow;
    }

    /**
     * Record that an event for {@code merchantPubkey} was just observed.
     * Null or blank keys are ignored.
     */
    public void recordEvent(String merchantPubkey) {
        if (merchantPubkey == null || merchantPubkey.isBlank()) {
            return;
        }
        // Stores the time of this call, not the event's own timestamp. A later call overwrites it,
        // so only the most recent one is kept.
        lastEventAt.put(merchantPubkey, Instant.now());
    }

    /**
     * @return the most recent event timestamp for {@code merchantPubkey}, or
     *         empty if no event has ever been observed.
     */
    public Optional<Instant> lastEventAt(String merchantPubkey) {
        // ConcurrentHashMap rejects null keys, so this guard also keeps a null lookup from
        // throwing.
        if (merchantPubkey == null || merchantPubkey.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(lastEventAt.get(merchantPubkey));
    }

    /**
     * @return {@code true} when the merchant has observed an event inside the
     *         staleness window, {@code false} when no event has ever been
     *         observed or the most recent event is older than the window.
     */
    public boolean isReady(String merchantPubkey) {
        // Ready only when the last event is strictly newer than now minus the window. With the
        // 5-minute default, an event 4m59s ago is ready and one exactly 5 minutes ago is not.
        // Null, blank or unseen keys are never ready.
        return lastEventAt(merchantPubkey)
                .map(last -> Instant.now().minus(stalenessWindow).isBefore(last))
                .orElse(false);
    }

    public Duration stalenessWindow() {
        return stalenessWindow;
    }
}
