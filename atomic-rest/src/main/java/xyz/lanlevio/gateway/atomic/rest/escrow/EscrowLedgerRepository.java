/*
 * Spring Data JPA repository for escrow ledger rows with Long ids, adding lookups by purchase id
 * that Spring derives from the method names.
 */
package xyz.lanlevio.gateway.atomic.rest.escrow;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for {@link EscrowLedgerEntity}.
 */
@Repository
public interface EscrowLedgerRepository extends JpaRepository<EscrowLedgerEntity, Long> {

    /**
     * Returns an empty Optional when no row has this purchase id.
     */
    Optional<EscrowLedgerEntity> findByPurchaseId(String purchaseId);

    /**
     * Checks for a row with this purchase id without loading the entity.
     */
    boolean existsByPurchaseId(String purchaseId);
}
