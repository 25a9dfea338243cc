// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.token): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.token;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/** Lists a key's tokens, all or only the valid ones, and reads one token. */
public class ListAccessTokensUseCase {

    public record TokenFilter(boolean activeOnly) {

        public static TokenFilter all() {
            return new TokenFilter(false);
        }

        public static TokenFilter onlyActive() {
            return new TokenFilter(true);
        }
    }

    private final TokenPort tokenPort;

    public ListAccessTokensUseCase(TokenPort tokenPort) {
        this.tokenPort = tokenPort;
    }

    public CompletableFuture<List<AccessToken>> execute(String keyName, TokenFilter filter) {
        return tokenPort.listTokens(keyName).thenApply(tokens -> filter.activeOnly()
                ? tokens.stream().filter(AccessToken::isValid).toList()
                : tokens);
    }

    public CompletableFuture<Optional<AccessToken>> getById(String tokenId) {
        return tokenPort.getToken(tokenId);
    }
}
