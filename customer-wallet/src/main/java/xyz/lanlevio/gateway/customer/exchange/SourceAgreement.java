package xyz.lanlevio.gateway.customer.exchange;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import xyz.lanlevio.gateway.api.port.BtcRate;

/**
 * Settles one price from several sources' answers.
 *
 * {@link #among(List, double)} returns the median of the largest group of
 * answers that lie within the tolerance of the group's lowest-priced answer.
 * If several groups are equally large and not exactly one of them is
 * {@link #isTight(List, double) tight}, there is no group to settle on and the
 * call is empty rather than a guess. A single answer is never consensus.
 */
final class SourceAgreement {

    private SourceAgreement() {
    }

    /**
     * The median of the chosen group, if it holds at least two answers.
     */
    static Optional<AgreedRate> among(List<BtcRate> answers, double tolerance) {
        // Sorting by price makes every candidate group a contiguous run. The unsorted answers are
        // kept because they give the order of source names.
        List<BtcRate> byPrice = answers.stream().sorted(Comparator.comparingDouble(BtcRate::btcPrice)).toList();
        Optional<List<BtcRate>> eligibleAnswers = chosenGroup(largestGroups(byPrice, tolerance), tolerance);
        // A group of one is dropped here, so a lone answer never becomes an agreed rate. No
        // answers at all gives no groups and an empty result.
        return eligibleAnswers.filter(group -> group.size() >= 2)
                .map(group -> new AgreedRate(medianOf(group, answers), weightOf(group, tolerance)));
    }

    /**
     * A tight group counts every member; a looser one counts at most two.
     */
    private static int weightOf(List<BtcRate> group, double tolerance) {
        // A tight group of four weighs 4; a loose group of four weighs only 2.
        return isTight(group, tolerance) ? group.size() : Math.min(group.size(), 2);
    }

    private static Optional<List<BtcRate>> chosenGroup(List<List<BtcRate>> largest, double tolerance) {
        // A single largest group is taken whether or not it is tight.
        if (largest.size() == 1) {
            return Optional.of(largest.get(0));
        }
        // Several groups are equally large: settle only if exactly one of them is tight.
        List<List<BtcRate>> tight = largest.stream().filter(group -> isTight(group, tolerance)).toList();
        return tight.size() == 1 ? Optional.of(tight.get(0)) : Optional.empty();
    }

    /**
     * A group is tight when its whole spread is at most half the tolerance.
     */
    private static boolean isTight(List<BtcRate> sortedGroup, double tolerance) {
        // With tolerance 0.02 a group is tight only if its spread is at most 0.01.
        return spread(sortedGroup) <= tolerance / 2.0;
    }

    /**
     * For each answer in price order, the run of answers within the tolerance of
     * it; only the largest runs are kept.
     */
    private static List<List<BtcRate>> largestGroups(List<BtcRate> byPrice, double tolerance) {
        List<List<BtcRate>> groups = new ArrayList<>();
        // Every answer starts its own run, so runs overlap. Sorted prices 100, 101, 102, 110 with
        // room for 2 give runs [100..102], [101,102], [102], [110]. Only the first is kept.
        for (int low = 0; low < byPrice.size(); low++) {
            List<BtcRate> group = byPrice.subList(low, highestWithin(byPrice, low, tolerance) + 1);
            // A longer run discards every kept run. A run of equal length joins them as a tie, and
            // shorter runs are ignored.
            if (!groups.isEmpty() && group.size() > groups.get(0).size()) {
                groups.clear();
            }
            if (groups.isEmpty() || group.size() == groups.get(0).size()) {
                groups.add(group);
            }
        }
        return groups;
    }

    /** The highest index whose answer lies within the tolerance of {@code byPrice.get(low)}. */
    private static int highestWithin(List<BtcRate> byPrice, int low, double tolerance) {
        int high = low;
        // Distance is measured from the run's lowest answer, not its neighbour, so small steps
        // cannot chain into a wide run. Because prices are sorted, the first answer out of reach
        // ends the run.
        while (high + 1 < byPrice.size() && PriceDistance.spread(byPrice.get(low), byPrice.get(high + 1)) <= tolerance) {
            high++;
        }
        return high;
    }

    private static double spread(List<BtcRate> sortedGroup) {
        // This needs a price-sorted group, so the first and last members are the extremes.
        return PriceDistance.spread(sortedGroup.get(0), sortedGroup.get(sortedGroup.size() - 1));
    }

    private static BtcRate medianOf(List<BtcRate> group, List<BtcRate> inPreferenceOrder) {
        // An even group averages its two middle prices: 100, 102, 104, 106 gives 103.
        int middle = group.size() / 2;
        double median = group.size() % 2 == 1
                ? group.get(middle).btcPrice()
                : (group.get(middle - 1).btcPrice() + group.get(middle).btcPrice()) / 2.0;
        // Source names follow the order of the original answers, not price order.
        String sources = inPreferenceOrder.stream()
                .filter(group::contains)
                .map(BtcRate::source)
                .collect(Collectors.joining(","));
        // The agreed rate carries its oldest member's fetch time, so it never looks fresher than
        // its stalest input. orElseThrow cannot fire: only groups of two or more get here.
        Instant oldest = group.stream().map(BtcRate::fetchedAt).min(Comparator.naturalOrder()).orElseThrow();
        return new BtcRate(median, sources, oldest);
    }

}
