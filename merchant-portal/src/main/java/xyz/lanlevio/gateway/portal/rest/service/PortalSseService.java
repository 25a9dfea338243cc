package xyz.lanlevio.gateway.portal.rest.service;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.portal.StreamTokenResponse;
import xyz.lanlevio.gateway.api.port.PortalSsePort;

/**
 * In-memory store for narrow-scoped merchant SSE stream tokens.
 *
 * <p>Tokens are bound to a single merchant {@code pubkey}, expire after 15
 * minutes, and are used for the {@code /api/v1/portal/events} stream.
 * The store is local to this JVM.
 */
@Service
public class PortalSseService implements PortalSsePort {

    /**
     * The stored expiresAt and Caffeine's write expiry use the same TTL. Validation checks the
     * stored instant, so expiry holds even before eviction runs.
     */
    private static final Duration TOKEN_TTL = Duration.ofMinutes(15);
    /**
     * Past this count Caffeine evicts entries, and an evicted token fails validation as if it had
     * expired.
     */
    private static final int MAX_LIVE_TOKENS = 100_000;

    private final SecureRandom secureRandom = new SecureRandom();
    // Caffeine evicts tokens that are never validated again once the TTL
    // passes; the maximum size bounds memory use.
    private final Map<String, TokenEntry> tokens = Caffeine.newBuilder()
            .maximumSize(MAX_LIVE_TOKENS)
            .expireAfterWrite(TOKEN_TTL)
            .<String, TokenEntry>build()
            .asMap();

    /**
     * Issues a fresh stream token for the given merchant. The token is
     * returned to the caller and stored server-side.
     */
    @Override
    public StreamTokenResponse generateStreamToken(String pubkey) {
        // 24 random bytes encode to exactly 32 Base64url characters with no padding, giving a
        // 35-character token with the prefix.
        byte[] randomBytes = new byte[24];
        secureRandom.nextBytes(randomBytes);
        String token = "st_" + Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
        Instant expiresAt = Instant.now().plus(TOKEN_TTL);
        tokens.put(token, new TokenEntry(pubkey, expiresAt));
        return new StreamTokenResponse(token, expiresAt, "/api/v1/portal/events");
    }

    /**
     * Validates a stream token, returning the merchant pubkey bound to it
     * if the token is known and unexpired. Unknown or expired tokens are
     * removed and yield empty.
     */
    @Override
    public Optional<String> validateStreamToken(String token) {
        TokenEntry entry = tokens.get(token);
        if (entry == null || Instant.now().isAfter(entry.expiresAt())) {
            tokens.remove(token);
            return Optional.empty();
        }
        return Optional.of(entry.pubkey());
    }

    /**
     * Returns the token's expiry instant without removing the entry, so a
     * caller can derive the remaining lifetime of a live SSE stream without
     * the side effect of {@link #validateStreamToken}.
     */
    @Override
    public Optional<Instant> getTokenExpiry(String token) {
        // An expiry that has already passed is still returned while the entry awaits eviction.
        TokenEntry entry = tokens.get(token);
        return entry == null ? Optional.empty() : Optional.of(entry.expiresAt());
    }

    /**
     * Revokes every stream token bound to {@code pubkey}. Returns the number
     * of tokens revoked.
     */
    @Override
    public int revokeAllFor(String pubkey) {
        if (pubkey == null) {
            return 0;
        }
        // Expired entries for this pubkey that are not yet evicted are counted as revoked.
        int removed = 0;
        for (Map.Entry<String, TokenEntry> e : tokens.entrySet()) {
            if (pubkey.equals(e.getValue().pubkey()) && tokens.remove(e.getKey(), e.getValue())) {
                removed++;
            }
        }
        return removed;
    }

    private record TokenEntry(String pubkey, Instant expiresAt) {}
}
