/*
 * Stores one payment as a row of the payment table through JPA. Each row holds a quote id, a
 * payment hash, an amount and a free-text state, plus the preimage and paid time once they are
 * set. All fields are plain mutable properties except id and createdAt, which have no setters: the
 * database fills id on insert, and createdAt is stamped when the object is built.
 */
package xyz.lanlevio.gateway.core.atomic.payment;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;

import java.time.Instant;

/**
 * A Lightning payment made against a quote: its payment hash, state and, once paid, preimage.
 */
@Entity
@Table(name = "payment")
public class PaymentEntity {

    /**
     * Null until the entity is first persisted, because the database identity column supplies the
     * value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique at the column level, so inserting a second row with the same paymentId fails in the
     * database.
     */
    @Column(unique = true)
    private String paymentId;

    /**
     * Guarded twice: bean validation rejects empty or whitespace-only values, and the column
     * itself refuses null.
     */
    @NotBlank
    @Column(nullable = false)
    private String quoteId;

    private String paymentHash;

    private Long amount;

    /**
     * A plain string with no enum or constraint, so whatever the caller writes is stored
     * unchanged.
     */
    private String state;

    private String paymentPreimage;

    private Instant paidAt;

    /**
     * Stamped when the object is built, not at insert; a loaded row carries the stored value
     * instead.
     */
    private Instant createdAt = Instant.now();

    public Long getId() {
        return id;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getQuoteId() {
        return quoteId;
    }

    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public String getPaymentHash() {
        return paymentHash;
    }

    public void setPaymentHash(String paymentHash) {
        this.paymentHash = paymentHash;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPaymentPreimage() {
        return paymentPreimage;
    }

    public void setPaymentPreimage(String paymentPreimage) {
        this.paymentPreimage = paymentPreimage;
    }

    public Instant getPaidAt() {
        return paidAt;
    }

    public void setPaidAt(Instant paidAt) {
        this.paidAt = paidAt;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }
}
