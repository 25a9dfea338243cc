package xyz.lanlevio.gateway.customer.exchange;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/** The window ending at {@code end} inside which an agreement counts at full weight. */
record AgreementWindow(Instant end, Duration length) {

    /**
     * @param end the instant to judge by (now)
     * @param length window length; must be positive
     */
    AgreementWindow {
        Objects.requireNonNull(end, "end");
        Objects.requireNonNull(length, "length");
        // The window length is the divisor in both stretch calculations below.
        if (length.isZero() || length.isNegative()) {
            throw new IllegalArgumentException("the window must be positive: " + length);
        }
    }

    Instant start() {
        return end.minus(length);
    }

    /**
     * The stretch for an agreement of the given time: 1 inside the window, otherwise the
     * square root of how many windows old it is, capped at {@link #maxStretch()}.
     */
    double stretchFor(Instant agreedAt) {
        // An agreement time after the window end counts as age zero, not as negative.
        long ageMillis = Math.max(0L, Duration.between(agreedAt, end).toMillis());
        double windowsOld = (double) ageMillis / length.toMillis();
        // With a 5-minute window, a 20-minute-old agreement is 4 windows old and stretches by 2; a
        // 2-minute-old one gives sqrt(0.4), raised to 1.
        return Math.min(maxStretch(), Math.max(1.0, Math.sqrt(windowsOld)));
    }

    /** The largest stretch: the square root of how many windows fit in the look-back, at least 1. */
    double maxStretch() {
        // A 60-minute look-back over a 15-minute window fits 4 windows, so the stretch tops out at
        // 2.
        return Math.max(1.0, Math.sqrt((double) RatePolicy.LOOK_BACK.toMillis() / length.toMillis()));
    }
}
