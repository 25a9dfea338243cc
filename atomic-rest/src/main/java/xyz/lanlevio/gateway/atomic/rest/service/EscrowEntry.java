package xyz.lanlevio.gateway.atomic.rest.service;

import java.time.Instant;
import java.util.UUID;

/**
 * Entity representing a Lightning escrow.
 *
 * <h3>Escrow Lifecycle:</h3>
 * <pre>
 * 1. PENDING -> Destination invoice created, awaiting hold invoice
 * 2. HELD    -> Hold invoice locked, destination invoice paid
 * 3. RELEASED -> Preimage revealed, payment settled to merchant
 * 4. REFUNDED -> Source invoice cancelled, payment refunded to customer
 *    (a release or refund first claims HELD as RELEASING or REFUNDING, and a failed payment
 *    takes the claim back to HELD)
 * 5. EXPIRED -> Escrow timed out without resolution
 * </pre>
 *
 * @param id                 Database-generated ID
 * @param escrowId           Escrow identifier (e.g., "esc_abc123")
 * @param purchaseId         External purchase/transaction reference
 * @param amountSats         Amount currently held in escrow
 * @param feeSats            Fee in sats
 * @param sourceType         Type of source: BALANCE or LIGHTNING
 * @param sourcePaymentHash  Hold invoice payment hash (for Lightning sources)
 * @param sourceInvoice      Hold invoice BOLT11 string (for customer to pay)
 * @param destPaymentHash    Destination invoice payment hash (for merchant)
 * @param destPreimage       Destination invoice preimage
 * @param status             Current escrow status
 * @param createdAt          Creation timestamp
 * @param heldAt             When hold invoice was locked
 * @param releasedAt         When payment was released to merchant
 * @param refundedAt         When payment was refunded to customer
 * @param expiresAt          Escrow expiry timestamp
 * @param idempotencyKey     Client-provided key for safe retries
 */
public record EscrowEntry(
    Long id,
    String escrowId,
    String purchaseId,
    long amountSats,
    long feeSats,
    EscrowSourceType sourceType,
    String sourcePaymentHash,
    String sourceInvoice,
    String destPaymentHash,
    String destPreimage,
    EscrowStatus status,
    Instant createdAt,
    Instant heldAt,
    Instant releasedAt,
    Instant refundedAt,
    Instant expiresAt,
    String idempotencyKey
) {
    public enum EscrowStatus {
        /** Destination invoice created, awaiting customer to pay hold invoice */
        PENDING,

        /** Hold invoice locked (accepted but not settled), destination invoice paid */
        HELD,

        /** Preimage revealed, Lightning payment settled to merchant */
        RELEASED,

        /** Source invoice cancelled, payment refunded to customer */
        REFUNDED,

        /** Escrow timed out */
        EXPIRED,

        /** Release claimed, payment to the merchant in flight */
        RELEASING,

        /** Refund claimed, payment to the customer in flight */
        REFUNDING
    }

    public enum EscrowSourceType {
        /** Escrow funded from customer's internal balance */
        BALANCE,

        /** Escrow funded from customer's Lightning invoice payment */
        LIGHTNING
    }

    /**
     * Check if the escrow is held and ready for release.
     */
    public boolean isHeld() {
        return status == EscrowStatus.HELD;
    }

    /**
     * Check if the escrow has been released to merchant.
     */
    public boolean isReleased() {
        return status == EscrowStatus.RELEASED;
    }

    /**
     * Check if the escrow has been refunded to customer.
     */
    public boolean isRefunded() {
        return status == EscrowStatus.REFUNDED;
    }

    /**
     * Check if the escrow has expired.
     */
    public boolean isExpired() {
        if (status == EscrowStatus.EXPIRED) {
            return true;
        }
        // Also check the expiry time
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    /**
     * Create a builder from this entry for creating updates.
     */
    public Builder toBuilder() {
        return new Builder()
            .id(id)
            .escrowId(escrowId)
            .purchaseId(purchaseId)
            .amountSats(amountSats)
            .feeSats(feeSats)
            .sourceType(sourceType)
            .sourcePaymentHash(sourcePaymentHash)
            .sourceInvoice(sourceInvoice)
            .destPaymentHash(destPaymentHash)
            .destPreimage(destPreimage)
            .status(status)
            .createdAt(createdAt)
            .heldAt(heldAt)
            .releasedAt(releasedAt)
            .refundedAt(refundedAt)
            .expiresAt(expiresAt)
            .idempotencyKey(idempotencyKey);
    }

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for creating EscrowEntry instances.
     */
    public static class Builder {
        private Long id;
        private String escrowId;
        private String purchaseId;
        private long amountSats;
        private long feeSats;
        private EscrowSourceType sourceType;
        private String sourcePaymentHash;
        private String sourceInvoice;
        private String destPaymentHash;
        private String destPreimage;
        private EscrowStatus status = EscrowStatus.PENDING;
        private Instant createdAt;
        private Instant heldAt;
        private Instant releasedAt;
        private Instant refundedAt;
        private Instant expiresAt;
        private String idempotencyKey;

        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        public Builder escrowId(String escrowId) {
            this.escrowId = escrowId;
            return this;
        }

        public Builder purchaseId(String purchaseId) {
            this.purchaseId = purchaseId;
            return this;
        }

        public Builder amountSats(long amountSats) {
            this.amountSats = amountSats;
            return this;
        }

        public Builder feeSats(long feeSats) {
            this.feeSats = feeSats;
            return this;
        }

        public Builder sourceType(EscrowSourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder sourcePaymentHash(String sourcePaymentHash) {
            this.sourcePaymentHash = sourcePaymentHash;
            return this;
        }

        public Builder sourceInvoice(String sourceInvoice) {
            this.sourceInvoice = sourceInvoice;
            return this;
        }

        public Builder destPaymentHash(String destPaymentHash) {
            this.destPaymentHash = destPaymentHash;
            return this;
        }

        public Builder destPreimage(String destPreimage) {
            this.destPreimage = destPreimage;
            return this;
        }

        public Builder status(EscrowStatus status) {
            this.status = status;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder heldAt(Instant heldAt) {
            this.heldAt = heldAt;
            return this;
        }

        public Builder releasedAt(Instant releasedAt) {
            this.releasedAt = releasedAt;
            return this;
        }

        public Builder refundedAt(Instant refundedAt) {
            this.refundedAt = refundedAt;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder idempotencyKey(String idempotencyKey) {
            this.idempotencyKey = idempotencyKey;
            return this;
        }

        /**
         * Generate a unique escrow ID, replacing any existing one.
         */
        public Builder generateEscrowId() {
            this.escrowId = "esc_" + UUID.randomUUID().toString().replace("-", "");
            return this;
        }

        public EscrowEntry build() {
            if (createdAt == null) {
                createdAt = Instant.now();
            }
            return new EscrowEntry(
                id, escrowId, purchaseId, amountSats, feeSats, sourceType,
                sourcePaymentHash, sourceInvoice,
                destPaymentHash, destPreimage,
                status, createdAt, heldAt, releasedAt, refundedAt, expiresAt,
                idempotencyKey
            );
        }
    }
}
