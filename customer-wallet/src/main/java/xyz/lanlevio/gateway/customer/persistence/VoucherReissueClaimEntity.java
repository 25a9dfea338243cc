package xyz.lanlevio.gateway.customer.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * JPA mapping for the {@code voucher_reissue_claim} table. The primary key is the predecessor
 * voucher hash, so at most one claim row can exist per predecessor voucher.
 */
@Entity(name = "voucherReissueClaim")
@Table(name = "voucher_reissue_claim")
public class VoucherReissueClaimEntity {

    /**
     * The predecessor hash is the primary key, so a second claim for the same predecessor fails on
     * insert rather than replacing the first.
     */
    @Id
    @Column(name = "predecessor_hash", length = 64, nullable = false)
    private String predecessorHash;

    @Column(name = "proposed_hash", length = 64, nullable = false)
    private String proposedHash;

    @Column(name = "signed_secret", columnDefinition = "TEXT", nullable = false)
    private String signedSecret;

    /**
     * The only nullable column; every other column is required.
     */
    @Column(name = "voucher_id")
    private String voucherId;

    @Column(name = "claimed_at", nullable = false)
    private Instant claimedAt;

    protected VoucherReissueClaimEntity() {
        // JPA
    }

    public String getProposedHash() {
        return proposedHash;
    }

    public String getSignedSecret() {
        return signedSecret;
    }
}
