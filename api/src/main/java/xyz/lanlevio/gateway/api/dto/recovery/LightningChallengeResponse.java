package xyz.lanlevio.gateway.api.dto.recovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response containing invoice and challenge details.
 *
 * @param challengeId The challenge ID
 * @param bolt11 The BOLT11 invoice string
 * @param paymentHash The payment hash
 * @param amountSats The invoice amount in satoshis
 * @param expiresAt When the invoice expires
 * @param qrCodeData The invoice formatted for QR code scanning (with lightning: prefix)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LightningChallengeResponse(
        @JsonProperty("challenge_id")
        String challengeId,

        @JsonProperty("bolt11")
        String bolt11,

        @JsonProperty("payment_hash")
        String paymentHash,

        @JsonProperty("amount_sats")
        int amountSats,

        @JsonProperty("expires_at")
        Instant expiresAt,

        @JsonProperty("qr_code_data")
        String qrCodeData
) {
    /**
     * bolt11 must be non-null, since calling toUpperCase on null throws NullPointerException.
     */
    public static LightningChallengeResponse of(
            String challengeId,
            String bolt11,
            String paymentHash,
            int amountSats,
            Instant expiresAt) {
        // Format for QR code scanning (uppercased invoice)
        String qrData = "lightning:" + bolt11.toUpperCase();
        // bolt11 keeps its original case. Only qrCodeData carries the "lightning:" prefix and
        // uppercasing, so "lnbc1..." becomes "lightning:LNBC1..." and the two fields differ.
        return new LightningChallengeResponse(
                challengeId, bolt11, paymentHash, amountSats, expiresAt, qrData);
    }
}
