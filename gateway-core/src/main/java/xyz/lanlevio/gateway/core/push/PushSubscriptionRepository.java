package xyz.lanlevio.gateway.core.push;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for push notification subscriptions.
 */
@Repository
public interface PushSubscriptionRepository extends JpaRepository<PushSubscriptionEntity, Long> {

    /**
     * Find all active subscriptions for a pubkey.
     */
    List<PushSubscriptionEntity> findByPubkeyAndActiveTrue(String pubkey);

    /**
     * Find all subscriptions for a pubkey (including inactive).
     */
    List<PushSubscriptionEntity> findByPubkey(String pubkey);

    /**
     * Find subscription by endpoint hash.
     */
    Optional<PushSubscriptionEntity> findByEndpointHash(String endpointHash);

    /**
     * Find subscription by pubkey and endpoint hash.
     */
    Optional<PushSubscriptionEntity> findByPubkeyAndEndpointHash(String pubkey, String endpointHash);

    /**
     * Count active subscriptions for a pubkey.
     */
    long countByPubkeyAndActiveTrue(String pubkey);

    /**
     * Delete subscriptions by pubkey and endpoint hash.
     */
    @Modifying
    @Transactional
    void deleteByPubkeyAndEndpointHash(String pubkey, String endpointHash);

    /**
     * Find all active subscriptions for a pubkey that have voucher received notifications enabled.
     */
    @Query("SELECT s FROM push_subscription s WHERE s.pubkey = :pubkey AND s.active = true AND s.notifyVoucherReceived = true")
    List<PushSubscriptionEntity> findActiveVoucherReceivedSubscriptions(@Param("pubkey") String pubkey);

    /**
     * Find all active subscriptions for a pubkey that have voucher claimed notifications enabled.
     */
    @Query("SELECT s FROM push_subscription s WHERE s.pubkey = :pubkey AND s.active = true AND s.notifyVoucherClaimed = true")
    List<PushSubscriptionEntity> findActiveVoucherClaimedSubscriptions(@Param("pubkey") String pubkey);

    /**
     * Find all active subscriptions for a pubkey that have voucher expired notifications enabled.
     */
    @Query("SELECT s FROM push_subscription s WHERE s.pubkey = :pubkey AND s.active = true AND s.notifyVoucherExpired = true")
    List<PushSubscriptionEntity> findActiveVoucherExpiredSubscriptions(@Param("pubkey") String pubkey);

    /**
     * Deactivate all active subscriptions for a pubkey, recording the reason.
     */
    @Modifying
    @Query("UPDATE push_subscription s SET s.active = false, s.deactivationReason = :reason WHERE s.pubkey = :pubkey AND s.active = true")
    int deactivateAllByPubkey(@Param("pubkey") String pubkey, @Param("reason") String reason);
}
