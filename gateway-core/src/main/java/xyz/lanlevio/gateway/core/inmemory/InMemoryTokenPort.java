/*
 * Creates, looks up, revokes and validates access tokens kept in the tokensById map of
 * InMemoryGatewayStore. Creation also reads the same store for the policy name and, by key name,
 * for the identity whose public key the token carries, so a token made before its policy or key
 * exists lacks those details. Lookups are by token id, except validateToken, which scans for a
 * matching token string. Futures are returned already completed.
 */
package xyz.lanlevio.gateway.core.inmemory;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.domain.BunkerIdentity;

/**
 * In-memory token port for connection tokens.
 * <p>
 * Provides a lightweight implementation of connection token management backed by
 * {@link InMemoryGatewayStore}. Tokens are stored in-memory and validated against
 * expiration and usage limits.
 * </p>
 */
public class InMemoryTokenPort implements TokenPort {

    private static final String DEFAULT_RELAY = "wss://relay.nsec.app";

    private final InMemoryGatewayStore store;
    private final String defaultRelay;
    /**
     * May be null, in which case tokens get no bunker pubkey.
     */
    private final String bunkerNpub; // Optional bunker pubkey (npub format)

    public InMemoryTokenPort(InMemoryGatewayStore store) {
        this(store, DEFAULT_RELAY, null);
    }

    public InMemoryTokenPort(InMemoryGatewayStore store, String defaultRelay) {
        this(store, defaultRelay, null);
    }

    public InMemoryTokenPort(InMemoryGatewayStore store, String defaultRelay, String bunkerNpub) {
        this.store = store;
        // A null or blank relay falls back to the default.
        this.defaultRelay = defaultRelay != null && !defaultRelay.isBlank() ? defaultRelay : DEFAULT_RELAY;
        this.bunkerNpub = bunkerNpub;
    }

    @Override
    public CompletableFuture<AccessToken> createToken(String keyName, String clientName,
                                                       String policyId, Duration lifetime) {
        AccessToken token = new AccessToken(keyName, clientName);

        if (policyId != null) {
            // The policy name is read now; if the policy is not stored yet, the token keeps the id
            // with a null name.
            token = token.withPolicy(policyId, store.findPolicyName(policyId).orElse(null));
        }

        if (lifetime != null) {
            // A null lifetime leaves the token without an expiry.
            token = token.withExpiration(lifetime);
        }

        // Set default relay
        token = token.withRelay(defaultRelay);

        // Set key pubkey for this token
        BunkerIdentity identity = store.identitiesByKey().get(keyName);
        // Attached only when an identity with this key name is in the name index at creation time;
        // the value is the hex form of that identity's public key.
        AccessToken stored = identity != null ? token.withKeyNpub(identity.getPublicKey().toHex()) : token;

        // Set bunker pubkey if configured
        if (bunkerNpub != null) {
            stored = stored.withBunkerNpub(bunkerNpub);
        }

        // Stored under the id of the final object, after every with step.
        store.tokensById().put(stored.getId(), stored);
        return CompletableFuture.completedFuture(stored);
    }

    @Override
    public CompletableFuture<Optional<AccessToken>> getToken(String tokenId) {
        return CompletableFuture.completedFuture(Optional.ofNullable(store.tokensById().get(tokenId)));
    }

    @Override
    public CompletableFuture<List<AccessToken>> listTokens(String keyName) {
        return CompletableFuture.completedFuture(
            store.tokensById().values().stream()
                .filter(token -> token.getKeyName().equals(keyName))
                .toList()
        );
    }

    @Override
    public CompletableFuture<Boolean> revokeToken(String tokenId) {
        AccessToken token = store.tokensById().get(tokenId);
        if (token == null) {
            return CompletableFuture.completedFuture(false);
        }

        // Revokes the instance held in the map, with nothing written back; an unknown id returns
        // false.
        token.revoke();
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public CompletableFuture<Boolean> validateToken(String tokenString) {
        // Find token by string value
        boolean valid = store.tokensById().values().stream()
            .filter(t -> Objects.equals(t.getToken(), tokenString))
            .anyMatch(AccessToken::isValid);

        return CompletableFuture.completedFuture(valid);
    }

    @Override
    public CompletableFuture<Optional<TokenStats>> getTokenStats(String tokenId) {
        AccessToken token = store.tokensById().get(tokenId);
        if (token == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        Long remaining = token.getMaxUsage()
            .map(max -> Math.max(0L, max.longValue() - token.getUsageCount()))
            .orElse(null);

        Long timeUntilExpiry = token.getExpiresAt()
            .map(expires -> Math.max(0L, expires.toEpochMilli() - Instant.now().toEpochMilli()))
            .orElse(null);

        TokenStats stats = new TokenStats(
            token.getUsageCount(),
            token.getLastUsedAt().map(Instant::toEpochMilli).orElse(0L),
            remaining,
            timeUntilExpiry
        );

        return CompletableFuture.completedFuture(Optional.of(stats));
    }
}
