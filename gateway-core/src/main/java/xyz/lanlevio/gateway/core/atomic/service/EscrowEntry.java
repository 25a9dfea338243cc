package xyz.lanlevio.gateway.core.atomic.service;

import java.time.Instant;
import java.util.UUID;

/**
 * Represents a HOLD invoice escrow transaction in the Lightning ledger.
 *
 * <p>An escrow is created when a user wants to purchase a digital token.
 * The HOLD invoice locks funds in the Lightning Network while the marketplace
 * prepares the token for delivery.
 *
 * <p>Escrow lifecycle:
 * <ol>
 *   <li>PENDING - Escrow created, waiting for HOLD invoice to be paid</li>
 *   <li>HELD - HOLD invoice paid, funds locked, waiting for token delivery</li>
 *   <li>RELEASED - Token delivered, preimage revealed, funds settled to merchant</li>
 *   <li>REFUNDED - Escrow cancelled, HOLD invoice cancelled, funds returned to payer</li>
 *   <li>EXPIRED - HOLD invoice expired without payment</li>
 * </ol>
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

    /**
     * Escrow status values.
     */
    public enum EscrowStatus {
        /** Escrow created, waiting for HOLD invoice payment */
        PENDING,
        /** HOLD invoice paid, funds locked */
        HELD,
        /** A release is claimed and the asset push is in flight (transient; resolves to RELEASED, or reverts to HELD on asset failure) */
        RELEASING,
        /** Asset delivered, funds settled to merchant */
        RELEASED,
        /** A refund is claimed and the payer refund is in flight (transient; resolves to REFUNDED, or reverts to HELD on refund failure) */
        REFUNDING,
        /** Escrow cancelled, funds returned to payer */
        REFUNDED,
        /** HOLD invoice expired without payment */
        EXPIRED
    }

    /**
     * Source of payment for the escrow.
     */
    public enum EscrowSourceType {
        /** Paid from gateway balance */
        BALANCE,
        /** Paid via Lightning */
        LIGHTNING
    }

    /**
     * Checks if this escrow is currently held.
     */
    public boolean isHeld() {
        // Only the HELD state counts. An escrow in RELEASING or REFUNDING returns false here even
        // though its funds are still locked.
        return status == EscrowStatus.HELD;
    }

    /**
     * Checks if this escrow has been released.
     */
    public boolean isReleased() {
        return status == EscrowStatus.RELEASED;
    }

    /**
     * Checks if this escrow was refunded.
     */
    public boolean isRefunded() {
        return status == EscrowStatus.REFUNDED;
    }

    /**
     * Checks if this escrow has expired.
     */
    public boolean isExpired() {
        // A stored EXPIRED status always wins, whatever expiresAt holds.
        if (status == EscrowStatus.EXPIRED) {
            return true;
        }
        // Otherwise the clock decides, whatever the status. A HELD or RELEASED entry whose
        // expiresAt has passed also reports true. A null expiresAt never expires by time.
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    /**
     * Copies every component, including a null status, so a rebuilt entry keeps its state instead
     * of getting the builder's PENDING default. It also keeps createdAt, so build() does not
     * restamp it.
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

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable, with one builder per entry. Unset amounts stay 0 and unset references stay null.
     * Nothing is validated at build time.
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
        /**
         * New entries start PENDING unless a status is set, which matches the first lifecycle
         * state.
         */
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
         * Example: a UUID string of 36 characters loses its four hyphens, leaving 32 hex
         * characters, so the id is "esc_" plus 32 characters, 36 in all. This overwrites any
         * escrowId set earlier.
         */
        public Builder generateEscrowId() {
            this.escrowId = "esc_" + UUID.randomUUID().toString().replace("-", "");
            return this;
        }

        public EscrowEntry build() {
            // createdAt is filled only when absent, so entries read back from the ledger keep
            // their stored creation time.
            if (createdAt == null) {
                createdAt = Instant.now();
            }
            return new EscrowEntry(
                id,
                escrowId,
                purchaseId,
                amountSats,
                feeSats,
                sourceType,
                sourcePaymentHash,
                sourceInvoice,
                destPaymentHash,
                destPreimage,
                status,
                createdAt,
                heldAt,
                releasedAt,
                refundedAt,
                expiresAt,
                idempotencyKey
            );
        }
    }
}
