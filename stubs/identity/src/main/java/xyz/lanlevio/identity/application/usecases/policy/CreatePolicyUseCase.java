// Stand-in for the identity library (xyz.lanlevio.identity.application.usecases.policy): see the README's stubs section.
package xyz.lanlevio.identity.application.usecases.policy;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.api.exceptions.IdentityException;
import xyz.lanlevio.identity.api.ports.PolicyPort;
import xyz.lanlevio.identity.domain.PolicyRule;
import xyz.lanlevio.identity.domain.SigningPolicy;

/** Creates a signing policy under a name no other policy holds. */
public class CreatePolicyUseCase {

    /** @param expiration how long the policy lasts from now; null for no expiry */
    public record CreatePolicyRequest(String name, String description, List<PolicyRule> rules, Duration expiration) {
    }

    private final PolicyPort policyPort;

    public CreatePolicyUseCase(PolicyPort policyPort) {
        this.policyPort = policyPort;
    }

    public CompletableFuture<SigningPolicy> execute(CreatePolicyRequest request) {
        if (request.name() == null || request.name().isBlank()) {
            return CompletableFuture.failedFuture(new IdentityException("Policy name is required"));
        }
        if (request.rules() == null || request.rules().isEmpty()) {
            return CompletableFuture.failedFuture(new IdentityException("A policy needs at least one rule"));
        }
        return policyPort.listPolicies().thenCompose(existing -> {
            if (existing.stream().anyMatch(p -> request.name().equals(p.getName()))) {
                throw new IdentityException("Policy '" + request.name() + "' already exists");
            }
            Instant now = Instant.now();
            SigningPolicy policy = new SigningPolicy(UUID.randomUUID().toString(), request.name(),
                    request.description(), request.rules(), true, now,
                    request.expiration() == null ? null : now.plus(request.expiration()));
            return policyPort.createPolicy(policy);
        });
    }
}
