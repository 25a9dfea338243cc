package xyz.lanlevio.gateway.api.dto.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO exposing payment threshold configuration.
 *
 * @param largePaymentThresholdSats The large-payment threshold in satoshis
 * @param coSigningEnabled          Whether co-signing is enabled
 *
 * @see CoSignRequest
 * @see CoSignResponse
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PaymentThresholdInfo(
        @JsonProperty("largePaymentThresholdSats")
        long largePaymentThresholdSats,

        @JsonProperty("coSigningEnabled")
        boolean coSigningEnabled
) {
    /**
     * Default large-payment threshold in satoshis.
     */
    public static final long DEFAULT_THRESHOLD_SATS = 10_000L;

    /**
     * Create default payment threshold info (default threshold, co-signing enabled).
     */
    public static PaymentThresholdInfo defaults() {
        // 10,000 sats threshold with co-signing enabled.
        return new PaymentThresholdInfo(DEFAULT_THRESHOLD_SATS, true);
    }

    /**
     * Create a disabled payment threshold info.
     */
    public static PaymentThresholdInfo disabled() {
        // Long.MAX_VALUE means no long amount can exceed the threshold, and co-signing is also
        // reported as disabled.
        return new PaymentThresholdInfo(Long.MAX_VALUE, false);
    }
}
