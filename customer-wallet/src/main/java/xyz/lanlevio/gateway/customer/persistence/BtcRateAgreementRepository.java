package xyz.lanlevio.gateway.customer.persistence;

import jakarta.persistence.QueryHint;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * History of agreed BTC rates.
 */
@Repository
public interface BtcRateAgreementRepository extends JpaRepository<BtcRateAgreementEntity, Long> {

    /**
     * Every statement here runs in its own transaction with a deadline, so none
     * waits without bound.
     */
    int QUERY_TIMEOUT_SECONDS = 5;
    /**
     * Keep this in step with QUERY_TIMEOUT_SECONDS: 5 s is 5000 ms. It is a string because the
     * query-hint value must be one.
     */
    String QUERY_TIMEOUT_MILLIS = "5000";

    /**
     * REQUIRES_NEW commits this insert on its own, so a rollback in the caller's transaction does
     * not undo it. Returns the number of rows inserted.
     */
    @Modifying
    @Transactional(propagation = Propagation.REQUIRES_NEW, timeout = QUERY_TIMEOUT_SECONDS)
    // fetched_at is capped at the database clock, so no row is stamped later than now().
    @Query(value = """
            INSERT INTO btc_rate_agreement (currency, btc_price, source, source_count, fetched_at)
            VALUES (:currency, :btcPrice, :source, :sourceCount, LEAST(CAST(:fetchedAt AS TIMESTAMPTZ), now()))
            """, nativeQuery = true)
    int record(
            @Param("currency") String currency,
            @Param("btcPrice") double btcPrice,
            @Param("source") String source,
            @Param("sourceCount") int sourceCount,
            @Param("fetchedAt") Instant fetchedAt);

    /** Drops a currency's history older than {@code keptSeconds}; returns the number of rows removed. */
    @Modifying
    @Transactional(propagation = Propagation.REQUIRES_NEW, timeout = QUERY_TIMEOUT_SECONDS)
    @Query(value = """
            DELETE FROM btc_rate_agreement
            WHERE currency = :currency AND fetched_at < now() - (:keptSeconds * INTERVAL '1 second')
            """, nativeQuery = true)
    int deleteOlderThan(@Param("currency") String currency, @Param("keptSeconds") long keptSeconds);

    /**
     * Inclusive of fetchedAt and newest first. The hint gives the JDBC statement its own 5000 ms
     * limit on top of the transaction timeout.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true, timeout = QUERY_TIMEOUT_SECONDS)
    @QueryHints(@QueryHint(name = "jakarta.persistence.query.timeout", value = QUERY_TIMEOUT_MILLIS))
    List<BtcRateAgreementEntity> findByCurrencyAndFetchedAtGreaterThanEqualOrderByFetchedAtDesc(String currency, Instant fetchedAt);

    /**
     * The anchor: the latest rate in the horizon agreed by at least
     * {@code confirmedAt} sources, else the earliest rate in the horizon, else the
     * latest rate ever recorded for the currency. Each arm of the union limits
     * itself to one row.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true, timeout = QUERY_TIMEOUT_SECONDS)
    @QueryHints(@QueryHint(name = "jakarta.persistence.query.timeout", value = QUERY_TIMEOUT_MILLIS))
    @Query(value = """
            SELECT id, currency, btc_price, source, source_count, fetched_at FROM (
                (SELECT *, 1 AS preference FROM btc_rate_agreement
                 WHERE currency = :currency AND source_count >= :confirmedAt AND fetched_at >= :horizonStart
                 ORDER BY fetched_at DESC, id ASC LIMIT 1)
                UNION ALL
                (SELECT *, 2 AS preference FROM btc_rate_agreement
                 WHERE currency = :currency AND fetched_at >= :horizonStart
                 ORDER BY fetched_at ASC, id ASC LIMIT 1)
                UNION ALL
                (SELECT *, 3 AS preference FROM btc_rate_agreement
                 WHERE currency = :currency
                 ORDER BY fetched_at DESC, id ASC LIMIT 1)
            ) candidates
            ORDER BY preference LIMIT 1
            """, nativeQuery = true)
    Optional<BtcRateAgreementEntity> findAnchor(
            @Param("currency") String currency,
            @Param("confirmedAt") int confirmedAt,
            @Param("horizonStart") Instant horizonStart);
}
