package xyz.lanlevio.gateway.customer.exchange;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.port.BtcRate;

/**
 * What the gateway may compare a fresh reading against: the agreements closed within the
 * look-back, <b>plus</b> each currency's anchor agreement even when it is older.
 *
 * <p>Agreements this process closes itself are also held in memory, so that when the
 * store cannot be read (or is too slow) the gateway still has its own agreements and the
 * last anchor it read to judge by.
 */
final class AgreementHistory {

    private static final Logger log = LoggerFactory.getLogger(AgreementHistory.class);

    private final AgreementStore store;
    private final Duration fullWeightFor;
    private final Clock clock;

    /** Agreements this process closed itself, held till the look-back has no use for them. */
    private final Map<String, List<AgreedRate>> madeHere = new ConcurrentHashMap<>();
    /** Of those, the ones the store has not yet confirmed taking. */
    private final Map<String, List<AgreedRate>> notYetRecorded = new ConcurrentHashMap<>();

    /** The last anchor read from the store per currency, used when the store is unreadable. */
    private final Map<String, AgreedRate> lastAnchorRead = new ConcurrentHashMap<>();

    AgreementHistory(AgreementStore store, Duration fullWeightFor, Clock clock) {
        this.store = Objects.requireNonNull(store, "store");
        this.fullWeightFor = Objects.requireNonNull(fullWeightFor, "fullWeightFor");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * What the gateway may compare against, read from the store plus the agreements not yet
     * recorded there; falls back on memory if the store read fails.
     */
    RecentAgreements recent(String currency) {
        AgreementWindow window = windowEndingNow();
        try {
            // The store answered, so the result is marked known even when it holds no agreements.
            return RecentAgreements.known(stored(currency, window), window);
        } catch (RuntimeException unreadable) {
            log.warn("btc_rate_agreements_unreadable currency={} reason=error error={}",
                    currency, unreadable.getMessage());
            // Any runtime failure of the store read lowers the result to this process's memory
            // instead of failing the fetch.
            return fromMemory(currency, window);
        }
    }

    /** Falls back on what it remembers because the read did not come back in time. */
    RecentAgreements recentAfterReadTimeout(String currency) {
        log.warn("btc_rate_agreements_unreadable currency={} reason=timeout", currency);
        return fromMemory(currency, windowEndingNow());
    }

    /** Holds a fresh agreement till the store confirms it. */
    void rememberHere(String currency, AgreedRate agreed) {
        Instant since = lookBackStart(clock.instant());
        // compute is atomic per key, so concurrent calls for one currency cannot lose an
        // agreement; entries older than the look-back are dropped on each append.
        madeHere.compute(currency, (unit, held) -> appendedSince(held, agreed, since));
        // Also held here until the store confirms it, so reads made meanwhile still see it;
        // madeHere keeps it after that for the fallback.
        notYetRecorded.compute(currency, (unit, held) -> appendedSince(held, agreed, since));
    }

    void record(String currency, AgreedRate agreed) {
        // Cleared from notYetRecorded only after the store call returns; if it throws, the
        // agreement stays and is merged into later reads.
        store.recordAgreed(currency, agreed);
        notYetRecorded.computeIfPresent(currency, (unit, held) -> without(held, agreed));
    }

    private List<AgreedRate> stored(String currency, AgreementWindow window) {
        Instant lookBackStart = lookBackStart(window.end());
        // Taken before the store reads, so an agreement recorded in between shows up twice rather
        // than not at all.
        List<AgreedRate> unrecorded = heldSince(notYetRecorded, currency, lookBackStart);
        // The anchor is read on its own, over the longer anchor horizon.
        Optional<AgreedRate> anchor = store.anchor(currency, window.end().minus(RatePolicy.ANCHOR_HORIZON));
        // An absent anchor leaves the last one read in place for the fallback.
        anchor.ifPresent(found -> lastAnchorRead.put(currency, found));
        // The rest is read from the anchor's time if that is later than the look-back start.
        List<AgreedRate> known = new ArrayList<>(store.agreedSince(currency, readFrom(anchor, lookBackStart)));
        known.addAll(unrecorded);
        // The anchor may predate the look-back start, and then agreedSince does not return it.
        withAnchor(known, anchor);
        return known;
    }

    /** Only what this process saw itself, plus its memory of the last anchor actually read. */
    private RecentAgreements fromMemory(String currency, AgreementWindow window) {
        // Only agreements this process closed itself within the look-back, recorded or not.
        List<AgreedRate> held = new ArrayList<>(heldSince(madeHere, currency, lookBackStart(window.end())));
        withAnchor(held, Optional.ofNullable(lastAnchorRead.get(currency)));
        return RecentAgreements.unreadable(held, window);
    }

    private static Instant readFrom(Optional<AgreedRate> anchor, Instant lookBackStart) {
        // With the look-back starting 60 minutes ago, an anchor from 20 minutes ago moves the read
        // to 20 minutes ago; one from 90 minutes ago leaves it at 60.
        return anchor.map(AgreedRate::rate)
                .map(rate -> rate.fetchedAt().isAfter(lookBackStart) ? rate.fetchedAt() : lookBackStart)
                .orElse(lookBackStart);
    }

    private static void withAnchor(List<AgreedRate> agreements, Optional<AgreedRate> anchor) {
        // Relies on record equality over price, source, time and source count to avoid adding the
        // anchor twice.
        anchor.filter(found -> !agreements.contains(found)).ifPresent(agreements::add);
    }

    private AgreementWindow windowEndingNow() {
        return new AgreementWindow(clock.instant(), fullWeightFor);
    }

    private static Instant lookBackStart(Instant now) {
        return now.minus(RatePolicy.LOOK_BACK);
    }

    private static List<AgreedRate> heldSince(Map<String, List<AgreedRate>> held, String currency, Instant since) {
        return held.getOrDefault(currency, List.of()).stream()
                .filter(agreed -> !agreed.rate().fetchedAt().isBefore(since))
                .toList();
    }

    private static List<AgreedRate> appendedSince(
            List<AgreedRate> held, AgreedRate agreed, Instant since) {
        List<AgreedRate> kept = new ArrayList<>();
        if (held != null) {
            // Pruning happens only here, on append, so a currency that stops agreeing keeps its
            // last entries.
            held.stream().filter(earlier -> !earlier.rate().fetchedAt().isBefore(since)).forEach(kept::add);
        }
        kept.add(agreed);
        // An immutable copy, so a reader holding the old list is unaffected by a concurrent
        // append.
        return List.copyOf(kept);
    }

    private static List<AgreedRate> without(List<AgreedRate> held, AgreedRate recorded) {
        List<AgreedRate> remaining = held.stream()
                .filter(agreed -> !agreed.equals(recorded))
                .toList();
        // Returning null removes the key, so an empty list is never left in the map.
        return remaining.isEmpty() ? null : remaining;
    }
}
