// Stand-in for the identity library (xyz.lanlevio.identity.api.ports): see the README's stubs section.
package xyz.lanlevio.identity.api.ports;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.AccessToken;

/** The bunker's client connection tokens. */
public interface TokenPort {

    /**
     * @param lastUsedAt      epoch milliseconds, 0 if never used
     * @param remainingUsage  uses left, null when unlimited
     * @param timeUntilExpiry milliseconds, null when the token does not expire
     */
    record TokenStats(long usageCount, long lastUsedAt, Long remainingUsage, Long timeUntilExpiry) {
    }

    CompletableFuture<AccessToken> createToken(String keyName, String clientName, String policyId, Duration lifetime);

    CompletableFuture<Optional<AccessToken>> getToken(String tokenId);

    CompletableFuture<List<AccessToken>> listTokens(String keyName);

    CompletableFuture<Boolean> revokeToken(String tokenId);

    CompletableFuture<Boolean> validateToken(String tokenString);

    CompletableFuture<Optional<TokenStats>> getTokenStats(String tokenId);
}
