// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.token): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.token;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.exceptions.KeyNotFoundException;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.api.ports.TokenPort;
import xyz.lanlevio.identity.domain.AccessToken;

/**
 * Issues a client connection token for a bunker key. A request without a policy gets the default
 * policy; a named policy must exist.
 */
public class CreateAccessTokenUseCase {

    /** @param policyId null for the default policy; @param lifetime null for no expiry */
    public record CreateTokenRequest(String keyName, String clientName, String policyId, Duration lifetime) {
    }

    private final TokenPort tokenPort;
    private final BunkerConnectionPort connectionPort;
    private final PolicyPort policyPort;
    private final String defaultPolicyId;

    public CreateAccessTokenUseCase(TokenPort tokenPort, BunkerConnectionPort connectionPort, PolicyPort policyPort,
                                    String defaultPolicyId) {
        this.tokenPort = tokenPort;
        this.connectionPort = connectionPort;
        this.policyPort = policyPort;
        this.defaultPolicyId = defaultPolicyId;
    }

    public CompletableFuture<AccessToken> execute(CreateTokenRequest request) {
        if (request.keyName() == null || request.keyName().isBlank()) {
            return CompletableFuture.failedFuture(new IdentityException("Key name is required"));
        }
        if (request.clientName() == null || request.clientName().isBlank()) {
            return CompletableFuture.failedFuture(new IdentityException("Client name is required"));
        }
        return connectionPort.getKey(request.keyName())
                .thenCompose(key -> {
                    if (key.isEmpty()) {
                        throw new KeyNotFoundException(request.keyName());
                    }
                    if (request.policyId() == null) {
                        return CompletableFuture.completedFuture(defaultPolicyId);
                    }
                    return policyPort.getPolicy(request.policyId()).thenApply(policy -> policy
                            .map(p -> p.getId())
                            .orElseThrow(() -> new IdentityException("Policy '" + request.policyId() + "' not found")));
                })
                .thenCompose(policyId -> tokenPort.createToken(request.keyName(), request.clientName(), policyId,
                        request.lifetime()));
    }
}
