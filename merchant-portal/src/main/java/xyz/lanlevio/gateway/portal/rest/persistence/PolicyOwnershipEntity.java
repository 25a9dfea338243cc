/*
 * JPA entity mapping policy_ownership, one row per policy id recording the owner principal and
 * creation instant. All three fields are set only by the public constructor and exposed read-only,
 * so after creation only JPA writes them. The protected no-argument constructor exists for JPA
 * instantiation.
 */
package xyz.lanlevio.gateway.portal.rest.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * Tracks which principal owns each policy and when the record was created.
 */
@Entity
@Table(name = "policy_ownership")
public class PolicyOwnershipEntity {

    /**
     * Caller-supplied primary key with no generator.
     */
    @Id
    @Column(name = "policy_id", nullable = false)
    private String policyId;

    @Column(name = "owner_principal", nullable = false)
    private String ownerPrincipal;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /** Required by JPA. */
    protected PolicyOwnershipEntity() {}

    public PolicyOwnershipEntity(String policyId, String ownerPrincipal, Instant createdAt) {
        this.policyId = policyId;
        this.ownerPrincipal = ownerPrincipal;
        this.createdAt = createdAt;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getOwnerPrincipal() {
        return ownerPrincipal;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }
}
