// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.token): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.token;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/** Revokes one token, or every unrevoked token of a key. */
public class RevokeAccessTokenUseCase {

    public record RevokeTokenResult(String tokenId, boolean success) {
    }

    /** @param attempted tokens not yet revoked; @param revoked those the port revoked */
    public record BulkRevokeResult(String keyName, int attempted, int revoked) {
    }

    private final TokenPort tokenPort;

    public RevokeAccessTokenUseCase(TokenPort tokenPort) {
        this.tokenPort = tokenPort;
    }

    public CompletableFuture<RevokeTokenResult> execute(String tokenId) {
        return tokenPort.revokeToken(tokenId).thenApply(revoked -> new RevokeTokenResult(tokenId, revoked));
    }

    public CompletableFuture<BulkRevokeResult> revokeAllForKey(String keyName) {
        return tokenPort.listTokens(keyName).thenCompose(tokens -> {
            List<CompletableFuture<Boolean>> revocations = tokens.stream()
                    .filter(token -> !token.isRevoked())
                    .map(AccessToken::getId)
                    .map(tokenPort::revokeToken)
                    .toList();
            return CompletableFuture.allOf(revocations.toArray(CompletableFuture[]::new))
                    .thenApply(v -> new BulkRevokeResult(keyName, revocations.size(),
                            (int) revocations.stream().filter(CompletableFuture::join).count()));
        });
    }
}
