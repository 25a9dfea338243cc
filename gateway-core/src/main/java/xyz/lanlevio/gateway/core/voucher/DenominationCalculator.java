package xyz.lanlevio.gateway.core.voucher;

import java.util.List;
import java.util.Optional;

/**
 * Calculates optimal denomination decomposition for Cashu ecash amounts.
 *
 * <h2>Background</h2>
 * <p>Cashu uses power-of-2 denominations (1, 2, 4, 8, ...).
 * Any amount can be decomposed into a unique set of denominations that sum to that amount.
 * This is the binary representation of the amount.
 *
 * <h2>Use Cases</h2>
 * <ul>
 *   <li><b>Minting:</b> Calculate optimal tokens for an amount</li>
 *   <li><b>Splitting:</b> Determine proofs to select for a specific amount</li>
 *   <li><b>Combining:</b> Check if existing proofs can form a target amount</li>
 *   <li><b>Change:</b> Return optimal change after payment</li>
 * </ul>
 *
 * <h2>Thread Safety</h2>
 * <p>Implementations must be thread-safe.
 *
 */
public interface DenominationCalculator {

    /**
     * Calculates the optimal set of denominations for the given amount.
     *
     * <p>The optimal decomposition uses the smallest number of tokens,
     * using the largest denominations first (greedy algorithm).
     * For power-of-2 denominations, this is the binary representation.
     *
     * <h3>Examples</h3>
     * <pre>
     * calculateOptimal(100) → [64, 32, 4]       // 64 + 32 + 4 = 100
     * calculateOptimal(1000) → [512, 256, 128, 64, 32, 8] // binary: 1111101000
     * calculateOptimal(7) → [4, 2, 1]           // binary: 111
     * </pre>
     *
     * @param amount The target amount (must be positive)
     * @return Ordered list of denominations (largest first), never null
     * @throws IllegalArgumentException if amount is not positive
     */
    List<Long> calculateOptimal(long amount);

    /**
     * Calculates the optimal set of denominations constrained to available denominations.
     *
     * <p>Similar to {@link #calculateOptimal(long)} but uses only denominations
     * from the provided list. Useful when the mint only supports certain denominations.
     *
     * <p>The algorithm uses a greedy approach: repeatedly take the largest denomination
     * that doesn't exceed the remaining amount.
     *
     * @param amount The target amount (must be positive)
     * @param availableDenominations List of supported denominations (must not be empty)
     * @return Ordered list of denominations (largest first)
     * @throws IllegalArgumentException if amount is non-positive or cannot be exactly represented
     */
    List<Long> calculateOptimal(long amount, List<Long> availableDenominations);

    /**
     * Checks if a subset of the given amounts can exactly equal the target.
     *
     * <p>This uses the subset sum problem. For small proof sets, an exact
     * algorithm is used. For larger sets, a greedy approximation may be used.
     *
     * <h3>Example</h3>
     * <pre>
     * // Proofs: [1, 2, 4, 8, 16] = 31 total
     * canPartitionExactly([1, 2, 4, 8, 16], 12) → true  (4 + 8)
     * canPartitionExactly([1, 2, 4, 8, 16], 31) → true  (all)
     * canPartitionExactly([4, 8], 100) → false           (max is 12)
     * </pre>
     *
     * @param proofAmounts List of proof amounts to check against
     * @param target The target amount to find a partition for
     * @return true if a subset of proofAmounts sums exactly to target
     */
    boolean canPartitionExactly(List<Long> proofAmounts, long target);

    /**
     * Finds the indices of proofs that exactly sum to the target amount.
     *
     * <p>If an exact partition exists, returns the indices of proofs
     * that sum to the target. The partition is not necessarily unique;
     * implementations may return any valid partition.
     *
     * <h3>Example</h3>
     * <pre>
     * Input: [4, 8, 16], target=12
     * Output: Optional[[0, 1]]  // proofs at indices 0 and 1 (4 + 8 = 12)
     *
     * Input: [4, 8, 16], target=100
     * Output: Optional.empty()  // cannot partition
     * </pre>
     *
     * @param proofAmounts List of proof amounts
     * @param target The target amount
     * @return Optional containing list of indices if exact partition found, empty otherwise
     */
    Optional<List<Integer>> findExactPartition(List<Long> proofAmounts, long target);

    /**
     * Returns the minimum number of proofs needed to represent an amount.
     *
     * <p>This is the popcount (number of set bits) of the binary representation.
     *
     * @param amount The target amount
     * @return Minimum number of proofs needed, 0 if amount is 0
     */
    int getMinimumProofCount(long amount);
}
