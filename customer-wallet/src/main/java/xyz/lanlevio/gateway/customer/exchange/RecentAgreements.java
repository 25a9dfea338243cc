package xyz.lanlevio.gateway.customer.exchange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import xyz.lanlevio.gateway.api.port.BtcRate;

/**
 * The customer's own agreed prices inside an {@link AgreementWindow}, newest
 * first.
 *
 * {@code newestFirst} ends at the last <em>confirmed</em> move: older
 * agreements are dropped.
 *
 * {@code complete} says whether the agreements are
 * {@link #known(List, AgreementWindow) known}. A set that could not be read
 * ({@link #unreadable(List, AgreementWindow)}) admits no price when it is empty.
 */
record RecentAgreements(List<AgreedRate> newestFirst, AgreementWindow window,
        boolean complete) {

    RecentAgreements {
        // The list is sorted before trimming because the trim keeps everything up to the first
        // confirming entry and needs newest first. Sorting works on a copy, so the caller's list
        // is never reordered.
        newestFirst = sinceLastConfirmedMove(sortedNewestFirst(newestFirst));
        Objects.requireNonNull(window, "window");
    }

    /** The agreements are known. They may be none. */
    static RecentAgreements known(List<AgreedRate> agreements, AgreementWindow window) {
        return new RecentAgreements(agreements, window, true);
    }

    /** The customer's agreements could not be read; only {@code madeHere} are kept. */
    static RecentAgreements unreadable(List<AgreedRate> madeHere, AgreementWindow window) {
        return new RecentAgreements(madeHere, window, false);
    }

    boolean isEmpty() {
        return newestFirst.isEmpty();
    }

    boolean hasAgreementInWindow() {
        // An agreement fetched exactly at window.start() counts as inside the window; only
        // strictly earlier ones are excluded.
        return newestFirst.stream()
                .anyMatch(agreed -> !agreed.rate().fetchedAt().isBefore(window.start()));
    }

    /**
     * True if {@code price} keeps every agreed rate inside its own stretched tolerance.
     *
     * A known, empty agreement set passes for anything: nothing was agreed. An
     * <em>unknown</em> empty set passes nothing.
     */
    boolean admits(BtcRate price, double tolerance) {
        // Only an empty set reaches this. The complete flag alone decides it: true for known,
        // false for unreadable.
        if (isEmpty()) {
            return complete;
        }
        // Each agreement gets its own allowance, tolerance scaled by window.stretchFor(its fetch
        // time). Every agreement must pass, not just most.
        return newestFirst.stream()
                .allMatch(agreed -> PriceDistance.from(agreed.rate(), price)
                        <= tolerance * window.stretchFor(agreed.rate().fetchedAt()));
    }

    /** The furthest agreed rate from {@code price}, if any. */
    Optional<BtcRate> furthestFrom(BtcRate price) {
        return newestFirst.stream()
                .map(AgreedRate::rate)
                .max(Comparator.comparingDouble(agreed -> PriceDistance.from(agreed, price)));
    }

    private static List<AgreedRate> sortedNewestFirst(List<AgreedRate> agreements) {
        List<AgreedRate> sorted = new ArrayList<>(agreements);
        // List.sort is stable, so agreements with equal fetchedAt keep their input order.
        sorted.sort(Comparator.comparing((AgreedRate agreed) -> agreed.rate().fetchedAt()).reversed());
        return sorted;
    }

    /**
     * The prefix up to and including the <em>first</em> confirmed move, newest
     * first. The list is newest first, so that is the last confirmed move;
     * anything older is dropped.
     */
    private static List<AgreedRate> sinceLastConfirmedMove(List<AgreedRate> newestFirst) {
        List<AgreedRate> counted = new ArrayList<>();
        for (AgreedRate agreed : newestFirst) {
            // The confirming entry is added before the break, so it stays in the list. If none
            // confirms a move, the whole list is kept.
            counted.add(agreed);
            if (agreed.confirmsAnyMove()) {
                break;
            }
        }
        // The copy is unmodifiable, so the record's list cannot be changed from outside.
        return List.copyOf(counted);
    }
}
