package xyz.lanlevio.gateway.customer.exchange;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** A point in {@link System#nanoTime()} time by which a fetch must be done. */
record Deadline(long atNanos) {

    static Deadline after(Duration budget) {
        // nanoTime ignores wall-clock changes, so a clock adjustment cannot stretch or cut the
        // budget.
        return new Deadline(System.nanoTime() + budget.toNanos());
    }

    /** Whole milliseconds the caller may still wait, never negative. */
    long remainingMillis() {
        // Subtracting before comparing stays correct across nanoTime overflow; a passed deadline
        // gives 0, and part milliseconds are dropped.
        return Math.max(0, TimeUnit.NANOSECONDS.toMillis(atNanos - System.nanoTime()));
    }
}
