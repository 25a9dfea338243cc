package xyz.lanlevio.gateway.core.atomic.purchase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * Read view of a voucher purchase row (the {@code voucher_purchase} table that
 * {@code VoucherPurchaseJdbcRepository} writes).
 */
@Entity
@Table(name = "voucher_purchase")
public class VoucherPurchaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private String purchaseId;

    private String quoteId;

    private String customerPubkey;

    private String idempotencyKey;

    private String status;

    private String currentState;

    private Instant createdAt;

    public Long getId() {
        return id;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getQuoteId() {
        return quoteId;
    }

    public String getCustomerPubkey() {
        return customerPubkey;
    }

    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    public String getStatus() {
        return status;
    }

    public String getCurrentState() {
        return currentState;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }
}
