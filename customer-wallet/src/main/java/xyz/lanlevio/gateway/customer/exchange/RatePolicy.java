package xyz.lanlevio.gateway.customer.exchange;

import java.time.Duration;
import java.util.Objects;

/**
 * The tunable knobs of the rate layer: the fresh-answer cache TTL, how long a
 * last-good price may be served, how far two sources may disagree and still be
 * trusted, how far a new answer may move from recent ones, the age of the
 * reference window, the back-off after an outage and the deadline for a fetch.
 */
public record RatePolicy(
        Duration cacheTtl,
        Duration maxStaleAge,
        double maxSourceDisagreement,
        double maxDeviation,
        Duration referenceMaxAge,
        Duration outageBackoff,
        Duration fetchDeadline
) {

    /** The longest allowed {@code referenceMaxAge}. */
    public static final Duration LOOK_BACK = Duration.ofDays(1);

    /** The shortest allowed {@code referenceMaxAge}. */
    public static final Duration SHORTEST_WINDOW = Duration.ofHours(1);

    public static final Duration ANCHOR_HORIZON = Duration.ofDays(7);

    public RatePolicy {
        requirePositive(cacheTtl, "cacheTtl");
        requirePositive(maxStaleAge, "maxStaleAge");
        // Both ends are excluded, and NaN fails too because every comparison with it is false.
        requireFraction(maxSourceDisagreement, "maxSourceDisagreement");
        requireFraction(maxDeviation, "maxDeviation");
        requirePositive(referenceMaxAge, "referenceMaxAge");
        // Inclusive at both ends: exactly one hour and exactly one day are accepted.
        if (referenceMaxAge.compareTo(SHORTEST_WINDOW) < 0
                || referenceMaxAge.compareTo(LOOK_BACK) > 0) {
            throw new IllegalArgumentException(
                    "referenceMaxAge must be between " + SHORTEST_WINDOW + " and " + LOOK_BACK
                            + ": " + referenceMaxAge);
        }
        requirePositive(outageBackoff, "outageBackoff");
        requirePositive(fetchDeadline, "fetchDeadline");
    }

    public static RatePolicy defaults() {
        // In order: 1-minute cache, 10 minutes stale, 2% disagreement, 5% deviation, 1-hour
        // reference window (the shortest allowed), 10-second back-off, 6-second deadline.
        return new RatePolicy(
                Duration.ofMinutes(1),
                Duration.ofMinutes(10),
                0.02,
                0.05,
                SHORTEST_WINDOW,
                Duration.ofSeconds(10),
                Duration.ofSeconds(6)
        );
    }

    private static void requirePositive(Duration value, String name) {
        // A null throws NullPointerException carrying the field name.
        Objects.requireNonNull(value, name);
        if (value.isZero() || value.isNegative()) {
            throw new IllegalArgumentException(name + " must be positive: " + value);
        }
    }

    private static void requireFraction(double value, String name) {
        if (!(value > 0 && value < 1)) {
            throw new IllegalArgumentException(name + " must be between 0 and 1: " + value);
        }
    }
}
