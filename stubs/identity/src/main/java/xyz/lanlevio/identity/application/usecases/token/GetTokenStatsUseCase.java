// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.token): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.token;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.TokenPort;

/** Reads a token's usage and expiry figures. */
public class GetTokenStatsUseCase {

    private final TokenPort tokenPort;

    public GetTokenStatsUseCase(TokenPort tokenPort) {
        this.tokenPort = tokenPort;
    }

    public CompletableFuture<Optional<TokenPort.TokenStats>> execute(String tokenId) {
        return tokenPort.getTokenStats(tokenId);
    }
}
