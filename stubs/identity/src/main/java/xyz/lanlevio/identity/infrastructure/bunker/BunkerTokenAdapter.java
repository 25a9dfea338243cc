// Stand-in for the identity library (xyz.lanlevio.identity.infrastructure.bunker): see the README's stubs section.
package xyz.lanlevio.identity.infrastructure.bunker;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.SigningPolicy;
import xyz.lanlevio.nsecbunker.admin.NsecBunkerAdminClient;

/** Client connection tokens kept by the bunker, reached through its admin client. */
public class BunkerTokenAdapter implements TokenPort {

    private final Supplier<NsecBunkerAdminClient> adminClient;

    /** @param adminClient gives null while the bunker cannot be reached */
    public BunkerTokenAdapter(Supplier<NsecBunkerAdminClient> adminClient) {
        this.adminClient = adminClient;
    }

    private <T> CompletableFuture<T> withBunker(Function<NsecBunkerAdminClient, T> call) {
        NsecBunkerAdminClient client = adminClient.get();
        if (client == null) {
            return CompletableFuture.failedFuture(new IdentityException("Bunker not connected"));
        }
        return CompletableFuture.completedFuture(client).thenApply(call);
    }

    @Override
    public CompletableFuture<AccessToken> createToken(String keyName, String clientName, String policyId,
                                                      Duration lifetime) {
        return withBunker(bunker -> {
            BunkerIdentity key = bunker.key(keyName)
                    .orElseThrow(() -> new IdentityException("Key '" + keyName + "' not found"));
            AccessToken token = new AccessToken(keyName, clientName)
                    .withKeyNpub(key.getPublicKey().toNostrJava().toBech32String());
            if (policyId != null) {
                token = token.withPolicy(policyId,
                        Optional.ofNullable(bunker.policies().get(policyId)).map(SigningPolicy::getName).orElse(null));
            }
            if (lifetime != null) {
                token = token.withExpiration(lifetime);
            }
            if (!key.getRelays().isEmpty()) {
                token = token.withRelay(key.getRelays().get(0));
            }
            bunker.tokens().put(token.getId(), token);
            return token;
        });
    }

    @Override
    public CompletableFuture<Optional<AccessToken>> getToken(String tokenId) {
        return withBunker(bunker -> Optional.ofNullable(bunker.tokens().get(tokenId)));
    }

    @Override
    public CompletableFuture<List<AccessToken>> listTokens(String keyName) {
        return withBunker(bunker -> bunker.tokens().values().stream()
                .filter(token -> token.getKeyName().equals(keyName))
                .toList());
    }

    @Override
    public CompletableFuture<Boolean> revokeToken(String tokenId) {
        return withBunker(bunker -> {
            AccessToken token = bunker.tokens().get(tokenId);
            if (token == null) {
                return false;
            }
            token.revoke();
            return true;
        });
    }

    @Override
    public CompletableFuture<Boolean> validateToken(String tokenString) {
        return withBunker(bunker -> bunker.tokens().values().stream()
                .filter(token -> Objects.equals(token.getToken(), tokenString))
                .anyMatch(AccessToken::isValid));
    }

    @Override
    public CompletableFuture<Optional<TokenStats>> getTokenStats(String tokenId) {
        return withBunker(bunker -> Optional.ofNullable(bunker.tokens().get(tokenId)).map(token -> new TokenStats(
                token.getUsageCount(),
                token.getLastUsedAt().map(Instant::toEpochMilli).orElse(0L),
                token.getMaxUsage().map(max -> Math.max(0L, max - token.getUsageCount())).orElse(null),
                token.getExpiresAt()
                        .map(expires -> Math.max(0L, expires.toEpochMilli() - Instant.now().toEpochMilli()))
                        .orElse(null))));
    }
}
