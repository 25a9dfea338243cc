// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.policy): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.policy;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.SigningPolicy;

/** Replaces an existing signing policy. */
public class UpdatePolicyUseCase {

    private final PolicyPort policyPort;

    public UpdatePolicyUseCase(PolicyPort policyPort) {
        this.policyPort = policyPort;
    }

    public CompletableFuture<SigningPolicy> execute(SigningPolicy policy) {
        return policyPort.getPolicy(policy.getId()).thenCompose(found -> {
            if (found.isEmpty()) {
                throw new IdentityException("Policy '" + policy.getId() + "' not found");
            }
            return policyPort.updatePolicy(policy);
        });
    }
}
