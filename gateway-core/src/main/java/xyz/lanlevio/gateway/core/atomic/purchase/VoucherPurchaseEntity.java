package xyz.lanlevio.gateway.core.atomic.purchase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * JPA mapping of the {@code voucher_purchase} table (which {@code VoucherPurchaseJdbcRepository}
 * writes) for the lookups of {@link VoucherPurchaseRepository}.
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
}
