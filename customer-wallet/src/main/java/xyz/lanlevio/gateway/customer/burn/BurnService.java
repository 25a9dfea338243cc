/*
 * Records burn intents for vouchers and melts each one asynchronously on a virtual thread, then
 * tracks the outcome on the burn row. A successful melt marks the row COMPLETED, publishes a burn
 * event and notifies the voucher ledger. A failed melt bumps the retry count and pushes the next
 * attempt out with a growing delay, until the row turns FAILED. A 30 s scheduled scan
 * re-dispatches due PENDING rows, and the in-flight set stops two attempts on one burn id from
 * overlapping within this instance. The remaining methods read burn rows for per-voucher status,
 * per-merchant metrics and DTO listings.
 */
package xyz.lanlevio.gateway.customer.burn;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import xyz.lanlevio.gateway.api.dto.burn.BurnStatus;
import xyz.lanlevio.gateway.api.dto.burn.BurnTransactionDto;
import xyz.lanlevio.gateway.api.dto.burn.RetryBurnResponse;
import xyz.lanlevio.gateway.api.port.BurnPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.persistence.BurnMetricsProjection;
import xyz.lanlevio.gateway.customer.persistence.VoucherBurnEntity;
import xyz.lanlevio.gateway.customer.persistence.VoucherBurnRepository;
import xyz.lanlevio.messaging.messages.burn.VoucherBurnEvent;
import xyz.lanlevio.wallet.core.VoucherService;

/**
 * Service for managing voucher burn lifecycle.
 *
 * <p>Melts tokens through {@link WalletPort}, records burn status in gateway-local
 * burn records with exponential-backoff retries, and marks completed vouchers as
 * redeemed through {@link VoucherService} when one is available.</p>
 */
