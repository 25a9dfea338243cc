/*
 * Spring Data JPA queries over voucher burn rows keyed by UUID, serving three uses: picking
 * pending burns whose retry time is due, looking up one merchant's burns by status, and building
 * reports over a time window. Status is always matched as a literal string ('PENDING',
 * 'COMPLETED', 'FAILED'). Every range query includes both of its bounds.
 */
package xyz.lanlevio.gateway.customer.persistence;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/** Repository for voucher burn records. */
@Repository
public interface VoucherBurnRepository extends JpaRepository<VoucherBurnEntity, UUID> {

    List<VoucherBurnEntity> findByVoucherIdOrderByCreatedAt(String voucherId);

    /**
     * Returns the burns that have waited longest first; a burn whose nextRetryAt equals now is
     * included, and a row with a null nextRetryAt never matches.
     */
    @Query("SELECT b FROM voucherBurn b WHERE b.status = 'PENDING' AND b.nextRetryAt <= :now ORDER BY b.nextRetryAt")
    List<VoucherBurnEntity> findPendingReady(Instant now);

    /**
     * The status argument is compared as an exact string, so its case must match the stored value.
     */
    List<VoucherBurnEntity> findByMerchantPubkeyAndStatus(String merchantPubkey, String status);

    /**
     * The window is on createdAt, not completedAt. COALESCE turns an empty window into (0, 0, 0)
     * instead of nulls. For example, completed amounts of 100 and 50 plus one pending burn give
     * (150, 1, 0).
     */
    @Query("""
            SELECT new xyz.lanlevio.gateway.customer.persistence.BurnMetricsProjection(
                COALESCE(SUM(CASE WHEN b.status = 'COMPLETED' THEN b.amount ELSE 0L END), 0L),
                COALESCE(SUM(CASE WHEN b.status = 'PENDING' THEN 1L ELSE 0L END), 0L),
                COALESCE(SUM(CASE WHEN b.status = 'FAILED' THEN 1L ELSE 0L END), 0L)
            )
            FROM voucherBurn b
            WHERE b.merchantPubkey = :merchantPubkey AND b.createdAt >= :from AND b.createdAt <= :to
            """)
    BurnMetricsProjection getBurnMetrics(String merchantPubkey, Instant from, Instant to);

    /**
     * Newest completion first; the Pageable caps how many rows come back.
     */
    @Query("SELECT b FROM voucherBurn b WHERE b.merchantPubkey = :merchantPubkey AND b.status = 'COMPLETED' ORDER BY b.completedAt DESC")
    List<VoucherBurnEntity> findRecentCompleted(String merchantPubkey, Pageable pageable);

    /**
     * Unlike getBurnMetrics, this filters on completedAt, so a burn created before the window but
     * completed inside it is included.
     */
    @Query("""
            SELECT b FROM voucherBurn b
            WHERE b.merchantPubkey = :merchantPubkey AND b.status = 'COMPLETED'
              AND b.completedAt >= :from AND b.completedAt <= :to
            """)
    List<VoucherBurnEntity> findCompletedInRange(String merchantPubkey, Instant from, Instant to);

    /**
     * Per-day count of completed burns for the merchant, returned as raw {@code [date, count]} pairs
     * grouped by {@code CAST(completedAt AS java.time.LocalDate)}.
     */
    @Query("""
            SELECT CAST(b.completedAt AS java.time.LocalDate) AS day, COUNT(b) AS cnt
            FROM voucherBurn b
            WHERE b.merchantPubkey = :merchantPubkey AND b.status = 'COMPLETED'
              AND b.completedAt >= :from AND b.completedAt <= :to
            GROUP BY CAST(b.completedAt AS java.time.LocalDate)
            """)
    List<Object[]> getDailyBurnCountsRaw(String merchantPubkey, Instant from, Instant to);

    /**
     * Most recently failed first; the caller supplies the status string.
     */
    List<VoucherBurnEntity> findByMerchantPubkeyAndStatusOrderByFailedAtDesc(
            String merchantPubkey, String status);
}
