package xyz.lanlevio.gateway.customer.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * One agreed BTC rate for a currency.
 *
 * <p>{@code source} names every provider that answered, {@code sourceCount} how
 * many; {@code fetchedAt} is when the rate was fetched.
 */
@Entity(name = "btcRateAgreement")
@Table(name = "btc_rate_agreement")
public class BtcRateAgreementEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * The column holds at most three characters.
     */
    @Column(name = "currency", length = 3, nullable = false)
    private String currency;

    @Column(name = "btc_price", nullable = false)
    private double btcPrice;

    /**
     * The comma-joined provider names must fit in 128 characters.
     */
    @Column(name = "source", length = 128, nullable = false)
    private String source;

    @Column(name = "source_count", nullable = false)
    private int sourceCount;

    /**
     * There are no setters. Rows are written by the repository's native insert and only read
     * through this entity.
     */
    @Column(name = "fetched_at", nullable = false)
    private Instant fetchedAt;

    /** The no-arg constructor is required by JPA. */
    protected BtcRateAgreementEntity() {
    }

    public double getBtcPrice() {
        return btcPrice;
    }

    public String getSource() {
        return source;
    }

    public int getSourceCount() {
        return sourceCount;
    }

    public Instant getFetchedAt() {
        return fetchedAt;
    }
}
