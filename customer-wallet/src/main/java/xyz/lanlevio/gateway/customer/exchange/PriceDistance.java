package xyz.lanlevio.gateway.customer.exchange;

import xyz.lanlevio.gateway.api.port.BtcRate;

/**
 * How far two prices sit from each other, expressed against one of them so that a
 * tolerance means the same thing at any price level.
 */
final class PriceDistance {

    private PriceDistance() {
    }

    /**
     * The absolute distance of {@code price} from {@code baseline}, expressed
     * against {@code baseline}.
     */
    static double from(BtcRate baseline, BtcRate price) {
        // baseline must be non-zero. A baseline of 100000 and a price of 102000 or 98000 both give
        // 0.02.
        return Math.abs(price.btcPrice() - baseline.btcPrice()) / baseline.btcPrice();
    }

    /**
     * The gap between the highest and the lowest price, expressed against the lowest.
     */
    static double spread(BtcRate lowest, BtcRate highest) {
        // Comes out negative if the arguments are swapped, so the lower price must come first.
        return (highest.btcPrice() - lowest.btcPrice()) / lowest.btcPrice();
    }
}
