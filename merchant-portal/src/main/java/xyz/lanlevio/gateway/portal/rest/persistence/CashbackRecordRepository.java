package xyz.lanlevio.gateway.portal.rest.persistence;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * JPA repository for {@link CashbackRecord}.
 */
@Repository
public interface CashbackRecordRepository extends JpaRepository<CashbackRecord, UUID> {

    /**
     * The unique constraint on (merchant_pubkey, idempotency_key) guarantees at most one match, so
     * an Optional is enough.
     */
    Optional<CashbackRecord> findByMerchantPubkeyAndIdempotencyKey(
            byte[] merchantPubkey, UUID idempotencyKey);

    /**
     * Lookup a cashback by its issuance id, scoped to the given merchant.
     */
    Optional<CashbackRecord> findByCashbackIdAndMerchantPubkey(
            UUID cashbackId, byte[] merchantPubkey);

    /**
     * Lookup a cashback by its Safebox claim reference, across all merchants.
     */
    Optional<CashbackRecord> findByClaimRef(String claimRef);

    /**
     * Lookup a cashback by its claim code, across all merchants.
     */
    Optional<CashbackRecord> findByClaimCode(String claimCode);

    /**
     * Selects, newest first, at most two rows without a claim code whose
     * {@code cashback_id} text begins with the six-character {@code prefix}. Two rows
     * are enough for the caller to tell a unique match from a collision.
     *
     * @deprecated Use {@link #findByClaimCode} instead.
     */
    @Deprecated
    @org.springframework.data.jpa.repository.Query(
        value = "SELECT * FROM cashback_record "
            + "WHERE LEFT(cashback_id::text, 6) = :prefix "
            + "AND claim_code IS NULL "
            + "ORDER BY created_at DESC LIMIT 2",
        nativeQuery = true
    )
    List<CashbackRecord> findAllByClaimCodePrefix(@Param("prefix") String prefix);

    /**
     * Returns the single row matched by {@link #findAllByClaimCodePrefix}, or
     * {@link Optional#empty()} when there is no match or more than one; a collision is
     * logged as a warning.
     *
     * @deprecated Use {@link #findByClaimCode} instead.
     */
    @Deprecated
    default Optional<CashbackRecord> findByClaimCodePrefix(String prefix) {
        // The query has LIMIT 2, so the size here is always 0, 1 or 2.
        List<CashbackRecord> hits = findAllByClaimCodePrefix(prefix);
        if (hits.size() != 1) {
            if (hits.size() > 1) {
                // Only the prefix length is logged, never the prefix. A collision is answered as
                // not found instead of picking the newest row.
                LoggerFactory.getLogger(CashbackRecordRepository.class).warn(
                    "cashback_claim_code_collision prefix_len={} effect=answering_not_found",
                    prefix == null ? 0 : prefix.length());
            }
            return Optional.empty();
        }
        return Optional.of(hits.get(0));
    }

    /**
     * Page through cashback records for one merchant, newest first by
     * {@code (created_at DESC, cashback_id DESC)}.
     */
    @Query("select r from CashbackRecord r where r.merchantPubkey = :pubkey "
        + "order by r.createdAt desc, r.cashbackId desc")
    List<CashbackRecord> listForMerchant(@Param("pubkey") byte[] pubkey, Pageable pageable);

    /**
     * Page through cashback records for one merchant strictly older than the row
     * identified by {@code (beforeCreatedAt, beforeId)}, newest first by
     * {@code (created_at DESC, cashback_id DESC)}.
     */
    @Query("select r from CashbackRecord r where r.merchantPubkey = :pubkey "
        + "and (r.createdAt < :beforeCreatedAt or "
        + "     (r.createdAt = :beforeCreatedAt and r.cashbackId < :beforeId)) "
        + "order by r.createdAt desc, r.cashbackId desc")
    List<CashbackRecord> listForMerchantBefore(
            @Param("pubkey") byte[] pubkey,
            @Param("beforeCreatedAt") Instant beforeCreatedAt,
            @Param("beforeId") UUID beforeId,
            Pageable pageable);

    /**
     * Convenience: returns up to {@code limit} rows newest-first, starting after
     * the row identified by {@code before} (exclusive).
     */
    default List<CashbackRecord> page(byte[] pubkey, int limit, UUID before) {
        // The page index is always 0; the cursor, not an offset, moves through the results.
        // PageRequest rejects a limit below 1 with IllegalArgumentException.
        PageRequest pageable = PageRequest.of(
                0, limit, Sort.by(Sort.Direction.DESC, "createdAt", "cashbackId"));
        // A null cursor means the first, newest page.
        if (before == null) {
            return listForMerchant(pubkey, pageable);
        }
        // Look up the boundary row so we can compare by (created_at, cashback_id).
        Optional<CashbackRecord> cursor = findById(before);
        // findById is not scoped to the merchant. Only the cursor's created_at is used, and the
        // listing still filters by pubkey.
        if (cursor.isEmpty()) {
            // Unknown cursor: degrade to a fresh page.
            return listForMerchant(pubkey, pageable);
        }
        // The cashback_id tie-break keeps rows that share a created_at from being skipped or
        // repeated. For example, with rows A and B at the same instant and A > B, a cursor of A
        // returns B next.
        return listForMerchantBefore(
                pubkey, cursor.get().getCreatedAt(), before, pageable);
    }

    /**
     * Selects up to {@code pageable.pageSize} cashback rows with the given status
     * whose {@code expires_at} is strictly before {@code cutoff}, oldest-expiring first.
     *
     * @param status   status to match
     * @param cutoff   rows whose expires_at is before this instant are candidates
     * @param pageable caps the result set size
     * @return matching rows, oldest-expiring first
     */
    @org.springframework.data.jpa.repository.Query("""
        SELECT c FROM CashbackRecord c
         WHERE c.status = :status
           AND c.expiresAt < :cutoff
         ORDER BY c.expiresAt ASC
        """)
    List<CashbackRecord> findLapsed(
            @Param("status") CashbackRecord.Status status,
            @Param("cutoff") java.time.Instant cutoff,
            Pageable pageable);

}
