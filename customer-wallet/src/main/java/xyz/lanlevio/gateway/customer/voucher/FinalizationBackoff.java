package xyz.lanlevio.gateway.customer.voucher;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;

/**
 * Exponential backoff for persistent finalization failures.
 *
 * Each recorded failure makes the voucher wait before the next attempt:
 * 2s, 4s, 8s, ... capped at one minute, continuing indefinitely at the cap.
 * A voucher is never given up on; a successful finalization clears its entry.
 *
 * The tracker is node-local: entries expire 15 minutes after their last
 * failure, so a restart sheds the wait.
 */
public final class FinalizationBackoff {

    static final long FIRST_DELAY_MS = 2_000L;
    static final long MAX_DELAY_MS = 60_000L;

    private record Failures(int count, long lastFailureMs) {

        /**
         * count is always at least 1, because every entry starts as Failures(1, ...).
         */
        long retryAtMs() {
            // The shift is bounded so it cannot overflow; the cap is what bounds the delay.
            long delay = FIRST_DELAY_MS << Math.min(count - 1, 30);
            return lastFailureMs + Math.min(delay, MAX_DELAY_MS);
        }
    }

    /**
     * Every failure rewrites the entry, so expiry counts from the last failure. After expiry or
     * size eviction the count restarts at 1.
     */
    private final Map<String, Failures> failures = Caffeine.newBuilder()
            .maximumSize(10_000)
            .expireAfterWrite(Duration.ofMinutes(15))
            .<String, Failures>build()
            .asMap();
    private final Clock clock;

    public FinalizationBackoff() {
        this(Clock.systemUTC());
    }

    public FinalizationBackoff(Clock clock) {
        this.clock = clock;
    }

    /**
     * True if the voucher last failed finalization recently enough that it
     * should sit out this pass.
     */
    public boolean isWaiting(String voucherId) {
        Failures recorded = failures.get(voucherId);
        // Unknown or evicted vouchers are never waiting.
        return recorded != null && clock.millis() < recorded.retryAtMs();
    }

    /**
     * Record another failure; the wait grows (capped at a minute).
     */
    public void recordFailure(String voucherId) {
        long now = clock.millis();
        // The new Failures only seeds a first failure. On later failures it is ignored, and only
        // the count and time change.
        failures.merge(voucherId, new Failures(1, now),
                (previous, first) -> new Failures(previous.count() + 1, now));
    }

    /**
     * Forget the voucher after a successful finalization.
     */
    public void clear(String voucherId) {
        failures.remove(voucherId);
    }
}
