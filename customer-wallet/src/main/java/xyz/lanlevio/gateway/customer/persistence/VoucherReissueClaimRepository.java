package xyz.lanlevio.gateway.customer.persistence;

import java.time.Instant;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Data access for the {@code voucher_reissue_claim} single-winner claim table.
 */
@Repository
public interface VoucherReissueClaimRepository extends JpaRepository<VoucherReissueClaimEntity, String> {

    /**
     * Insert the claim row in its own ({@code REQUIRES_NEW}) transaction. A second insert for
     * the same {@code predecessorHash} fails on the primary key.
     *
     * @return the number of inserted rows
     */
    @Modifying
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Query(value = """
        INSERT INTO voucher_reissue_claim
            (predecessor_hash, proposed_hash, signed_secret, voucher_id, claimed_at)
        VALUES (:predecessorHash, :proposedHash, :signedSecret, :voucherId, :claimedAt)
        """, nativeQuery = true)
    int insertClaim(
            @Param("predecessorHash") String predecessorHash,
            @Param("proposedHash") String proposedHash,
            @Param("signedSecret") String signedSecret,
            @Param("voucherId") String voucherId,
            @Param("claimedAt") Instant claimedAt);

    /**
     * Read the claim for a predecessor hash in a fresh read-only transaction, so the caller sees
     * committed rows independently of its own transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    Optional<VoucherReissueClaimEntity> findByPredecessorHash(String predecessorHash);
}
