package xyz.lanlevio.gateway.portal.rest.controller;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import xyz.lanlevio.gateway.portal.rest.persistence.PolicyOwnershipEntity;
import xyz.lanlevio.gateway.portal.rest.persistence.PolicyOwnershipRepository;

/**
 * Persistent mapping of policy IDs to the client principal that created them,
 * so callers can only see and delete their own policies.
 */
@Component
public class PolicyOwnershipRegistry {

    /**
     * Rows are keyed by policy ID, so each policy maps to at most one owner.
     */
    private final PolicyOwnershipRepository repository;

    public PolicyOwnershipRegistry(PolicyOwnershipRepository repository) {
        this.repository = repository;
    }

    @Transactional
    public void register(String policyId, String ownerPrincipal) {
        // A null ID or owner silently records nothing, and that policy then fails every isOwnedBy
        // check.
        if (policyId == null || ownerPrincipal == null) return;
        repository.save(new PolicyOwnershipEntity(policyId, ownerPrincipal, Instant.now()));
    }

    @Transactional
    public void release(String policyId) {
        // A null ID is a no-op, not an error.
        if (policyId == null) return;
        repository.deleteById(policyId);
    }

    @Transactional(readOnly = true)
    public boolean isOwnedBy(String policyId, String principal) {
        // A null argument or a missing row counts as not owned. Callers treat both as 404.
        if (policyId == null || principal == null) return false;
        // Constant-time comparison of the stored and given principals
        return repository.findById(policyId)
                .map(r -> MessageDigest.isEqual(
                        r.getOwnerPrincipal().getBytes(StandardCharsets.UTF_8),
                        principal.getBytes(StandardCharsets.UTF_8)))
                .orElse(false);
    }

    /**
     * Returns the policy IDs that the given principal owns.
     */
    @Transactional(readOnly = true)
    public List<String> policyIdsOwnedBy(String principal) {
        // A null principal yields an empty list, never null.
        if (principal == null) return List.of();
        return repository.findByOwnerPrincipal(principal).stream()
                .map(PolicyOwnershipEntity::getPolicyId)
                .toList();
    }
}