@Service
public class BurnService implements BurnPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(BurnService.class);

    /**
     * Bounds for the retry delay: the base is doubled per failed attempt and capped at the
     * maximum, both in seconds.
     */
    private static final long BASE_DELAY_SECONDS = 30;
    private static final long MAX_DELAY_SECONDS = 1800;

    private final VoucherBurnRepository burnRepository;
    private final WalletPort walletPort;
    private final ApplicationEventPublisher eventPublisher;
    private final ObjectProvider<VoucherService> voucherServiceProvider;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Burn ids with an attempt currently running in this instance.
     */
    private final Set<UUID> inFlightBurns = ConcurrentHashMap.newKeySet();

    public BurnService(VoucherBurnRepository burnRepository, WalletPort walletPort,
                       ApplicationEventPublisher eventPublisher,
                       ObjectProvider<VoucherService> voucherServiceProvider) {
        this.burnRepository = burnRepository;
        this.walletPort = walletPort;
        this.eventPublisher = eventPublisher;
        this.voucherServiceProvider = voucherServiceProvider;
    }

    @Override
    @Transactional
    public void createBurnIntent(String voucherId, String mintUrl, long amount, String currency,
                                  String merchantPubkey) {
        VoucherBurnEntity entity = new VoucherBurnEntity();
        entity.setVoucherId(voucherId);
        entity.setMintUrl(mintUrl);
        entity.setAmount(amount);
        entity.setCurrency(currency);
        entity.setMerchantPubkey(merchantPubkey);
        // A first retry time of now makes the new record due at once, rather than waiting for a
        // backoff delay.
        entity.setNextRetryAt(Instant.now());
        burnRepository.save(entity);
        LOGGER.info("burn_intent_created burn_id={} voucher_id={}", entity.getBurnId(), voucherId);

        // The id is read after save, so it is the one the repository assigned to the persisted
        // row.
        UUID burnId = entity.getBurnId();
        // The caller does not wait for the melt; its BurnResult is dropped, and the outcome is
        // kept only on the burn row.
        CompletableFuture.runAsync(() -> executeBurn(burnId.toString()), executor);
    }

    public BurnResult executeBurn(String burnId) {
        UUID id = UUID.fromString(burnId);
        // Set.add returns false when this id is already held, so a second concurrent call returns
        // a failure result without touching the row or melting again. The set is per instance, so
        // it does not cover other replicas.
        if (!inFlightBurns.add(id)) {
            LOGGER.info("burn_execute_in_progress burn_id={}", burnId);
            return BurnResult.fail("Burn already in progress");
        }
        try {
            return executeBurnOnce(burnId);
        } finally {
            inFlightBurns.remove(id);
        }
    }

    private BurnResult executeBurnOnce(String burnId) {
        UUID id = UUID.fromString(burnId);
        VoucherBurnEntity entity = burnRepository.findById(id).orElse(null);
        if (entity == null) {
            LOGGER.warn("burn_execute_not_found burn_id={}", burnId);
            return BurnResult.fail("Burn record not found");
        }

        // Only PENDING rows are melted. A COMPLETED row reports success again, and a FAILED row
        // returns its stored failure reason.
        if (!"PENDING".equals(entity.getStatus())) {
            return "COMPLETED".equals(entity.getStatus())
                    ? BurnResult.ok()
                    : BurnResult.fail(entity.getFailureReason());
        }

        try {
            LOGGER.info("burn_execute_start burn_id={} mint={} amount={}",
                    burnId, entity.getMintUrl(), entity.getAmount());

            // Melt the tokens via WalletPort
            walletPort.meltTokens(entity.getMintUrl(), entity.getAmount(), entity.getCurrency());

            entity.setStatus("COMPLETED");
            entity.setCompletedAt(Instant.now());
            burnRepository.save(entity);
            publishBurnEvent(entity);

            // Mark the voucher as redeemed in the ledger
            publishRedeemedToLedger(entity.getVoucherId());

            LOGGER.info("burn_execute_completed burn_id={}", burnId);
            return BurnResult.ok();
        } catch (Exception e) {
            LOGGER.warn("burn_execute_failed burn_id={} error={}", burnId, e.getMessage());
            recordRetryFailure(entity, e.getMessage());
            return BurnResult.fail(e.getMessage());
        }
    }

    public List<BurnTransactionDto> getBurnTransactions(String voucherId) {
        return burnRepository.findByVoucherIdOrderByCreatedAt(voucherId).stream()
                .map(this::toDto)
                .toList();
    }

    public BurnStatus getBurnStatus(String voucherId) {
        List<VoucherBurnEntity> burns = burnRepository.findByVoucherIdOrderByCreatedAt(voucherId);
        if (burns.isEmpty()) {
            return BurnStatus.NONE;
        }
        // Precedence: any PENDING wins, then all COMPLETED, then any FAILED. For example,
        // COMPLETED plus FAILED gives FAILED, and COMPLETED plus PENDING gives PENDING. Any other
        // status mix falls through to PENDING.
        boolean anyPending = burns.stream().anyMatch(b -> "PENDING".equals(b.getStatus()));
        boolean allCompleted = burns.stream().allMatch(b -> "COMPLETED".equals(b.getStatus()));
        boolean anyFailed = burns.stream().anyMatch(b -> "FAILED".equals(b.getStatus()));

        if (anyPending) return BurnStatus.PENDING;
        if (allCompleted) return BurnStatus.COMPLETED;
        if (anyFailed) return BurnStatus.FAILED;
        return BurnStatus.PENDING;
    }

    @Transactional
    public RetryBurnResponse retryBurn(String voucherId, String merchantPubkey) {
        // Only FAILED rows owned by the given merchant are reset, and merchantPubkey must be
        // non-null because equals is called on it.
        List<VoucherBurnEntity> failed = burnRepository.findByVoucherIdOrderByCreatedAt(voucherId).stream()
                .filter(b -> "FAILED".equals(b.getStatus()))
                .filter(b -> merchantPubkey.equals(b.getMerchantPubkey()))
                .toList();

        if (failed.isEmpty()) {
            throw new BurnNotRetryableException(voucherId, "No failed burns found");
        }

        // The rows are not dispatched here. Setting PENDING with a retry time of now leaves them
        // for the next retry scan, and a zeroed retry count restores the full retry budget.
        for (VoucherBurnEntity entity : failed) {
            entity.setStatus("PENDING");
            entity.setRetryCount(0);
            entity.setFailureReason(null);
            entity.setFailedAt(null);
            entity.setNextRetryAt(Instant.now());
            burnRepository.save(entity);
            LOGGER.info("burn_retry_reset burn_id={} voucher_id={}", entity.getBurnId(), voucherId);
        }

        return new RetryBurnResponse(voucherId, "pending", "Burn retry initiated");
    }

    public BurnMetrics getBurnMetrics(String merchantPubkey, Instant from, Instant to) {
        BurnMetricsProjection projection = burnRepository.getBurnMetrics(merchantPubkey, from, to);
        // With no projection, all three metrics are zero rather than null.
        if (projection == null) {
            return new BurnMetrics(0L, 0, 0);
        }
        // Both counts are narrowed to int here.
        return new BurnMetrics(
                projection.valueBurned(),
                (int) projection.pendingCount(),
                (int) projection.failedCount()
        );
    }

    public Map<String, Integer> getDailyBurnCounts(String merchantPubkey, Instant from, Instant to) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<Object[]> rows = burnRepository.getDailyBurnCountsRaw(merchantPubkey, from, to);
        // Column 0 becomes the key via toString and column 1 must be a Number. The LinkedHashMap
        // keeps the query's row order, and a repeated key keeps the last count.
        for (Object[] row : rows) {
            counts.put(row[0].toString(), ((Number) row[1]).intValue());
        }
        return counts;
    }

    public List<BurnTransactionDto> getRecentCompletedBurns(String merchantPubkey, int limit) {
        // The first page is read with limit as its size, and PageRequest.of rejects a limit below
        // 1.
        return burnRepository.findRecentCompleted(merchantPubkey,
                PageRequest.of(0, limit)).stream()
                .map(this::toDto)
                .toList();
    }

    /**
     * The scan repeats 30000 ms after the previous one returns; it only dispatches attempts and
     * does not wait for them. The lock keeps each scan to one instance; it is held for at least
     * 10 s, and for at most 10 m if its holder dies.
     */
    @Scheduled(fixedDelay = 30000)
    @SchedulerLock(name = "burn-retry-scan", lockAtMostFor = "10m", lockAtLeastFor = "10s")
    public void retryPendingBurns() {
        List<VoucherBurnEntity> pending = burnRepository.findPendingReady(Instant.now());
        if (pending.isEmpty()) return;

        LOGGER.info("burn_retry_scan found={}", pending.size());
        for (VoucherBurnEntity entity : pending) {
            // Each due row is dispatched without waiting. Rows still running from an earlier
            // dispatch are turned away by the in-flight check in executeBurn.
            CompletableFuture.runAsync(() -> executeBurn(entity.getBurnId().toString()), executor);
        }
    }

    private void recordRetryFailure(VoucherBurnEntity entity, String reason) {
        // The count is incremented before the limit check. With a maximum of 5, the fifth failure
        // marks the row FAILED with no further retry time.
        entity.setRetryCount(entity.getRetryCount() + 1);
        entity.setFailureReason(reason);

        if (entity.getRetryCount() >= entity.getMaxRetries()) {
            entity.setStatus("FAILED");
            entity.setFailedAt(Instant.now());
            entity.setNextRetryAt(null);
            // An event is published only for the terminal failure, not for each rescheduled
            // attempt.
            publishBurnEvent(entity);
        } else {
            // The shift uses a long, and the delay doubles per failure: count 1 gives 30*2 = 60 s,
            // count 5 gives 960 s, and count 6 gives 1920 s, which is capped at 1800 s.
            long delaySecs = Math.min(BASE_DELAY_SECONDS * (1L << entity.getRetryCount()), MAX_DELAY_SECONDS);
            entity.setNextRetryAt(Instant.now().plus(Duration.ofSeconds(delaySecs)));
        }
        burnRepository.save(entity);
    }

    /**
     * If the burn row carries a {@code voucherId}, call
     * {@link VoucherService#publishRedeemedFromLedger(String)} to mark the voucher
     * redeemed. Failures are logged but do not roll back the gateway-local burn record.
     */
    private void publishRedeemedToLedger(String voucherId) {
        // A missing or blank voucher id skips the ledger step and leaves the burn COMPLETED.
        if (voucherId == null || voucherId.isBlank()) return;
        VoucherService voucherService = voucherServiceProvider.getIfAvailable();
        if (voucherService == null) {
            // No VoucherService bean in this deployment; nothing to transition.
            return;
        }
        try {
            voucherService.publishRedeemedFromLedger(voucherId);
            LOGGER.info("burn_redeemed_ledger_published voucher_id={}", voucherId);
        } catch (Exception e) {
            LOGGER.warn("burn_redeemed_ledger_publish_failed voucher_id={} error={}",
                    voucherId, e.getMessage());
            // Do not throw — the burn succeeded; the ledger write is downstream.
        }
    }

    private void publishBurnEvent(VoucherBurnEntity entity) {
        // Exceptions are swallowed because this runs inside the melt try block. If they escaped
        // after a successful melt, the burn would be counted as a failure and rescheduled.
        try {
            eventPublisher.publishEvent(new VoucherBurnEvent(
                    entity.getBurnId().toString(), entity.getVoucherId(),
                    entity.getMintUrl(), entity.getAmount(), entity.getCurrency(),
                    entity.getStatus(), entity.getFailureReason(),
                    entity.getMerchantPubkey(), Instant.now()
            ));
        } catch (Exception e) {
            LOGGER.warn("burn_event_publish_failed burn_id={} error={}", entity.getBurnId(), e.getMessage());
        }
    }

    private BurnTransactionDto toDto(VoucherBurnEntity entity) {
        // The status is lowercased for the DTO, matching the lowercase "pending" that retryBurn
        // returns.
        return new BurnTransactionDto(
                entity.getBurnId().toString(), entity.getMintUrl(), entity.getAmount(),
                entity.getCurrency(), entity.getStatus().toLowerCase(),
                entity.getFailureReason(), entity.getRetryCount(),
                entity.getCreatedAt(), entity.getCompletedAt(), entity.getFailedAt()
        );
    }
}
