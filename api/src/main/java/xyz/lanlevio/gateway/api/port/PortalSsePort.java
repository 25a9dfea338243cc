package xyz.lanlevio.gateway.api.port;

import java.time.Instant;
import java.util.Optional;

import xyz.lanlevio.gateway.api.dto.portal.StreamTokenResponse;

/**
 * Port for merchant portal SSE stream token operations.
 *
 * <p>Stream tokens are short-lived tokens that authenticate
 * the SSE connection.
 */
public interface PortalSsePort {

    /**
     * Generates a new stream token for the given merchant pubkey.
     *
     * @param pubkey the merchant's Nostr pubkey (hex)
     * @return the stream token response with token string and expiry
     */
    StreamTokenResponse generateStreamToken(String pubkey);

    /**
     * Validates a stream token and returns the associated pubkey.
     *
     * @param token the stream token string
     * @return the pubkey if valid, empty otherwise
     */
    Optional<String> validateStreamToken(String token);

    /**
     * Returns the absolute expiry time of a stream token, or empty if invalid.
     *
     * @param token the stream token string
     * @return expiry instant, or empty if token is invalid
     */
    Optional<Instant> getTokenExpiry(String token);

    /**
     * Revokes all stream tokens for the given pubkey.
     *
     * @param pubkey the merchant's Nostr pubkey (hex)
     * @return number of tokens revoked
     */
    int revokeAllFor(String pubkey);
}
