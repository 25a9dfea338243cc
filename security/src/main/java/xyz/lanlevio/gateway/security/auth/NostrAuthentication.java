package xyz.lanlevio.gateway.security.auth;

import java.time.Instant;
import java.util.Objects;

/**
 * Represents an authenticated Nostr identity, derived from a signed event
 * bound to an HTTP request (method and URL).
 *
 * @param pubkey the Nostr public key
 * @param eventId the ID of the authenticated event
 * @param method the HTTP method of the authenticated request
 * @param url the URL of the authenticated request
 * @param createdAt when the authentication event was created
 */
public record NostrAuthentication(
        String pubkey,
        String eventId,
        String method,
        String url,
        Instant createdAt
) {
    /**
     * All five components are required; a null fails at construction with the given message.
     */
    public NostrAuthentication {
        Objects.requireNonNull(pubkey, "Public key cannot be null");
        Objects.requireNonNull(eventId, "Event ID cannot be null");
        Objects.requireNonNull(method, "Method cannot be null");
        Objects.requireNonNull(url, "URL cannot be null");
        Objects.requireNonNull(createdAt, "Created at cannot be null");
    }

    /**
     * Gets a truncated public key for logging (first 8 and last 8 chars).
     *
     * @return truncated public key
     */
    public String truncatedPubkey() {
        // Keys of 16 characters or fewer are returned whole, since shortening would save nothing.
        // A 64-character key becomes 19 characters: 8, "...", then 8.
        if (pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
