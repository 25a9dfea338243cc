package xyz.lanlevio.gateway.api.dto.voucher;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure planner for splitting one accounting value into equal safe coupons.
 */
public final class VoucherSplitPlan {

    /** Ceiling for automatic decomposition. */
    public static final int MAX_AUTO_SPLIT_PARTS = 8;

    private VoucherSplitPlan() {}

    /**
     * Divides one canonical accounting value into a positive number of strictly positive parts.
     */
    public static List<Long> divide(long faceValueMinor, int parts) {
        if (parts < 1) {
            throw new IllegalArgumentException("parts must be at least 1, got " + parts);
        }
        // With parts at least 1, this also rejects zero and negative values, so every part is at
        // least 1.
        if (faceValueMinor < parts) {
            throw new IllegalArgumentException(
                    "cannot divide " + faceValueMinor + " minor units into " + parts
                            + " parts without producing a zero-value coupon");
        }

        // Example: 10 into 3 gives each = 3 and remainder = 1, so the result is [3, 3, 4].
        long each = faceValueMinor / parts;
        // The remainder is below parts, so the last part exceeds the others by at most parts - 1.
        long remainder = faceValueMinor % parts;
        List<Long> split = new ArrayList<>(parts);
        for (int i = 0; i < parts - 1; i++) {
            split.add(each);
        }
        // The last part absorbs the remainder.
        split.add(each + remainder);
        // The parts must sum back to the input exactly, or the split fails.
        long sum = split.stream().mapToLong(Long::longValue).sum();
        if (sum != faceValueMinor) {
            throw new IllegalStateException("voucher split changed the value: " + sum + " != " + faceValueMinor);
        }
        return List.copyOf(split);
    }

    /** Returns the largest part of the split, including the remainder. */
    public static long largestPart(long faceValueMinor, int parts) {
        // The remainder goes to the last part, so that part is the largest. For 10 into 3 this
        // returns 4.
        return divide(faceValueMinor, parts).stream().mapToLong(Long::longValue).max().orElse(0);
    }
}
