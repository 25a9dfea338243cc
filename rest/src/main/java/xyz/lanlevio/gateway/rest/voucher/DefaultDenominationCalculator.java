package xyz.lanlevio.gateway.rest.voucher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link DenominationCalculator} using a greedy
 * selection algorithm.
 *
 * <p>The algorithm works by:
 * <ol>
 *   <li>For optimal denominations: Decomposing the amount into powers of 2</li>
 *   <li>For exact partition: Using a bounded subset-sum search</li>
 * </ol>
 *
 * <p>This implementation is thread-safe as it maintains no mutable state.
 */
public class DefaultDenominationCalculator implements DenominationCalculator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDenominationCalculator.class);

    /** Maximum number of proofs to search for exact partition. */
    private static final int MAX_PROOFS_FOR_EXACT_SEARCH = 20;

    /**
     * Emits one power of 2 per set bit of the amount, largest first. For example, 13 (binary 1101)
     * gives [8, 4, 1]. Zero and negative amounts are rejected before the loop.
     */
    @Override
    public List<Long> calculateOptimal(long amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Amount must be positive, got: " + amount);
        }

        List<Long> denominations = new ArrayList<>();
        long remaining = amount;

        // Greedy decomposition into powers of 2
        while (remaining > 0) {
            // Find the highest power of 2 that fits
            long highestPowerOf2 = Long.highestOneBit(remaining);
            // Subtracting the top set bit clears it. The loop therefore runs once per 1-bit, at
            // most 63 times for a positive long.
            denominations.add(highestPowerOf2);
            remaining -= highestPowerOf2;
        }

        LOGGER.debug("denomination_calculator calculated_optimal amount={} denominations={}",
                amount, denominations);

        // The result is read-only. Its size always equals getMinimumProofCount(amount).
        return Collections.unmodifiableList(denominations);
    }

    @Override
    public boolean canPartitionExactly(List<Long> proofAmounts, long target) {
        // With no proofs, only a zero target is met, by choosing nothing.
        if (proofAmounts == null || proofAmounts.isEmpty()) {
            return target == 0;
        }

        // A zero target is met by the empty subset. A negative target is never met.
        if (target <= 0) {
            return target == 0;
        }

        // Quick check: total must be >= target
        long total = proofAmounts.stream().mapToLong(Long::longValue).sum();
        if (total < target) {
            return false;
        }

        // Quick check: if total == target, all proofs must be used
        if (total == target) {
            // The sum of every proof equals the target, so taking all of them is a valid
            // partition.
            return true;
        }

        // Use dynamic programming for subset sum
        return subsetSumExists(proofAmounts, target);
    }

    @Override
    public Optional<List<Integer>> findExactPartition(List<Long> proofAmounts, long target) {
        if (proofAmounts == null || proofAmounts.isEmpty()) {
            return target == 0 ? Optional.of(Collections.emptyList()) : Optional.empty();
        }

        if (target <= 0) {
            return target == 0 ? Optional.of(Collections.emptyList()) : Optional.empty();
        }

        // Quick check: total must be >= target
        long total = proofAmounts.stream().mapToLong(Long::longValue).sum();
        if (total < target) {
            return Optional.empty();
        }

        // If total == target, all proofs are needed
        if (total == target) {
            List<Integer> allIndices = new ArrayList<>();
            for (int i = 0; i < proofAmounts.size(); i++) {
                allIndices.add(i);
            }
            return Optional.of(allIndices);
        }

        // For small sets, use brute force
        if (proofAmounts.size() <= MAX_PROOFS_FOR_EXACT_SEARCH) {
            return findExactPartitionBruteForce(proofAmounts, target);
        }

        // For larger sets, use greedy heuristic
        return findExactPartitionGreedy(proofAmounts, target);
    }

    @Override
    public int getMinimumProofCount(long amount) {
        if (amount <= 0) {
            return 0;
        }
        // Same count as the size of calculateOptimal's list. For example, 13 = 1101 gives 3.
        return Long.bitCount(amount);
    }

    /**
     * Check if a subset sum exists using dynamic programming.
     *
     * <p>Uses a boolean array DP where dp[i] represents whether sum i is achievable.
     *
     * @param amounts the values to choose from
     * @param target the target sum
     * @return true if such a subset exists
     */
    private boolean subsetSumExists(List<Long> amounts, long target) {
        // The table needs target + 1 entries, so it is only built for targets below
        // 2^MAX_PROOFS_FOR_EXACT_SEARCH. Larger targets use the bounded search instead.
        if (target >= (1L << MAX_PROOFS_FOR_EXACT_SEARCH)) {
            // For very large targets, fall back to the bounded search
            return findExactPartition(amounts, target).isPresent();
        }

        int t = (int) target;
        boolean[] dp = new boolean[t + 1];
        dp[0] = true;

        for (Long amount : amounts) {
            // A proof larger than the target can never be part of the subset.
            if (amount > t) {
                continue;
            }
            int a = amount.intValue();
            // Traverse backwards to avoid using the same element twice
            for (int j = t; j >= a; j--) {
                if (dp[j - a]) {
                    dp[j] = true;
                }
            }
            // Early termination if we found the target
            if (dp[t]) {
                return true;
            }
        }

        return dp[t];
    }

    /**
     * Find exact partition using brute force (exhaustive search).
     *
     * <p>Tries all subsets to find one that sums to target.
     * Only suitable for small proof sets.
     *
     * @param amounts the proof amounts
     * @param target the target sum
     * @return indices of proofs that sum to target, or empty
     */
    private Optional<List<Integer>> findExactPartitionBruteForce(List<Long> amounts, long target) {
        int n = amounts.size();

        // Try all subsets (2^n combinations)
        for (int size = 1; size <= n; size++) {
            Optional<List<Integer>> result = findSubsetOfSize(amounts, target, size);
            if (result.isPresent()) {
                LOGGER.debug("denomination_calculator found_exact_partition target={} indices={}",
                        target, result.get());
                return result;
            }
        }

        return Optional.empty();
    }

    /**
     * Find a subset of a specific size that sums to target.
     */
    private Optional<List<Integer>> findSubsetOfSize(List<Long> amounts, long target, int size) {
        // Enumerates index combinations in ascending lexicographic order. Indices within a
        // combination are always strictly increasing. For n = 5 and size = 3, the order runs from
        // [0, 1, 2] to [2, 3, 4].
        int n = amounts.size();
        int[] indices = new int[size];

        // Initialize first combination
        for (int i = 0; i < size; i++) {
            indices[i] = i;
        }

        while (true) {
            // Check current combination
            long sum = 0;
            for (int idx : indices) {
                sum += amounts.get(idx);
            }

            if (sum == target) {
                List<Integer> result = new ArrayList<>();
                for (int idx : indices) {
                    result.add(idx);
                }
                return Optional.of(result);
            }

            // Generate next combination
            int i = size - 1;
            // Position i is exhausted when it holds its largest allowed index, n - size + i.
            while (i >= 0 && indices[i] == n - size + i) {
                i--;
            }

            if (i < 0) {
                break; // No more combinations
            }

            indices[i]++;
            // Positions after the advanced one restart as consecutive indices, which keeps the
            // array strictly increasing.
            for (int j = i + 1; j < size; j++) {
                indices[j] = indices[j - 1] + 1;
            }
        }

        return Optional.empty();
    }

    /**
     * Find exact partition using a greedy heuristic.
     *
     * <p>This is faster than brute force but may not find a solution
     * even when one exists. Used for larger proof sets.
     *
     * @param amounts the proof amounts
     * @param target the target sum
     * @return indices of proofs that sum to target, or empty
     */
    private Optional<List<Integer>> findExactPartitionGreedy(List<Long> amounts, long target) {
        // Create indexed list sorted by amount descending
        List<IndexedAmount> indexed = new ArrayList<>();
        for (int i = 0; i < amounts.size(); i++) {
            indexed.add(new IndexedAmount(i, amounts.get(i)));
        }
        // List.sort is stable, so equal amounts keep their original index order.
        indexed.sort((a, b) -> Long.compare(b.amount, a.amount));

        // Greedy: pick largest proofs that don't exceed remaining target
        List<Integer> selected = new ArrayList<>();
        long remaining = target;

        for (IndexedAmount ia : indexed) {
            if (ia.amount <= remaining) {
                selected.add(ia.index);
                remaining -= ia.amount;
                if (remaining == 0) {
                    // Indices are returned ascending, matching the order the exhaustive search
                    // produces.
                    Collections.sort(selected);
                    LOGGER.debug("denomination_calculator found_greedy_partition target={} indices={}",
                            target, selected);
                    return Optional.of(selected);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Helper record to track original indices when sorting.
     */
    private record IndexedAmount(int index, long amount) {}
}
