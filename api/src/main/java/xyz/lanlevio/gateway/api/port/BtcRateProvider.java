package xyz.lanlevio.gateway.api.port;

import java.util.Optional;

/**
 * Port for BTC spot rates; callers depend only on this shape.
 */
public interface BtcRateProvider {

    /** Identifier of this provider. */
    String name();

    /**
     * A quote for the given currency, or empty when none is available.
     */
    Optional<BtcRate> fetch(String currency);
}
