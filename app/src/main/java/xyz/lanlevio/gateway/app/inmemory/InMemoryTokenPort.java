/*
 * Issues access tokens for named keys and keeps them in the token map of a shared
 * InMemoryGatewayStore, keyed by token id, while reading policy names and key identities from that
 * same store. Every method does its work synchronously on the calling thread and hands back an
 * already completed future, so callers never wait on another thread.
 */
package xyz.lanlevio.gateway.app.inmemory;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.domain.BunkerIdentity;

public class InMemoryTokenPort implements TokenPort {

    private static final String DEFAULT_RELAY = "wss://relay.nsec.app";

    private final InMemoryGatewayStore store;
    private final String defaultRelay;

    public InMemoryTokenPort(InMemoryGatewayStore store) {
        this(store, DEFAULT_RELAY);
    }

    public InMemoryTokenPort(InMemoryGatewayStore store, String defaultRelay) {
        this.store = store;
        // A null or blank relay falls back to the built-in default, so every token created here
        // carries a non-blank relay.
        this.defaultRelay = (defaultRelay == null || defaultRelay.isBlank()) ? DEFAULT_RELAY : defaultRelay;
    }

    @Override
    public CompletableFuture<AccessToken> createToken(String keyName, String clientName, String policyId, Duration lifetime) {
        // Each builder step's result is reassigned to token; a null policyId or null lifetime
        // skips that step, leaving the token without a policy or without an expiry.
        AccessToken token = new AccessToken(keyName, clientName);
        if (policyId != null) {
            // An unknown policy id still attaches the id, with a null policy name.
            token = token.withPolicy(policyId, store.findPolicyName(policyId).orElse(null));
        }
        if (lifetime != null) {
            token = token.withExpiration(lifetime);
        }
        token = token.withRelay(defaultRelay);

        // The key's public key is added as hex only when the store holds an identity under this
        // exact key name; otherwise the token is stored without it.
        BunkerIdentity identity = store.identitiesByKey().get(keyName);
        AccessToken stored = identity != null
            ? token.withKeyNpub(identity.getPublicKey().toHex())
            : token;

        // A token whose id is already present replaces the earlier entry.
        store.tokensById().put(stored.getId(), stored);
        return CompletableFuture.completedFuture(stored);
    }

    @Override
    public CompletableFuture<Optional<AccessToken>> getToken(String tokenId) {
        return CompletableFuture.completedFuture(Optional.ofNullable(store.tokensById().get(tokenId)));
    }

    @Override
    public CompletableFuture<List<AccessToken>> listTokens(String keyName) {
        // Only exact key-name matches are kept, in the map's iteration order.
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
        // The token is revoked on the instance the map already holds, so no put is needed for
        // later reads to see it.
        token.revoke();
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public CompletableFuture<Boolean> validateToken(String tokenString) {
        // Lookup is by the token string rather than the id. The result is true if any token with
        // that string is valid, and false when none match.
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
        // Remaining uses are clamped at zero, so a limit of 10 with 12 recorded uses gives 0;
        // tokens without a limit get null, and expiry time is handled the same way.
        Long remaining = token.getMaxUsage().map(max -> Math.max(0L, max.longValue() - token.getUsageCount())).orElse(null);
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
