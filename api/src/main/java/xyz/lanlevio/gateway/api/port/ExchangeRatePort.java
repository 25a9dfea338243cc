package xyz.lanlevio.gateway.api.port;

/**
 * Converts a fiat face value to its equivalent sats amount at a given BTC/fiat rate.
 */
public interface ExchangeRatePort {

    /**
     * Convert {@code (faceValue, faceUnit)} to sats at the merchant's configured scale.
     *
     * @param faceValue    the token's face value in fiat minor units (e.g. cents for USD)
     * @param faceUnit     ISO 4217 currency code (e.g. "USD", "EUR")
     * @param merchantScale the merchant's mint scale factor
     * @return the sats equivalent
     */
    long fiatToSats(long faceValue, String faceUnit, int merchantScale);
}
