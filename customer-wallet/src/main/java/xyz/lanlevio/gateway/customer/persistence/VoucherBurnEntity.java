/*
 * JPA entity for one row of the voucher_burn table: the voucher, the mint to burn at, the amount
 * with its currency and merchant key, plus retry bookkeeping and lifecycle timestamps. A new
 * instance starts PENDING with retryCount 0, maxRetries 10 and createdAt stamped at construction.
 * Callers move a row along by setting status together with completedAt or failedAt and
 * failureReason.
 */
package xyz.lanlevio.gateway.customer.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

/**
 * One burn of a redeemed voucher's backing at its mint, retried by
 * {@link xyz.lanlevio.gateway.customer.burn.BurnService} until COMPLETED or FAILED.
 */
@Entity(name = "voucherBurn")
@Table(name = "voucher_burn")
public class VoucherBurnEntity {

    /**
     * The persistence provider assigns a random UUID when the row is first persisted; with no
     * setter, getBurnId returns null on an unsaved instance.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @Column(name = "burn_id")
    private UUID burnId;

    @Column(name = "voucher_id", nullable = false)
    private String voucherId;

    @Column(name = "mint_url", nullable = false)
    private String mintUrl;

    /**
     * A primitive, so an amount never set persists as 0 rather than null.
     */
    @Column(name = "amount", nullable = false)
    private long amount;

    @Column(name = "currency")
    private String currency;

    @Column(name = "merchant_pubkey")
    private String merchantPubkey;

    /** PENDING, COMPLETED or FAILED. */
    @Column(name = "status", nullable = false)
    private String status = "PENDING";

    /**
     * Starts at 0; setRetryCount stores whatever value the caller passes, with no bound against
     * maxRetries.
     */
    @Column(name = "retry_count", nullable = false)
    private int retryCount;

    /**
     * There is no setter, so every instance built through this class carries 10 unless the column
     * is changed elsewhere.
     */
    @Column(name = "max_retries", nullable = false)
    private int maxRetries = 10;

    /**
     * A TEXT column, so failure messages are not bounded by the provider's default string column
     * length.
     */
    @Column(name = "failure_reason", columnDefinition = "TEXT")
    private String failureReason;

    /**
     * Only a setter is exposed, so code holding an instance cannot read this value back through
     * the class.
     */
    @Column(name = "next_retry_at")
    private Instant nextRetryAt;

    /**
     * Stamped from the system clock at construction; for a loaded row, the provider then
     * overwrites it with the stored column value.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt = Instant.now();

    /**
     * Null until a caller sets it.
     */
    @Column(name = "completed_at")
    private Instant completedAt;

    @Column(name = "failed_at")
    private Instant failedAt;

    public UUID getBurnId() { return burnId; }
    public String getVoucherId() { return voucherId; }
    public void setVoucherId(String voucherId) { this.voucherId = voucherId; }
    public String getMintUrl() { return mintUrl; }
    public void setMintUrl(String mintUrl) { this.mintUrl = mintUrl; }
    public long getAmount() { return amount; }
    public void setAmount(long amount) { this.amount = amount; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getMerchantPubkey() { return merchantPubkey; }
    public void setMerchantPubkey(String merchantPubkey) { this.merchantPubkey = merchantPubkey; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getRetryCount() { return retryCount; }
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
    public int getMaxRetries() { return maxRetries; }
    public String getFailureReason() { return failureReason; }
    public void setFailureReason(String failureReason) { this.failureReason = failureReason; }
    public void setNextRetryAt(Instant nextRetryAt) { this.nextRetryAt = nextRetryAt; }
    public Instant getCreatedAt() { return createdAt; }
    public Instant getCompletedAt() { return completedAt; }
    public void setCompletedAt(Instant completedAt) { this.completedAt = completedAt; }
    public Instant getFailedAt() { return failedAt; }
    public void setFailedAt(Instant failedAt) { this.failedAt = failedAt; }
}
