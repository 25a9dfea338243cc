package xyz.lanlevio.gateway.api.port;

import java.time.Instant;

/**
 * A BTC spot quote plus its provenance. The source and fetch time travel with the
 * price so staleness is always judgeable.
 */
public record BtcRate(double btcPrice, String source, Instant fetchedAt) {

    public BtcRate {
        // isFinite is needed because NaN and positive infinity both pass the <= 0 comparison
        // alone.
        if (!Double.isFinite(btcPrice) || btcPrice <= 0) {
            throw new IllegalArgumentException("btcPrice must be finite and positive: " + btcPrice);
        }
        if (source == null || source.isBlank()) {
            throw new IllegalArgumentException("source must name the provider");
        }
        if (fetchedAt == null) {
            throw new IllegalArgumentException("fetchedAt is required to judge staleness");
        }
    }
}
