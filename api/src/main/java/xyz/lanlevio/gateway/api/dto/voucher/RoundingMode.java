package xyz.lanlevio.gateway.api.dto.voucher;

/**
 * How a fractional sat amount is turned into whole sats when a face value is converted.
 */
public enum RoundingMode {
    FLOOR,
    CEIL,
    ROUND
}
