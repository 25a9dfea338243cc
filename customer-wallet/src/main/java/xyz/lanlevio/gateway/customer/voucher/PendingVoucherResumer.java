/*
 * Drives pending vouchers to an end state: resumeDue claims a batch from the store and passes each
 * recipe through the finisher. Recipes that are already finished, abandoned, successfully
 * finished, or expired and unpaid are deleted. A RETRY, an exception, or an unpaid quote that has
 * not yet expired leaves the row in place, where the store hides it until its claim window ends.
 * The attempt count that the store returns with each claim feeds the stuck-voucher alert.
 */
package xyz.lanlevio.gateway.customer.voucher;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.customer.voucher.PendingVoucherStore.ClaimedRecipe;
import xyz.lanlevio.gateway.customer.voucher.VoucherRecords.PendingVoucher;

public class PendingVoucherResumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PendingVoucherResumer.class);

    /** Below this age a crash-free treasury call may still be in flight. */
    static final Duration GRACE = Duration.ofMinutes(1);

    /** A claimed row is hidden this long so two instances never race a mint call. */
    static final Duration CLAIM = Duration.ofMinutes(5);

    /**
     * Maximum number of recipes claimed per resumeDue call.
     */
    static final int BATCH = 100;

    /** Attempts after which a stuck voucher is logged as an alert. */
    static final int ALERT_AFTER_ATTEMPTS = 20;

    private final PendingVoucherStore store;
    private final PendingVoucherFinisher finisher;
    private final Clock clock;

    public PendingVoucherResumer(final PendingVoucherStore store,
                                 final PendingVoucherFinisher finisher,
                                 final Clock clock) {
        this.store = store;
        this.finisher = finisher;
        this.clock = clock;
    }

    public void resumeDue() {
        // One instant serves the grace cutoff, the claim window and the expiry test; at 12:00,
        // only recipes issued before 11:59 are taken, at most 100, hidden until 12:05.
        final Instant now = this.clock.instant();
        for (ClaimedRecipe claimed : this.store.claimDue(
                now.minus(GRACE), now, now.plus(CLAIM), BATCH)) {
            resume(claimed, now);
        }
    }

    private void resume(final ClaimedRecipe claimed, final Instant now) {
        final PendingVoucher recipe = claimed.recipe();
        try {
            // isFinished is asked first, so a voucher that is already done is dropped without
            // asking the mint about payment; an unpaid quote that is still valid falls through
            // with no action.
            if (this.finisher.isFinished(recipe.voucherId())) {
                forget(recipe, "already_finished");
            } else if (this.finisher.isPaid(recipe)) {
                act(this.finisher.finish(recipe), claimed);
            } else if (quoteCanNoLongerBePaid(recipe, now)) {
                forget(recipe, "expired_unpaid");
            }
        } catch (RuntimeException mintDidNotAnswer) {
            // The logged count includes this attempt, and the quote ID is redacted from the error
            // text.
            LOGGER.warn("pending_voucher_resume_failed voucher_id={} attempts={} error={}",
                    recipe.voucherId(), claimed.previousAttempts() + 1,
                    LogRedaction.describe(mintDidNotAnswer, recipe.quoteId()));
            alertIfStuck(claimed);
        }
    }

    private void act(final PendingVoucherFinisher.Outcome outcome, final ClaimedRecipe claimed) {
        switch (outcome) {
            case FINISHED -> forget(claimed.recipe(), "resumed");
            case ABANDONED -> forget(claimed.recipe(), "abandoned");
            // RETRY keeps the row, so it is claimed again once CLAIM has passed.
            case RETRY -> alertIfStuck(claimed);
        }
    }

    private void alertIfStuck(final ClaimedRecipe claimed) {
        // With 19 previous attempts this is attempt 20, which alerts; every later attempt alerts
        // again.
        int attempts = claimed.previousAttempts() + 1;
        if (attempts >= ALERT_AFTER_ATTEMPTS) {
            LOGGER.error("[alert] pending_voucher_stuck voucher_id={} attempts={} created_at={}. "
                            + "A paid voucher has not finished after many attempts. Its recipe "
                            + "is kept. Issue #150.",
                    claimed.recipe().voucherId(), attempts, claimed.recipe().issuedAt());
        }
    }

    private static boolean quoteCanNoLongerBePaid(final PendingVoucher recipe, final Instant now) {
        // A recipe without an expiry is never dropped as unpaid. With expiry 10:00 it is kept at
        // exactly 11:00 and dropped from 11:00:01, because isAfter is strict.
        return recipe.expiresAt() != null
                && now.isAfter(recipe.expiresAt().plus(UNPAID_EXPIRY_MARGIN));
    }

    /*
     * How long past the quote's expiry an unpaid recipe is still kept before
     * it is forgotten.
     */

    static final Duration UNPAID_EXPIRY_MARGIN = Duration.ofHours(1);

    private void forget(final PendingVoucher recipe, final String reason) {
        try {
            this.store.delete(recipe.voucherId());
            LOGGER.info("pending_voucher_forgotten voucher_id={} reason={}", recipe.voucherId(), reason);
        } catch (RuntimeException storageStillDown) {
            LOGGER.warn("pending_voucher_delete_failed voucher_id={} reason={} error={}",
                    recipe.voucherId(), reason, storageStillDown.getMessage());
        }
    }
}
