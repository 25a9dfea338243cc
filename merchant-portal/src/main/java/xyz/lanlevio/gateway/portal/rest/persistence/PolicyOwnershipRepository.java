package xyz.lanlevio.gateway.portal.rest.persistence;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data repository for {@link PolicyOwnershipEntity}.
 */
public interface PolicyOwnershipRepository extends JpaRepository<PolicyOwnershipEntity, String> {

    /** Returns all policy ownership records for the given owner principal. */
    List<PolicyOwnershipEntity> findByOwnerPrincipal(String ownerPrincipal);
}
