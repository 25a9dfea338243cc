/*
 * Holds a token recovery result as seven values: nip05, an access token, the bunker URI, pubkey
 * and relay, an expiry instant and a revoked token count, each bound to a snake_case JSON name.
 * of() and the canonical constructor take the same values in the same order.
 */
package xyz.lanlevio.gateway.api.dto.recovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import xyz.lanlevio.gateway.api.dto.Redacted;

/**
 * revokedTokenCount is a primitive int, so it can never be null, and reading JSON that lacks
 * revoked_token_count yields 0 under Jackson's default settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TokenRecoveryResponse(
        @JsonProperty("nip05")
        String nip05,
        @JsonProperty("access_token")
        String accessToken,
        @JsonProperty("bunker_uri")
        String bunkerUri,
        @JsonProperty("bunker_pubkey")
        String bunkerPubkey,
        @JsonProperty("bunker_relay")
        String bunkerRelay,
        @JsonProperty("expires_at")
        Instant expiresAt,
        @JsonProperty("revoked_token_count")
        int revokedTokenCount
) {
    public static TokenRecoveryResponse of(
            String nip05,
            String accessToken,
            String bunkerUri,
            String bunkerPubkey,
            String bunkerRelay,
            Instant expiresAt,
            int revokedTokenCount) {
        return new TokenRecoveryResponse(nip05, accessToken, bunkerUri, bunkerPubkey, bunkerRelay, expiresAt, revokedTokenCount);
    }

    // Mask the access token before it can reach logs verbatim.
    @Override
    public String toString() {
        // Only accessToken goes through Redacted.mask, and every other component is printed as
        // stored.
        return "TokenRecoveryResponse[nip05=" + nip05
                + ", accessToken=" + Redacted.mask(accessToken)
                + ", bunkerUri=" + bunkerUri
                + ", bunkerPubkey=" + bunkerPubkey
                + ", bunkerRelay=" + bunkerRelay
                + ", expiresAt=" + expiresAt
                + ", revokedTokenCount=" + revokedTokenCount + "]";
    }
}
