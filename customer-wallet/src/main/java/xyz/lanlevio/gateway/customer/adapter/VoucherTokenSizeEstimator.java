package xyz.lanlevio.gateway.customer.adapter;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitPlan;

/**
 * Voucher redemption payload-size model for Cashu DM delivery.
 *
 * <p>A voucher amount fits iff it is at most {@link #MINT_MAX_AMOUNT_SATS}
 * and its proof set — built greedily from the largest denominations — at
 * {@link #CHARS_PER_PROOF} chars per proof stays within
 * {@link #budgetChars()}.
 */
public final class VoucherTokenSizeEstimator {

    /** Estimated encoded chars per proof. */
    public static final int CHARS_PER_PROOF = 1900;

    /** Fraction of the raw content limit used as payload budget. */
    private static final double SAFETY_FRACTION = 0.8;

    /** Upper bound for a single redeemable token amount, in sats. */
    public static final long MINT_MAX_AMOUNT_SATS = 10_000_000L;

    private VoucherTokenSizeEstimator() {
    }

    /**
     * Effective redemption payload budget in chars
     * (80% of a 256 KiB content limit).
     */
    public static int budgetChars() {
        // This is 80% of 262,144 chars (256 KiB): 209,715.2, truncated. At 1,900 chars per proof,
        // at most 110 proofs fit.
        return 209715;
    }

    /** Proof count for an amount using a greedy breakdown over the given denominations, or -1. */
    public static int proofCount(long amount, Collection<Integer> denominations) {
        // Zero or negative amounts need no proofs and count as representable.
        if (amount <= 0) {
            return 0;
        }
        List<Integer> sorted = denominations.stream()
                .filter(d -> d != null && d > 0).sorted(Comparator.<Integer>reverseOrder()).toList();
        long remaining = amount;
        int count = 0;
        for (int d : sorted) {
            while (d <= remaining) {
                remaining -= d;
                count++;
            }
        }
        // Example: 13 over {8,4,1} takes 8, 4 and 1 for 3 proofs. 3 over {2} leaves 1, so it
        // returns -1. Empty denominations also give -1 for any positive amount.
        return remaining == 0 ? count : -1; // -1 = not representable
    }

    /** Estimated redemption payload chars, or -1 if unrepresentable. */
    public static int estimateChars(long amount, Collection<Integer> denominations) {
        int proofs = proofCount(amount, denominations);
        return proofs < 0 ? -1 : proofs * CHARS_PER_PROOF;
    }

    /** True iff {@code amount} is within the mint cap and its payload fits the char budget. */
    public static boolean fits(long amount, Collection<Integer> denominations) {
        // The cap is checked before the greedy breakdown, so oversized amounts never reach
        // proofCount.
        if (amount > MINT_MAX_AMOUNT_SATS) {
            return false;
        }
        int chars = estimateChars(amount, denominations);
        return chars >= 0 && chars <= budgetChars();
    }

    /**
     * Largest amount {@code <= amount} that {@link #fits} — built greedily by
     * adding each denomination, largest first, for as long as the running
     * total still fits.
     */
    public static long largestFittingAmountAtOrBelow(long amount, Collection<Integer> denominations) {
        List<Integer> sorted = denominations.stream()
                .filter(d -> d != null && d > 0).sorted(Comparator.<Integer>reverseOrder()).toList();
        long best = 0L;
        for (int d : sorted) {
            // Each denomination is added while the total stays at or below amount and still fits.
            // For 13 over {8,4,2} this takes 8 then 4 and returns 12. Zero or negative amounts
            // return 0.
            for (long candidate = best + d; candidate <= amount && fits(candidate, sorted); candidate = best + d) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Equal-parts split of a face value. The only fitted quantity is the
     * largest face-value part, sized by its proportional token share
     * {@code token x largestPart / faceValueMinor}.
     *
     * <p>Emits the smallest N in {@code [2,8]} (and not above
     * {@code faceValueMinor}) whose largest part fits.
     *
     * @return ordered parts summing to {@code faceValueMinor}, or empty when no split fits
     */
    public static List<Long> splitFaceValue(long faceValueMinor, long tokenAmount,
                                            Collection<Integer> denominations) {
        if (faceValueMinor <= 0 || tokenAmount <= 0) return List.of();

        // If the whole token fits, the face value is left unsplit as a single part.
        if (fits(tokenAmount, denominations)) {
            return List.of(faceValueMinor);
        }
        // The n <= faceValueMinor bound means a face value of 3 tries only n = 2 and 3.
        for (int n = 2; n <= 8 && n <= faceValueMinor; n++) {
            long largestPart = VoucherSplitPlan.largestPart(faceValueMinor, n);
            // This is computed in double to avoid long overflow in the product. If the largest of
            // 2 parts of a 100 face value is 50, a 25,000,000 token needs round(25,000,000 × 50 /
            // 100) = 12,500,000 backing.
            long backingForLargest = Math.round((double) tokenAmount * largestPart / faceValueMinor);
            if (fits(backingForLargest, denominations)) {
                return VoucherSplitPlan.divide(faceValueMinor, n);
            }
        }
        return List.of();
    }
}
