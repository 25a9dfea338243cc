// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.policy): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.policy;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.ports.PolicyPort;

/** Deletes a signing policy; success is false when no policy had the id. */
public class DeletePolicyUseCase {

    public record DeletePolicyResult(String policyId, boolean success) {
    }

    private final PolicyPort policyPort;

    public DeletePolicyUseCase(PolicyPort policyPort) {
        this.policyPort = policyPort;
    }

    public CompletableFuture<DeletePolicyResult> execute(String policyId) {
        return policyPort.deletePolicy(policyId).thenApply(deleted -> new DeletePolicyResult(policyId, deleted));
    }
}
