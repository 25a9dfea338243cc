package xyz.lanlevio.gateway.core.atomic.service;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.cash.CashPaymentStatusResponse;
import xyz.lanlevio.gateway.api.dto.cash.CashSagaStatus;
import xyz.lanlevio.gateway.api.dto.cash.CashSagaStatusEvent;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.port.CashPaymentSagaPort;
import xyz.lanlevio.gateway.core.atomic.client.WalletPortAdapter;
import xyz.lanlevio.gateway.core.atomic.idempotency.IdempotencyKeyEntity;
import xyz.lanlevio.gateway.core.atomic.idempotency.IdempotencyKeyRepository;

/**
 * Saga orchestrator for cash voucher purchases.
 *
 * <p>After a cash payment is confirmed, mints a voucher, makes it ready
 * for delivery, and tracks the customer's claim.</p>
 */
@Service
public class CashPaymentSagaService implements CashPaymentSagaPort {

    private static final Logger log = LoggerFactory.getLogger(CashPaymentSagaService.class);

    /**
     * Up to three attempts in total; the delay grows with the attempt number, so waits are 1000 ms
     * and then 2000 ms, with no wait after the last failure.
     */
    private static final int MAX_MINT_RETRIES = 3;
    private static final long RETRY_BASE_DELAY_MS = 1000L;

    /** Default voucher validity period when no merchant-specific value is configured (days). */
    private static final int DEFAULT_VALIDITY_DAYS = 365;

    /**
     * Only the single-argument repository may be null; the other collaborators are used
     * unconditionally.
     */
    private final WalletPortAdapter walletPortAdapter;
    private final ApplicationEventPublisher eventPublisher;
    private final ExchangeRateService exchangeRateService;
    private final AtomicPurchaseService atomicPurchaseService;

    /** In-memory saga store. */
    private final ConcurrentHashMap<String, CashSagaEntry> sagaStore = new ConcurrentHashMap<>();

    private final IdempotencyKeyRepository idempotencyKeyRepository;

    public CashPaymentSagaService(
            WalletPortAdapter walletPortAdapter,
            ApplicationEventPublisher eventPublisher,
            ExchangeRateService exchangeRateService,
            AtomicPurchaseService atomicPurchaseService) {
        // Builds the service without durable dedup, so only the in-process sagaStore guards
        // against repeated refs.
        this(walletPortAdapter, eventPublisher, exchangeRateService, atomicPurchaseService, null);
    }

    @Autowired
    public CashPaymentSagaService(
            WalletPortAdapter walletPortAdapter,
            ApplicationEventPublisher eventPublisher,
            ExchangeRateService exchangeRateService,
            AtomicPurchaseService atomicPurchaseService,
            IdempotencyKeyRepository idempotencyKeyRepository) {
        this.walletPortAdapter = walletPortAdapter;
        this.eventPublisher = eventPublisher;
        this.exchangeRateService = exchangeRateService;
        this.atomicPurchaseService = atomicPurchaseService;
        this.idempotencyKeyRepository = idempotencyKeyRepository;
        if (idempotencyKeyRepository == null) {
            // Without the repository, duplicates are only detected within this process.
            log.warn("cash_saga_durable_dedup_unavailable effect=duplicate_protection_is_in_process_only");
        }
    }

