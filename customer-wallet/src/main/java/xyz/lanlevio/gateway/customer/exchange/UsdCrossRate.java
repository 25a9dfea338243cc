package xyz.lanlevio.gateway.customer.exchange;

import java.util.Optional;

/**
 * A source of USD cross rates to other currencies.
 */
public interface UsdCrossRate {

    /** Identifier for the FX source. */
    String name();

    /**
     * Returns the price of one USD denominated in {@code currency}, or
     * {@code Optional.empty()} when the source has no rate for it.
     */
    Optional<Double> usdTo(String currency);
}
