package xyz.lanlevio.gateway.api.dto.recovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response containing a signature challenge for the client to sign.
 *
 * <p>The client must sign the message field with their private key and submit
 * the signature.</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SignatureChallengeResponse(
        @JsonProperty("challenge_id")
        String challengeId,

        @JsonProperty("message")
        String message,

        @JsonProperty("pubkey_hex")
        String pubkeyHex,

        @JsonProperty("expires_at")
        Instant expiresAt,

        @JsonProperty("instructions")
        String instructions
) {
    /**
     * Callers supply only the four challenge fields, and instructions is always this fixed
     * sentence, so it cannot vary per challenge.
     */
    public static SignatureChallengeResponse of(
            String challengeId,
            String message,
            String pubkeyHex,
            Instant expiresAt) {
        // message is passed through unaltered because the client must sign exactly these
        // characters.
        return new SignatureChallengeResponse(
                challengeId,
                message,
                pubkeyHex,
                expiresAt,
                "Sign this message with your nsec using any Nostr signing tool"
        );
    }
}
