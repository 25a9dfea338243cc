package xyz.lanlevio.gateway.core.voucher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link DenominationCalculator}.
 *
 * <h2>Algorithm Overview</h2>
 * <ul>
 *   <li><b>Optimal calculation</b>: Uses a bit-based greedy algorithm that mirrors
 *       binary representation, producing the minimum number of tokens</li>
 *   <li><b>Constrained calculation</b>: Uses a greedy algorithm (largest denomination
 *       first) without backtracking</li>
 *   <li><b>Partition finding</b>: Uses subset sum dynamic programming (DP) for
 *       canPartitionExactly and brute force for findExactPartition</li>
 * </ul>
 *
 * <h2>Performance Considerations</h2>
 * <ul>
 *   <li>calculateOptimal is O(log n) where n is the amount</li>
 *   <li>canPartitionExactly is O(2^n) worst case but uses DP for practical cases</li>
 *   <li>findExactPartition uses brute force up to 20 proofs, greedy beyond that</li>
 * </ul>
 *
 */
public class DefaultDenominationCalculator implements DenominationCalculator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDenominationCalculator.class);

    /**
     * Maximum number of proofs for exact brute-force search.
     * Beyond this, we use greedy approximation to avoid exponential blowup.
     */
    private static final int MAX_PROOFS_FOR_EXACT_SEARCH = 20;

    @Override
    public List<Long> calculateOptimal(long amount) {
        // Zero is rejected rather than answered with an empty list; only positive amounts are
        // decomposed.
        if (amount <= 0) {
            throw new IllegalArgumentException("Amount must be positive, got: " + amount);
        }

        List<Long> denominations = new ArrayList<>();
        long remaining = amount;

        // Use highest power of 2 <= remaining at each step
        // This produces the binary representation as denominations
        while (remaining > 0) {
            // Each step clears the highest set bit, so the loop runs once per set bit and yields
            // strictly decreasing powers of two, e.g. 100 gives 64, 32, 4.
            long denomination = Long.highestOneBit(remaining);
            denominations.add(denomination);
            remaining -= denomination;
        }

        LOGGER.debug("denomination_calculator calculated_optimal amount={} denominations={}",
                amount, denominations);

        return Collections.unmodifiableList(denominations);
    }

    @Override
    public List<Long> calculateOptimal(long amount, List<Long> availableDenominations) {
        if (amount <= 0) {
            throw new IllegalArgumentException("Amount must be positive, got: " + amount);
        }

        if (availableDenominations == null || availableDenominations.isEmpty()) {
            throw new IllegalArgumentException("Available denominations must not be empty");
        }

        // Sort denominations in descending order (greedy approach)
        List<Long> sorted = availableDenominations.stream()
                .filter(d -> d > 0)
                .distinct()
                .sorted(Collections.reverseOrder())
                .toList();

        // Zero and negative entries are filtered out before this point because a zero denomination
        // would keep `remaining >= denom` true forever in the loop below. Duplicates are removed
        // so each value is tried once.
        if (sorted.isEmpty()) {
            throw new IllegalArgumentException("No positive denominations available");
        }

        List<Long> denominations = new ArrayList<>();
        long remaining = amount;

        // Greedy algorithm: use largest denomination first
        for (Long denom : sorted) {
            // There is no backtracking. For amount 6 with [4, 3], this takes 4, leaves 2 and
            // throws below, even though 3 + 3 would sum to 6.
            while (remaining >= denom) {
                denominations.add(denom);
                remaining -= denom;
            }
        }

        // The message lists the filtered, sorted denominations, not the caller's original list.
        if (remaining > 0) {
            // Cannot represent the exact amount with available denominations
            throw new IllegalArgumentException(
                    String.format("Amount %d cannot be exactly represented with available denominations %s (remainder: %d)",
                            amount, sorted, remaining));
        }

        LOGGER.debug("denomination_calculator calculated_optimal_constrained amount={} denominations={}",
                amount, denominations);

        return Collections.unmodifiableList(denominations);
    }

    @Override
    public boolean canPartitionExactly(List<Long> proofAmounts, long target) {
        // With no proofs, only a zero target can be met, by the empty subset.
        if (proofAmounts == null || proofAmounts.isEmpty()) {
            return target == 0;
        }

        if (target <= 0) {
            // Target 0 is trivially achievable with empty subset
            return target == 0;
        }

        // Check total sum first (quick rejection)
        long total = proofAmounts.stream().mapToLong(Long::longValue).sum();
        if (total < target) {
            return false;
        }

        // The full set is the subset, so the table is skipped.
        if (total == target) {
            // Must use all proofs
            return true;
        }

        // Use dynamic programming for subset sum problem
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

        // Check total sum first
        long total = proofAmounts.stream().mapToLong(Long::longValue).sum();
        if (total < target) {
            return Optional.empty();
        }

        if (total == target) {
            // All proofs match
            List<Integer> allIndices = new ArrayList<>();
            for (int i = 0; i < proofAmounts.size(); i++) {
                allIndices.add(i);
            }
            return Optional.of(allIndices);
        }

        // For small proof sets, use brute force
        if (proofAmounts.size() <= MAX_PROOFS_FOR_EXACT_SEARCH) {
            return findExactPartitionBruteForce(proofAmounts, target);
        }

        // For larger sets, use greedy approximation
        return findExactPartitionGreedy(proofAmounts, target);
    }

    @Override
    public int getMinimumProofCount(long amount) {
        // Zero and negative amounts both report 0 proofs.
        if (amount <= 0) {
            return 0;
        }
        // Number of set bits in binary representation
        return Long.bitCount(amount);
    }

    /**
     * Uses dynamic programming to check if a subset of amounts sums to target.
     *
     * @param amounts List of amounts
     * @param target Target sum
     * @return true if a subset sums to target
     */
    private boolean subsetSumExists(List<Long> amounts, long target) {
        // Use a boolean array for DP
        // dp[i][j] = true if first i amounts can sum to j
        // We optimize to 1D since we only need current row

        // The table is only built for targets below 2^MAX_PROOFS_FOR_EXACT_SEARCH
        if (target >= (1L << MAX_PROOFS_FOR_EXACT_SEARCH)) {
            // For very large targets, fall back to the capped partition search
            return findExactPartition(amounts, target).isPresent();
        }

        // The table holds target + 1 flags, so memory grows with the target value, not with the
        // number of proofs.
        int t = (int) target;
        boolean[] dp = new boolean[t + 1];
        dp[0] = true; // Empty subset sums to 0

        for (Long amount : amounts) {
            // Process in reverse to avoid using same element twice
            if (amount > t) {
                // An amount above the target cannot belong to any subset that sums to it.
                continue;
            }
            int a = amount.intValue();
            // Walking j downward means dp[j - a] still reflects only earlier proofs. Walking
            // upward with a single proof of 4 and target 8 would set dp[4] and then dp[8],
            // counting that proof twice.
            for (int j = t; j >= a; j--) {
                if (dp[j - a]) {
                    dp[j] = true;
                }
            }

            // Early termination if target reachable
            if (dp[t]) {
                return true;
            }
        }

        return dp[t];
    }

    /**
     * Finds an exact partition using brute force search.
     * Enumerates index combinations of increasing size.
     *
     * @param amounts List of amounts
     * @param target Target sum
     * @return Optional indices forming exact partition
     */
    private Optional<List<Integer>> findExactPartitionBruteForce(List<Long> amounts, long target) {
        int n = amounts.size();

        // Try all subsets, smallest first
        for (int size = 1; size <= n; size++) {
            // Sizes are tried in ascending order, so the first hit uses the fewest proofs. The
            // worst case visits all 2^n subsets, about 1,048,576 at the 20-proof cap.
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
     * Finds a subset of given size that sums to target.
     */
    private Optional<List<Integer>> findSubsetOfSize(List<Long> amounts, long target, int size) {
        int n = amounts.size();

        // Generate combinations of indices
        int[] indices = new int[size];
        // The search starts from the first combination in lexicographic order, [0, 1, ...,
        // size-1].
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
            // Position i can hold at most n - size + i. For n=5 and size=3, the last combination
            // is [2, 3, 4].
            while (i >= 0 && indices[i] == n - size + i) {
                i--;
            }

            // Every combination of this size has been summed.
            if (i < 0) {
                break; // No more combinations
            }

            // Bumping one position and resetting the tail to consecutive values keeps the indices
            // strictly increasing. Each combination is therefore seen once, and the returned
            // indices are ascending.
            indices[i]++;
            for (int j = i + 1; j < size; j++) {
                indices[j] = indices[j - 1] + 1;
            }
        }

        return Optional.empty();
    }

    /**
     * Finds an exact partition using greedy approximation.
     * May not find a solution even if one exists.
     */
    private Optional<List<Integer>> findExactPartitionGreedy(List<Long> amounts, long target) {
        // Create index-amount pairs sorted descending
        List<IndexedAmount> indexed = new ArrayList<>();
        for (int i = 0; i < amounts.size(); i++) {
            indexed.add(new IndexedAmount(i, amounts.get(i)));
        }
        // Largest first. List.sort is stable, so equal amounts keep their original index order.
        indexed.sort((a, b) -> Long.compare(b.amount, a.amount));

        List<Integer> selected = new ArrayList<>();
        long remaining = target;

        for (IndexedAmount ia : indexed) {
            // Skipping amounts that do not fit can miss answers. For [5, 4, 3] and target 7, this
            // takes 5, nothing fits the remaining 2, and it returns empty although 4 + 3 = 7.
            if (ia.amount <= remaining) {
                selected.add(ia.index);
                remaining -= ia.amount;
                if (remaining == 0) {
                    // Indices are returned ascending, like the brute-force result, rather than in
                    // pick order.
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
     * Helper record for tracking index and amount together.
     */
    private record IndexedAmount(int index, long amount) {}
}