    /**
     * Process a cash payment confirmation asynchronously.
     *
     * @param ref            the payment reference
     * @param amount         the confirmed amount in fiat units
     * @param unit           the fiat currency code (e.g. "XOF", "EUR")
     * @param customerPubkey the customer's pubkey
     * @param merchantPubkey the merchant's pubkey
     */
    @Override
    @Async
    public void processAfterCashConfirmation(
            String ref, Long amount, String unit, String customerPubkey, String merchantPubkey) {
        log.info("cash_saga_start ref={} amount={} unit={} customer={} merchant={}",
            ref, amount, unit, truncatePubkey(customerPubkey), truncatePubkey(merchantPubkey));

        // In-process duplicate guard
        CashSagaEntry existing = sagaStore.get(ref);
        // This cheap check skips a durable-store round trip for refs this process already tracks.
        // It does not close the race between threads, which putIfAbsent below handles.
        if (existing != null) {
            log.warn("cash_saga_duplicate ref={} existing_status={}", ref, existing.status);
            return;
        }

        // Durable duplicate guard. claimDurably fails closed: if the store
        // is unreachable no voucher is minted for the ref.
        if (!claimDurably(ref)) {
            log.warn("cash_saga_duplicate ref={} reason=already_claimed_durably", ref);
            return;
        }

        CashSagaEntry entry = new CashSagaEntry(ref, amount, unit, customerPubkey, merchantPubkey);
        // Two threads can both pass the get above. Without a repository, claimDurably returns true
        // for both, so putIfAbsent is the only thing that admits exactly one.
        CashSagaEntry race = sagaStore.putIfAbsent(ref, entry);
        if (race != null) {
            log.warn("cash_saga_duplicate ref={} (race)", ref);
            return;
        }

        try {
            // Phase 2: Retry loop for minting
            mintVoucherWithRetry(entry);
            // Phase 3: Deliver the voucher
            deliverVoucher(entry);
            // Phase 4: Complete the saga if delivery was confirmed
            finalizeSaga(entry);
        } catch (Exception e) {
            log.error("cash_saga_failed ref={} status={} error={}", ref, entry.status, e.getMessage(), e);
            // DELIVERY_PENDING means the voucher exists and claimVoucher can still hand it out.
            // Moving it to MANUAL_ATTENTION here would make it unclaimable, so a late failure
            // leaves it as is.
            if (entry.status != CashSagaStatus.DELIVERY_PENDING) {
                // Same monitor as claimVoucher, so a concurrent claim sees either the old state or
                // both status and errorMessage updated.
                synchronized (entry) {
                    entry.status = CashSagaStatus.MANUAL_ATTENTION;
                    entry.errorMessage = e.getMessage();
                }
                notifyStatus(entry, "Something went wrong. Please contact support.");
            }
        }
    }

    /**
     * Claim {@code ref} in the durable idempotency store.
     *
     * <p>Returns {@code true} when this call is the first to see the ref
     * (the caller may proceed) and {@code false} otherwise, including when
     * the store fails. When the repository bean is absent we proceed
     * without durable checks and rely on the in-process {@link #sagaStore}
     * guard only.</p>
     */
    private boolean claimDurably(String ref) {
        if (idempotencyKeyRepository == null) {
            return true;
        }
        try {
            // Check-then-save can let two callers past existsById. The later save is then expected
            // to raise DataIntegrityViolationException, which is treated as a duplicate.
            if (idempotencyKeyRepository.existsById(cashKey(ref))) {
                return false;
            }
            // The key row is written before any minting, so the ref stays claimed even if the saga
            // later fails. A retry with the same ref is refused rather than minting a second
            // voucher.
            idempotencyKeyRepository.save(new IdempotencyKeyEntity(cashKey(ref), null));
            return true;
        } catch (DataIntegrityViolationException duplicate) {
            return false;
        } catch (RuntimeException e) {
            log.error("cash_saga_durable_claim_failed ref={} error={} effect=refusing_to_mint",
                ref, e.toString());
            // Any other store error counts as "already claimed", so an unreachable store blocks
            // minting instead of allowing a possible double mint.
            return false;
        }
    }

    private static String cashKey(String ref) {
        // For example, ref "abc" is stored under key "cash:abc".
        return "cash:" + ref;
    }

    /**
     * Get the saga entry for a given reference.
     *
     * @param ref the payment reference
     * @return the saga entry, or null if not found
     */
    public CashSagaEntry getSagaEntry(String ref) {
        return sagaStore.get(ref);
    }

