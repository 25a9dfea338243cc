package xyz.lanlevio.gateway.rest.voucher;

import java.util.List;
import java.util.Optional;

/**
 * Utility for calculating optimal denominations and partitioning proofs.
 *
 * <p>This class helps with:
 * <ul>
 *   <li>Calculating optimal denominations for mint requests</li>
 *   <li>Finding which subset of proofs can satisfy a target amount</li>
 *   <li>Determining minimum proof counts for partitioning</li>
 * </ul>
 *
 * <p>Implementations should be thread-safe.
 */
public interface DenominationCalculator {

    /**
     * Calculate optimal denominations for a target amount.
     *
     * <p>Returns a list of power-of-2 amounts that sum to the target.
     * This minimizes the number of new proofs created when minting.
     *
     * <p>Example: 13 units returns [8, 4, 1] (8 + 4 + 1 = 13)
     *
     * @param amount the target amount (must be positive)
     * @return list of power-of-2 amounts, ordered largest to smallest
     * @throws IllegalArgumentException if amount is not positive
     */
    List<Long> calculateOptimal(long amount);

    /**
     * Check if a subset of proofs can exactly cover the target amount.
     *
     * <p>This determines whether any combination of the provided proof
     * amounts (each used at most once) can sum to exactly the target.
     *
     * @param proofAmounts amounts of available proofs
     * @param target the exact amount needed
     * @return true if an exact partition exists
     */
    boolean canPartitionExactly(List<Long> proofAmounts, long target);

    /**
     * Find proofs that can be used for a partitioned operation.
     *
     * <p>Returns the indices of proofs to use (not amounts) whose
     * sum equals the target. Useful for swapping only a portion
     * of proofs without including extras.
     *
     * <p>If no exact partition is found, returns empty.
     *
     * @param proofAmounts amounts of available proofs
     * @param target the exact amount needed
     * @return indices of proofs to use, or empty if no exact partition
     */
    Optional<List<Integer>> findExactPartition(List<Long> proofAmounts, long target);

    /**
     * Get the minimum number of proofs needed to represent an amount.
     *
     * <p>For power-of-2 denominations, this is the number of 1-bits
     * in the binary representation.
     *
     * <p>Example: 13 = 1101 in binary, so k(13) = 3 (three 1-bits)
     *
     * @param amount the target amount
     * @return minimum number of proofs needed
     */
    int getMinimumProofCount(long amount);
}
