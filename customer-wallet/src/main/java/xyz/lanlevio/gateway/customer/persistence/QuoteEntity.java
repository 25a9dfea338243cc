/*
 * JPA entity for one row of the quote table: a database-generated numeric key, a unique quote
 * identifier string, an optional invoice reference, the quote's state and its expiry instant. Only
 * the state has accessors here.
 */
package xyz.lanlevio.gateway.customer.persistence;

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
 * A mint quote whose payment state the wallet tracks; rows past {@code expiresAt} are purged by
 * {@link xyz.lanlevio.gateway.customer.sse.QuoteStatusService}.
 */
@Entity(name = "quote")
@Table(name = "quote")
public class QuoteEntity {

    /** Mint quote states (NUT-04). */
    public enum QuoteState { UNPAID, PAID, ISSUED }

    /**
     * IDENTITY generation leaves this null until the insert, when the database assigns the value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "quote_id", nullable = false, unique = true)
    private String quoteId;

    @Column(name = "invoice_id")
    private String invoiceId;

    /**
     * Stored as the constant's name, so renaming a constant strands rows holding the old name; new
     * instances start UNPAID.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "state", nullable = false)
    private QuoteState state = QuoteState.UNPAID;

    @Column(name = "expires_at")
    private Instant expiresAt;

    public QuoteState getState() { return state; }
    public void setState(QuoteState state) { this.state = state; }
}