    /**
     * Get the saga status for a given reference.
     *
     * @param ref the payment reference
     * @return status response, or null if not found
     */
    @Override
    public CashPaymentStatusResponse getSagaStatus(String ref) {
        CashSagaEntry entry = sagaStore.get(ref);
        if (entry == null) {
            return null;
        }
        return buildStatusResponse(entry, "Current status");
    }

    /**
     * Claim a minted voucher from a saga awaiting delivery.
     *
     * <p>Verifies the caller is the payment's customer before returning
     * the token.</p>
     *
     * @param ref            the payment reference
     * @param customerPubkey the caller's pubkey (must match the payment's customer)
     * @return the voucher token string, or null if not available or unauthorized
     */
    @Override
    public String claimVoucher(String ref, String customerPubkey) {
        CashSagaEntry entry = sagaStore.get(ref);
        if (entry == null) {
            log.warn("cash_saga_claim_not_found ref={}", ref);
            return null;
        }

        // Status check and transition happen under one lock, so only the first of several
        // concurrent claims gets the token; later ones see COMPLETED and get null.
        synchronized (entry) {
            if (entry.status != CashSagaStatus.DELIVERY_PENDING) {
                log.warn("cash_saga_claim_invalid_state ref={} status={}", ref, entry.status);
                return null;
            }

            // Defense-in-depth: verify the caller is the payment's customer.
            if (entry.customerPubkey != null) {
                if (!entry.customerPubkey.equals(customerPubkey)) {
                    log.warn("cash_saga_claim_unauthorized ref={} expected={} got={}",
                        ref, truncatePubkey(entry.customerPubkey), truncatePubkey(customerPubkey));
                    return null;
                }
            } else {
                log.warn("cash_saga_claim_no_stored_pubkey ref={} caller={}",
                    ref, truncatePubkey(customerPubkey));
            }

            // Both transitions are published so listeners observe DELIVERED before COMPLETED.
            // buildStatusResponse includes the token in both.
            entry.status = CashSagaStatus.DELIVERED;
            notifyStatus(entry, "Voucher claimed successfully");

            entry.status = CashSagaStatus.COMPLETED;
            notifyStatus(entry, "Transaction complete");

            log.info("cash_saga_claimed ref={} customer={}", ref, truncatePubkey(customerPubkey));
            return entry.token;
        }
    }

    // --- Private orchestration methods ---

    /**
     * Retry loop wrapper around {@link #mintVoucher(CashSagaEntry)}.
     *
     * <p>Attempts minting up to {@value MAX_MINT_RETRIES} times with a
     * linearly increasing delay. If all attempts fail, the saga entry is left in
     * {@link CashSagaStatus#CONFIRMING} and an exception is thrown.</p>
     *
     * @param entry the saga entry (status updated to VOUCHER_CREATED on success)
     */
    private void mintVoucherWithRetry(CashSagaEntry entry) {
        // A minting failure after all retries leaves the entry in this status.
        entry.status = CashSagaStatus.CONFIRMING;
        notifyStatus(entry, "Confirming payment and minting voucher...");

        Exception lastException = null;

        for (int attempt = 1; attempt <= MAX_MINT_RETRIES; attempt++) {
            try {
                mintVoucher(entry);
                return; // success — status is set inside mintVoucher
            } catch (Exception e) {
                lastException = e;
                log.warn("cash_saga_mint_retry ref={} attempt={}/{} error={}",
                    entry.ref, attempt, MAX_MINT_RETRIES, e.getMessage());

                // A voucher already exists at the wallet; another attempt would mint a second one.
                if (entry.voucherId != null) {
                    throw new IllegalStateException(
                        "Voucher " + entry.voucherId + " created without token for ref=" + entry.ref, e);
                }

                if (attempt < MAX_MINT_RETRIES) {
                    try {
                        // Multiplying by the attempt number yields the linear backoff.
                        Thread.sleep(RETRY_BASE_DELAY_MS * attempt);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and abandons further attempts; the outer
                        // handler then marks the saga for manual attention.
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(
                            "Interrupted during mint retry", ie);
                    }
                }
            }
        }

        throw new IllegalStateException(
                "Voucher minting failed after " + MAX_MINT_RETRIES + " retries for ref=" + entry.ref,
                lastException);
    }

