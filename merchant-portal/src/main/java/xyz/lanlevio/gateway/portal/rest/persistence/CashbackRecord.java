/*
 * JPA entity for one cashback issuance: a wallet voucher, its mint, amount and unit, the claim
 * reference and URL, and its lifecycle status. The unique constraint on merchant_pubkey plus
 * idempotency_key means a repeated issuance by the same merchant with the same key cannot insert a
 * second row. The index on merchant_pubkey with created_at descending serves per-merchant
 * newest-first listing. Constructors fix the identifying and voucher fields. Afterwards only
 * status, compensationState, claimCode, claimedAt and revokedAt change through setters, and
 * compensationState, claimedAt, revokedAt and pinHash start as null.
 */
package xyz.lanlevio.gateway.portal.rest.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;
import java.util.UUID;

/**
 * Persistent cashback record.
 *
 * <p>Each row pairs with a wallet-issued voucher and the Safebox claim reference and URL
 * that deliver it to the Customer. The {@code claimCode} column is nullable.</p>
 */
@Entity
@Table(
    name = "cashback_record",
    uniqueConstraints = @UniqueConstraint(
        name = "idx_cashback_record_merchant_idem",
        columnNames = {"merchant_pubkey", "idempotency_key"}
    ),
    indexes = @Index(
        name = "idx_cashback_record_merchant_created",
        columnList = "merchant_pubkey, created_at DESC"
    )
)
public class CashbackRecord {

    /**
     * Lifecycle states of a cashback record.
     */
    public enum Status {
        /**
         * Stored by constant name in a 32-character column, so renaming a constant leaves existing
         * rows unreadable, while reordering constants is harmless.
         */
        Unclaimed, Claimed, Expired, Revoked, ManualAttention
    }

    /**
     * Compensation states after a failed burn or revoke.
     */
    public enum CompensationState {
        /**
         * Also stored by name, exactly as spelled here in lower case; the column stays null for a
         * record with no compensation in progress.
         */
        burn_failed, revoke_failed, burn_done_revoke_pending
    }

    // Primary key supplied by the caller, since there is no generator; updatable = false keeps it
    // out of UPDATE statements.
    @Id
    @Column(name = "cashback_id", nullable = false, updatable = false)
    private UUID cashbackId;

    // Part of the merchant-plus-idempotency-key unique constraint and the leading column of the
    // listing index.
    @Column(name = "merchant_pubkey", nullable = false, length = 32)
    private byte[] merchantPubkey;

    // A second row with the same merchant and key violates the unique constraint when it is
    // flushed.
    @Column(name = "idempotency_key", nullable = false)
    private UUID idempotencyKey;

    @Column(name = "amount_minor", nullable = false)
    private long amountMinor;

    @Column(name = "unit", nullable = false, length = 8)
    private String unit;

    @Column(name = "memo", columnDefinition = "text")
    private String memo;

    @Column(name = "mint_url", nullable = false)
    private String mintUrl;

    @Column(name = "voucher_id", nullable = false)
    private String voucherId;

    @Column(name = "safebox_claim_ref", nullable = false)
    private String claimRef;

    @Column(name = "safebox_claim_url", nullable = false)
    private String claimUrl;

    @Column(name = "safebox_aes_key")
    private String aesKey;

    // Nullable and at most 32 characters; the shorter constructor leaves it null and setClaimCode
    // can assign it later.
    @Column(name = "claim_code", length = 32)
    private String claimCode;

    @Column(name = "expires_at", nullable = false)
    private Instant expiresAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 32)
    private Status status;

    // Neither constructor sets it; it is written only through setCompensationState.
    @Enumerated(EnumType.STRING)
    @Column(name = "compensation_state", length = 32)
    private CompensationState compensationState;

    // Never updated after insert; paired with cashbackId it orders merchant listings newest first.
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @Column(name = "claimed_at")
    private Instant claimedAt;

    @Column(name = "revoked_at")
    private Instant revokedAt;

    @Column(name = "pin_hash")
    private byte[] pinHash;

    /**
     * Default constructor for JPA.
     */
    public CashbackRecord() {
    }

    /**
     * Constructor without a claim code; {@code claimCode} defaults to {@code null}.
     */
    public CashbackRecord(UUID cashbackId, byte[] merchantPubkey, UUID idempotencyKey,
                          long amountMinor, String unit, String memo, String mintUrl,
                          String voucherId, String claimRef, String claimUrl,
                          String aesKey, Instant expiresAt, Status status,
                          Instant createdAt) {
        // Delegates with null as the trailing claimCode argument, so both constructors share one
        // assignment path.
        this(cashbackId, merchantPubkey, idempotencyKey, amountMinor, unit, memo, mintUrl,
             voucherId, claimRef, claimUrl, aesKey, expiresAt, status, createdAt, null);
    }

    /**
     * All-args constructor including the claim code.
     */
    public CashbackRecord(UUID cashbackId, byte[] merchantPubkey, UUID idempotencyKey,
                          long amountMinor, String unit, String memo, String mintUrl,
                          String voucherId, String claimRef, String claimUrl,
                          String aesKey, Instant expiresAt, Status status,
                          Instant createdAt, String claimCode) {
        // Values are stored without checks; the nullable = false columns are enforced only when
        // the row is persisted.
        this.claimCode = claimCode;
        this.cashbackId = cashbackId;
        this.merchantPubkey = merchantPubkey;
        this.idempotencyKey = idempotencyKey;
        this.amountMinor = amountMinor;
        this.unit = unit;
        this.memo = memo;
        this.mintUrl = mintUrl;
        this.voucherId = voucherId;
        this.claimRef = claimRef;
        this.claimUrl = claimUrl;
        this.aesKey = aesKey;
        this.expiresAt = expiresAt;
        this.status = status;
        this.createdAt = createdAt;
    }

    public UUID getCashbackId() { return cashbackId; }
    // Returns the stored array itself, so changing its bytes changes this entity's state.
    public byte[] getMerchantPubkey() { return merchantPubkey; }
    public UUID getIdempotencyKey() { return idempotencyKey; }
    public long getAmountMinor() { return amountMinor; }
    public String getUnit() { return unit; }
    public String getMemo() { return memo; }
    public String getMintUrl() { return mintUrl; }
    public String getVoucherId() { return voucherId; }
    public String getClaimRef() { return claimRef; }
    public String getClaimUrl() { return claimUrl; }
    public String getAesKey() { return aesKey; }
    public String getClaimCode() { return claimCode; }
    public void setClaimCode(String claimCode) { this.claimCode = claimCode; }
    public Instant getExpiresAt() { return expiresAt; }
    public Status getStatus() { return status; }
    public CompensationState getCompensationState() { return compensationState; }
    public Instant getCreatedAt() { return createdAt; }
    public Instant getClaimedAt() { return claimedAt; }
    public Instant getRevokedAt() { return revokedAt; }

    // No transition rules are enforced: any status may replace any other, and timestamps are set
    // separately through the setters below.
    public void setStatus(Status status) { this.status = status; }
    public void setCompensationState(CompensationState s) { this.compensationState = s; }
    public void setClaimedAt(Instant t) { this.claimedAt = t; }
    public void setRevokedAt(Instant t) { this.revokedAt = t; }
}
