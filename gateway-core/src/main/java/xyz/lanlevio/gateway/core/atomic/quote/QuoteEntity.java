/*
 * Stores one quote as a row of the quote table through JPA. A row holds a unique quoteId, the
 * payment request text, an amount with its unit, an optional invoice id and description, and a
 * state drawn from the nested QuoteState values. A new object starts UNPAID, with createdAt taken
 * from construction time. Neither id nor createdAt has a setter. setState accepts any value, so it
 * does not check that transitions follow UNPAID, PAID, ISSUED in order.
 */
package xyz.lanlevio.gateway.core.atomic.quote;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * A Lightning mint quote: the invoice to pay for an amount, and its state (NUT-04 style).
 */
@Entity
@Table(name = "quote")
public class QuoteEntity {

    /** State of a quote: unpaid, paid, or tokens issued against it. */
    public enum QuoteState {
        UNPAID,
        PAID,
        ISSUED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Non-null and unique in the schema, so a duplicate quoteId is rejected by the database on
     * insert.
     */
    @Column(nullable = false, unique = true)
    private String quoteId;

    private String invoiceId;

    /** The payment request (BOLT11 invoice). */
    @Column(columnDefinition = "text")
    private String request;

    private Long amount;

    private String unit;

    private String description;

    /**
     * Stored by constant name rather than ordinal. Reordering the constants is harmless, but
     * renaming one leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private QuoteState state = QuoteState.UNPAID;

    /** Expiry as epoch seconds. */
    private Long expiry;

    /**
     * Reflects when the Java object was built, not when the row was inserted.
     */
    private Instant createdAt = Instant.now();

    public Long getId() {
        return id;
    }

    public String getQuoteId() {
        return quoteId;
    }

    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public QuoteState getState() {
        return state;
    }

    public void setState(QuoteState state) {
        this.state = state;
    }

    public Long getExpiry() {
        return expiry;
    }

    public void setExpiry(Long expiry) {
        this.expiry = expiry;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }
}