    /**
     * Single attempt: convert fiat to sats, create a voucher via the wallet.
     *
     * <p>Uses the payment's fiat unit from the confirmation event, delegates
     * exchange rate calculation to {@link ExchangeRateService}, and passes
     * the merchant public key as {@code issuerId}.</p>
     *
     * @param entry the saga entry
     */
    private void mintVoucher(CashSagaEntry entry) {
        log.info("cash_saga_mint ref={}", entry.ref);

        // Resolve the fiat unit: use what the payment actually used, or SAT if none
        String faceUnit = entry.unit != null ? entry.unit : "SAT";
        // Zero-decimal units mint in whole units, others in hundredths; a null unit becomes SAT
        // and so 0 decimals.
        int faceDecimals = isZeroDecimalCurrency(faceUnit) ? 0 : 2;

        // Convert fiat to sats using the shared exchange rate service
        long backingSats = exchangeRateService.fiatToSats(entry.amount, faceUnit, 0);
        log.info("cash_saga_exchange ref={} face_value={} {} -> {} sats",
            entry.ref, entry.amount, faceUnit, backingSats);

        // Convert display-unit amount to minor units for the wallet
        long faceValueMinor = (long) (entry.amount * Math.pow(10, faceDecimals));

        // Look up merchant-specific voucher settings, fall back to defaults
        int validityDays = resolveValidityDays(entry.merchantPubkey);

        CreateVoucherRequest voucherRequest = CreateVoucherRequest.builder()
            .faceValue(faceValueMinor)
            .faceUnit(faceUnit)
            .faceDecimals(faceDecimals)
            .backingSats(backingSats)
            .backingStrategy(BackingStrategy.PROPORTIONAL)
            .issuerId(entry.merchantPubkey)
            .expiresInDays(validityDays)
            .memo("Cash payment " + entry.ref + " (" + entry.amount + " " + faceUnit + ")")
            .build();

        VoucherResponse response = walletPortAdapter.createVoucher(voucherRequest);

        // If the response carries no token yet, fetch the voucher by its ID
        // to see the latest state.
        String voucherId = response.voucherId();
        String token = response.token();

        // If both token and id are missing, no lookup is possible and the attempt fails below.
        if (token == null && voucherId != null) {
            log.info("cash_saga_voucher_finalizing ref={} voucher_id={}", entry.ref, voucherId);
            Optional<VoucherResponse> finalized = walletPortAdapter.getVoucher(voucherId);
            if (finalized.isPresent()) {
                token = finalized.get().token();
                log.info("cash_saga_voucher_finalized ref={} voucher_id={} has_token={}",
                    entry.ref, voucherId, token != null);
            } else {
                log.warn("cash_saga_voucher_finalize_failed ref={} voucher_id={} reason=not_found",
                    entry.ref, voucherId);
            }
        }

        // Throwing here makes mintVoucherWithRetry run a fresh attempt only when no voucher id was
        // reported; otherwise the id is kept on the entry and no further attempt is made.
        if (token == null) {
            entry.voucherId = voucherId;
            throw new IllegalStateException(
                "Voucher minting failed: no token produced for ref=" + entry.ref);
        }

        // Entry fields are written only after a token is in hand, so a failed attempt leaves at
        // most the voucher id on the entry.
        entry.voucherId = voucherId;
        entry.token = token;
        entry.faceDecimals = faceDecimals;
        entry.tokenAmount = response.tokenAmount();
        entry.issuanceRatio = response.issuanceRatio();
        entry.backingStrategy = response.backingStrategy() != null
            ? response.backingStrategy().name() : "PROPORTIONAL";
        entry.status = CashSagaStatus.VOUCHER_CREATED;
        notifyStatus(entry, "Voucher minted. Delivering...");

        log.info("cash_saga_minted ref={} voucher_id={}", entry.ref, entry.voucherId);
    }

