package xyz.lanlevio.gateway.core.atomic.webhook;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Fixed offsets for the webhook redelivery schedule.
 *
 * <p>Attempt budget: 5. After the 5th failure the delivery is considered
 * exhausted.</p>
 */
public final class WebhookRetryPolicy {

    private WebhookRetryPolicy() {
    }

    /** Maximum number of delivery attempts before a row is exhausted. */
    public static final int MAX_ATTEMPTS = 5;

    /**
     * Fixed offsets between attempts. Index 0 = delay after attempt #1,
     * index 1 = delay after attempt #2, etc.
     */
    public static final List<Duration> OFFSETS = List.of(
            Duration.ofMinutes(1),
            Duration.ofMinutes(5),
            Duration.ofMinutes(30),
            Duration.ofHours(2),
            Duration.ofHours(6));

    /**
     * Compute the next attempt timestamp given the new attempt
     * count and the current wall-clock instant.
     *
     * @param attemptCount number of attempts including this one (1-indexed).
     *                     When {@code attemptCount == MAX_ATTEMPTS} the
     *                     policy still returns {@code now + last offset}; the
     *                     caller is responsible for treating the row as
     *                     exhausted instead of scheduling another attempt.
     * @param now          current instant (caller-supplied so tests can pin
     *                     the clock)
     * @return when the next attempt should fire
     * @throws IllegalArgumentException if attemptCount is out of
     *                                   {@code [1, MAX_ATTEMPTS]}
     */
    public static Instant nextAttemptAt(int attemptCount, Instant now) {
        if (attemptCount < 1 || attemptCount > MAX_ATTEMPTS) {
            throw new IllegalArgumentException(
                    "attemptCount must be in [1, " + MAX_ATTEMPTS + "], got " + attemptCount);
        }
        return now.plus(OFFSETS.get(attemptCount - 1));
    }

    /**
     * @return true when this attempt count consumes the last budgeted
     *         attempt — the row should be treated as exhausted rather than
     *         scheduling another retry.
     */
    public static boolean isExhausted(int attemptCount) {
        return attemptCount >= MAX_ATTEMPTS;
    }
}
