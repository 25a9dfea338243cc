// Stand-in for the identity library (xyz.lanlevio.identity.api.ports): see the README's stubs section.
package xyz.lanlevio.identity.api.ports;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.identity.domain.SigningPolicy;

/** The bunker's signing policies and their binding to keys. */
public interface PolicyPort {

    CompletableFuture<SigningPolicy> createPolicy(SigningPolicy policy);

    CompletableFuture<Optional<SigningPolicy>> getPolicy(String policyId);

    CompletableFuture<List<SigningPolicy>> listPolicies();

    CompletableFuture<SigningPolicy> updatePolicy(SigningPolicy policy);

    CompletableFuture<Boolean> deletePolicy(String policyId);

    CompletableFuture<Void> attachPolicyToKey(String policyId, String keyName);

    CompletableFuture<Void> detachPolicyFromKey(String policyId, String keyName);

    CompletableFuture<List<SigningPolicy>> listPoliciesForKey(String keyName);
}