    /**
     * Make the minted voucher ready for the customer.
     *
     * <p>NIP-17 delivery is not implemented; this method only logs the
     * intent and leaves the voucher claimable via {@link #claimVoucher}.</p>
     *
     * @param entry the saga entry
     */
    private void deliverVoucher(CashSagaEntry entry) {
        log.info("cash_saga_deliver ref={} customer={}",
            entry.ref, truncatePubkey(entry.customerPubkey));

        try {
            // NIP-17 encrypted DM delivery placeholder.
            if (entry.customerPubkey != null) {
                log.info("cash_saga_delivery_placeholder ref={} (NIP-17 not yet implemented)", entry.ref);
            }

            // Every path through this method ends in DELIVERY_PENDING. The saga then waits for
            // claimVoucher, which sets DELIVERED and COMPLETED.
            entry.status = CashSagaStatus.DELIVERY_PENDING;
            notifyStatus(entry, "Voucher ready. Tap 'Claim Voucher' to receive it.");
        } catch (Exception e) {
            log.warn("cash_saga_delivery_failed ref={} error={}", entry.ref, e.getMessage());
            // Delivery failure is non-fatal; the voucher exists and can be
            // claimed via the polling endpoint.
            entry.status = CashSagaStatus.DELIVERY_PENDING;
            notifyStatus(entry, "Delivery failed. Tap 'Claim Voucher' to receive it.");
        }
    }

    /**
     * Mark the saga as completed after confirming delivery.
     *
     * <p>Only a DELIVERED saga is completed here. Otherwise the saga
     * remains in DELIVERY_PENDING and the voucher can be claimed via
     * the polling endpoint.</p>
     *
     * @param entry the saga entry
     */
    private void finalizeSaga(CashSagaEntry entry) {
        // On the normal path the status here is DELIVERY_PENDING, so this is a no-op and
        // completion happens in claimVoucher.
        if (entry.status == CashSagaStatus.DELIVERED) {
            entry.status = CashSagaStatus.COMPLETED;
            notifyStatus(entry, "Transaction complete");
            log.info("cash_saga_complete ref={}", entry.ref);
        }
        // If status is DELIVERY_PENDING, the saga stays pending until the
        // customer claims the voucher via the polling endpoint.
    }

    // --- Helpers ---

    /**
     * Resolve the voucher validity days for a merchant.
     *
     * <p>Looks up the merchant's configured value, falling back to
     * {@value DEFAULT_VALIDITY_DAYS} days when none is configured or the
     * lookup fails.</p>
     *
     * @param merchantPubkey the merchant public key
     * @return validity period in days
     */
    private int resolveValidityDays(String merchantPubkey) {
        Integer configured = null;
        try {
            // A null value or any exception falls back to DEFAULT_VALIDITY_DAYS; the exception is
            // logged with its stack trace.
            configured = atomicPurchaseService.lookupMerchantVoucherValidityDays(merchantPubkey).value();
        } catch (Exception e) {
            log.warn("cash_saga_validity_lookup_failed merchant={}",
                truncatePubkey(merchantPubkey), e);
        }
        int validityDays = configured != null ? configured : DEFAULT_VALIDITY_DAYS;
        log.info("cash_saga_validity_resolved merchant={} validity_days={} source={}",
            truncatePubkey(merchantPubkey), validityDays,
            configured != null ? "merchant" : "default");
        return validityDays;
    }

    private void notifyStatus(CashSagaEntry entry, String message) {
        try {
            // Publishing errors are swallowed at debug level so a failing listener cannot abort
            // minting or claiming.
            CashPaymentStatusResponse response = buildStatusResponse(entry, message);
            eventPublisher.publishEvent(new CashSagaStatusEvent(entry.ref, response));
        } catch (Exception e) {
            // Resilience: status notification failure must not crash the saga
            log.debug("cash_saga_notify_failed ref={} error={}", entry.ref, e.getMessage());
        }
    }

