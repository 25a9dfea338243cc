package xyz.lanlevio.gateway.customer.voucher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authorises a voucher reissue. A reissue is allowed only once the
 * predecessor's proofs are reported spent by the {@link SpentPredecessorCheck}.
 */
public final class BoundedVoucherReissue {

    private static final Logger LOGGER = LoggerFactory.getLogger(BoundedVoucherReissue.class);

    private final SpentPredecessorCheck spentCheck;

    public BoundedVoucherReissue(SpentPredecessorCheck spentCheck) {
        this.spentCheck = spentCheck;
    }

    /**
     * True if a voucher is owed in place of {@code predecessorSecret}.
     *
     * <p>Fails closed: if the spent-state answer cannot be obtained the reissue
     * is refused rather than granted on an unanswered question.
     *
     * @param predecessorSecret the secret of the voucher the customer holds
     * @return whether it may be reissued
     */
    public boolean mayReissue(String predecessorSecret) {
        // A missing secret is declined without consulting the check.
        if (predecessorSecret == null || predecessorSecret.isBlank()) {
            LOGGER.info("voucher_reissue_declined reason=no_predecessor");
            return false;
        }

        // This is assigned only inside the try. The catch returns, so it is always set when read
        // below.
        final boolean spent;
        try {
            // Any unchecked exception declines the reissue. That includes a check that throws
            // because it got no answer.
            spent = spentCheck.isSpent(predecessorSecret);
        } catch (RuntimeException cannotAsk) {
            // Fail closed: an unanswered question grants nothing.
            LOGGER.warn("voucher_reissue_declined reason=spent_check_failed detail={}",
                    cannotAsk.getMessage());
            return false;
        }

        // Not spent means the customer still holds a spendable predecessor.
        if (!spent) {
            LOGGER.info("voucher_reissue_declined reason=predecessor_still_spendable");
            return false;
        }

        LOGGER.info("voucher_reissue_allowed reason=predecessor_spent");
        return true;
    }
}
