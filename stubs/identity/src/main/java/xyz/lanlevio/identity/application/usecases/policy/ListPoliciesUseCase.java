// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.policy): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.policy;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.SigningPolicy;

/** Lists all signing policies. */
public class ListPoliciesUseCase {

    private final PolicyPort policyPort;

    public ListPoliciesUseCase(PolicyPort policyPort) {
        this.policyPort = policyPort;
    }

    public CompletableFuture<List<SigningPolicy>> execute() {
        return policyPort.listPolicies();
    }
}