    private CashPaymentStatusResponse buildStatusResponse(CashSagaEntry entry, String message) {
        // While DELIVERY_PENDING, status responses omit the token; only claimVoucher releases it,
        // after checking the customer key.
        boolean includeToken = entry.status == CashSagaStatus.COMPLETED
            || entry.status == CashSagaStatus.DELIVERED;

        // Compute face value from the stored decimals
        int fiatDecimals = entry.faceDecimals != null ? entry.faceDecimals
            : (isZeroDecimalCurrency(entry.unit) ? 0 : 2);
        // Mirrors the conversion in mintVoucher. Before minting, faceDecimals is null and decimals
        // are derived from the unit by the same rule.
        long faceValueMinor = (long) (entry.amount * Math.pow(10, fiatDecimals));

        return CashPaymentStatusResponse.builder()
            .ref(entry.ref)
            .status(entry.status.name())
            .amount(entry.amount)
            .unit(entry.unit)
            .voucherId(entry.voucherId)
            .token(includeToken ? entry.token : null)
            .customerPubkey(entry.customerPubkey)
            .message(message)
            .faceValue(faceValueMinor)
            .faceUnit(entry.unit != null ? entry.unit : "SAT")
            .faceDecimals(fiatDecimals)
            .tokenAmount(entry.tokenAmount)
            .issuanceRatio(entry.issuanceRatio)
            .backingStrategy(entry.backingStrategy)
            .build();
    }

    private boolean isZeroDecimalCurrency(String unit) {
        if (unit == null) {
            return true;
        }
        // Case-insensitive; any unit not listed here is treated as having 2 decimals.
        return switch (unit.toUpperCase()) {
            case "SAT", "SATS", "XAF", "XOF", "JPY", "KRW", "VND", "CFA", "FCFA" -> true;
            default -> false;
        };
    }

    private String truncatePubkey(String pubkey) {
        // Keys longer than 16 characters are cut to 8 plus "...", so a 64-character key logs as 11
        // characters. Short or null keys are returned unchanged.
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }

    /**
     * Internal saga entry tracking lifecycle state for a cash voucher purchase.
     */
    public static class CashSagaEntry {
        public final String ref;
        public final Long amount;
        public final String unit;
        public final String customerPubkey;
        public final String merchantPubkey;
        /**
         * Written by the async saga thread and read by status and claim threads, which mostly do
         * not lock. volatile makes each write visible without a lock.
         */
        public volatile CashSagaStatus status;
        public volatile String voucherId;
        public volatile String token;
        public volatile String errorMessage;
        public final Instant startedAt;

        /** Face value decimals used when minting (null before minting). */
        public volatile Integer faceDecimals;

        /** Token amount from the wallet response. */
        public volatile Long tokenAmount;

        /** Issuance ratio from the wallet response. */
        public volatile Double issuanceRatio;

        /** Backing strategy from the wallet response. */
        public volatile String backingStrategy;

        /**
         * Create a new saga entry.
         *
         * @param ref            the payment reference
         * @param amount         the payment amount
         * @param unit           the fiat currency code
         * @param customerPubkey the customer's pubkey
         * @param merchantPubkey the merchant's pubkey
         */
        public CashSagaEntry(String ref, Long amount, String unit, String customerPubkey, String merchantPubkey) {
            this.ref = ref;
            this.amount = amount;
            this.unit = unit;
            this.customerPubkey = customerPubkey;
            this.merchantPubkey = merchantPubkey;
            // New entries start in CONFIRMING, the same status mintVoucherWithRetry sets.
            this.status = CashSagaStatus.CONFIRMING;
            this.startedAt = Instant.now();
        }
    }
}
