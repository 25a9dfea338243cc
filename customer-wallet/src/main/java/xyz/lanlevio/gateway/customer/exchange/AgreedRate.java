package xyz.lanlevio.gateway.customer.exchange;

import java.util.Objects;

import xyz.lanlevio.gateway.api.port.BtcRate;

/**
 * A BTC reference rate that several <em>independent</em> sources agreed on, at one
 * moment.
 *
 * @param rate the rate the sources agreed on
 * @param sourceCount the independent sources that agreed on it; always at least two
 */
public record AgreedRate(BtcRate rate, int sourceCount) {

    /** Fewest independent sources whose agreement is worth anything. */
    static final int FEWEST_TO_AGREE = 2;
    /** From here an agreement confirms any move inside the window. */
    static final int ENOUGH_TO_CONFIRM_ANY_MOVE = 3;

    public AgreedRate {
        Objects.requireNonNull(rate, "rate");
        // Every AgreedRate that exists has at least two sources, so nothing downstream needs to
        // recheck the count; one source agreeing with itself is refused here.
        if (sourceCount < FEWEST_TO_AGREE) {
            throw new IllegalArgumentException("an agreement needs at least two sources: " + sourceCount);
        }
    }

    /** Enough independent sources agreeing to confirm any move inside the window. */
    boolean confirmsAnyMove() {
        // Two sources make a valid agreement but return false here; only three or more confirm any
        // move.
        return sourceCount >= ENOUGH_TO_CONFIRM_ANY_MOVE;
    }
}
