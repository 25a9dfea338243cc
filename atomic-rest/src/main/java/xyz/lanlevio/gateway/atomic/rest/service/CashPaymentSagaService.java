package xyz.lanlevio.gateway.atomic.rest.service;

import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.cash.CashPaymentStatusResponse;
import xyz.lanlevio.gateway.api.dto.cash.CashSagaStatus;
import xyz.lanlevio.gateway.api.dto.cash.CashSagaStatusEvent;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.port.CashPaymentSagaPort;
import xyz.lanlevio.gateway.atomic.rest.client.WalletPortAdapter;

/**
 * Service for processing cash payments via the acquiring saga.
 *
 * <p>When a cash payment is confirmed:
 * <ol>
 *   <li>CONFIRMING — notify: "Confirming payment..."</li>
 *   <li>VOUCHER_CREATED — call WalletPort.createVoucher() with PROPORTIONAL strategy</li>
 *   <li>DELIVERY_PENDING — voucher ready, customer must claim it</li>
 *   <li>DELIVERED — customer explicitly claimed the voucher</li>
 *   <li>COMPLETED — "Transaction complete"</li>
 * </ol>
 *
 * <p>The saga is idempotent: a {@code ref} can only be processed once.
 * If the voucher mint fails, it is attempted up to 3 times with a linearly growing delay.
 */
@Service
public class CashPaymentSagaService implements CashPaymentSagaPort {

    private static final Logger log = LoggerFactory.getLogger(CashPaymentSagaService.class);

    /** Max attempts for voucher minting. */
    private static final int MAX_MINT_RETRIES = 3;

    /** Base delay between retries (ms). */
    private static final long RETRY_BASE_DELAY_MS = 1000;


    private final WalletPortAdapter walletPortAdapter;
    private final ApplicationEventPublisher eventPublisher;
    private final ExchangeRateService exchangeRateService;

    /** Idempotency store: ref → saga state. */
    private final ConcurrentHashMap<String, CashSagaEntry> sagaStore = new ConcurrentHashMap<>();

    public CashPaymentSagaService(WalletPortAdapter walletPortAdapter,
                                   ApplicationEventPublisher eventPublisher,
                                   ExchangeRateService exchangeRateService) {
        this.walletPortAdapter = walletPortAdapter;
        this.eventPublisher = eventPublisher;
        this.exchangeRateService = exchangeRateService;
    }

    /**
     * Process a cash payment after confirmation.
     *
     * Runs asynchronously. Status updates are published via ApplicationEventPublisher.
     *
     * @param ref                cash payment nonce
     * @param amount             cash amount received
     * @param unit               currency unit (EUR, SAT, etc.)
     * @param customerPubkey     customer Nostr pubkey
     * @param merchantPubkey     merchant Nostr pubkey (used as voucher issuer)
     */
    @Override
    @Async
    public void processAfterCashConfirmation(String ref, Long amount, String unit,
                                              String customerPubkey,
                                              String merchantPubkey) {
        log.info("cash_saga_start ref={} amount={} unit={} customer={} merchant={}",
                ref, amount, unit, truncatePubkey(customerPubkey), truncatePubkey(merchantPubkey));

        // Idempotency guard
        CashSagaEntry existing = sagaStore.get(ref);
        if (existing != null) {
            log.warn("cash_saga_duplicate ref={} existing_status={}", ref, existing.status);
            return;
        }

        CashSagaEntry entry = new CashSagaEntry(ref, amount, unit, customerPubkey, merchantPubkey);
        CashSagaEntry race = sagaStore.putIfAbsent(ref, entry);
        if (race != null) {
            log.warn("cash_saga_duplicate ref={} (race)", ref);
            return;
        }

        try {
            // Step 1: Mint voucher (with retry)
            mintVoucherWithRetry(entry);

            // Step 2: Mark voucher ready for claim
            deliverVoucher(entry);

            // Step 3: Finalize
            finalizeSaga(entry);

        } catch (Exception e) {
            log.error("cash_saga_failed ref={} status={} error={}",
                    ref, entry.status, e.getMessage(), e);

            // Only set MANUAL_ATTENTION if we are not already in DELIVERY_PENDING.
            // Post-mint failures should NOT mark the saga as failed when
            // a valid voucher exists — the customer can still claim it.
            if (entry.status != CashSagaStatus.DELIVERY_PENDING) {
                synchronized (entry) {
                    entry.status = CashSagaStatus.MANUAL_ATTENTION;
                    entry.errorMessage = e.getMessage();
                }
                notifyStatus(entry, "Something went wrong. Please contact support.");
            }
        }
    }

    /**
     * Get the saga entry for a given reference.
     */
    public CashSagaEntry getSagaEntry(String ref) {
        return sagaStore.get(ref);
    }

    /**
     * Get a status response for a given reference.
     *
     * @param ref cash payment nonce
     * @return status response, or null if ref not found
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
     * Customer claims a voucher that was minted during saga processing.
     *
     * <p>Only succeeds if the saga is in {@link CashSagaStatus#DELIVERY_PENDING} state.
     * Transitions to DELIVERED then COMPLETED. Returns the token.
     *
     * <p>Validates that the caller's pubkey matches the stored customerPubkey.
     * If a customerPubkey was stored during saga creation, only that pubkey can claim.
     * If the stored pubkey is null, any caller can claim.
     *
     * @param ref            cash payment nonce
     * @param customerPubkey pubkey of the caller
     * @return token, or null if not in DELIVERY_PENDING state or pubkey mismatch
     */
    @Override
    public String claimVoucher(String ref, String customerPubkey) {
        CashSagaEntry entry = sagaStore.get(ref);
        if (entry == null) {
            log.warn("cash_saga_claim_not_found ref={}", ref);
            return null;
        }
        synchronized (entry) {
            if (entry.status != CashSagaStatus.DELIVERY_PENDING) {
                log.warn("cash_saga_claim_invalid_state ref={} status={}", ref, entry.status);
                return null;
            }

            // Validate caller matches stored customerPubkey
            if (entry.customerPubkey != null) {
                if (!entry.customerPubkey.equals(customerPubkey)) {
                    log.warn("cash_saga_claim_unauthorized ref={} expected={} got={}",
                            ref, truncatePubkey(entry.customerPubkey), truncatePubkey(customerPubkey));
                    return null;
                }
            } else {
                // No customer pubkey stored: allow any caller.
                // Log for audit trail — the first claimer gets the voucher.
                log.warn("cash_saga_claim_no_stored_pubkey ref={} caller={}", ref, truncatePubkey(customerPubkey));
            }

            entry.status = CashSagaStatus.DELIVERED;
            notifyStatus(entry, "Voucher claimed successfully");
            entry.status = CashSagaStatus.COMPLETED;
            notifyStatus(entry, "Transaction complete");
            log.info("cash_saga_claimed ref={} customer={}", ref, truncatePubkey(customerPubkey));
            return entry.token;
        }
    }

    // =========================================================================
    // Internal steps
    // =========================================================================

    /**
     * Mint voucher with retry; the delay grows linearly with the attempt number.
     */
    private void mintVoucherWithRetry(CashSagaEntry entry) {
        entry.status = CashSagaStatus.CONFIRMING;
        notifyStatus(entry, "Confirming payment and minting voucher...");

        Exception lastException = null;
        for (int attempt = 1; attempt <= MAX_MINT_RETRIES; attempt++) {
            try {
                mintVoucher(entry);
                return; // Success
            } catch (Exception e) {
                lastException = e;
                log.warn("cash_saga_mint_retry ref={} attempt={}/{} error={}",
                        entry.ref, attempt, MAX_MINT_RETRIES, e.getMessage());
                if (attempt < MAX_MINT_RETRIES) {
                    try {
                        Thread.sleep(RETRY_BASE_DELAY_MS * attempt);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("Interrupted during mint retry", ie);
                    }
                }
            }
        }
        throw new IllegalStateException("Voucher minting failed after " + MAX_MINT_RETRIES +
                " retries for ref=" + entry.ref, lastException);
    }

    /**
     * Mint a voucher.
     *
     * <p>Uses PROPORTIONAL backing strategy with sat-backing derived from the exchange rate.
     *
     * <p>face_value is in minor units (cents). face_unit specifies the currency.
     */
    private void mintVoucher(CashSagaEntry entry) {
        log.info("cash_saga_mint ref={}", entry.ref);

        // Resolve currency unit and decimals
        String faceUnit = entry.unit != null ? entry.unit : "SAT";
        int faceDecimals = isZeroDecimalCurrency(faceUnit) ? 0 : 2;

        // Convert fiat amount to sat-backing using configured exchange rate
        long backingSats = exchangeRateService.fiatToSats(entry.amount, faceUnit, 0);
        log.info("cash_saga_exchange ref={} face_value={} {} -> {} sats",
                entry.ref, entry.amount, faceUnit, backingSats);

        // face_value in minor units (cents): 200 EUR → 20000 cents
        long faceValueMinor = (long) (entry.amount * Math.pow(10, faceDecimals));

        CreateVoucherRequest request = CreateVoucherRequest.builder()
                .faceValue(faceValueMinor)
                .faceUnit(faceUnit)
                .faceDecimals(faceDecimals)
                .backingSats(backingSats)
                .backingStrategy(BackingStrategy.PROPORTIONAL)
                .issuerId(entry.merchantPubkey)
                .memo("Cash payment " + entry.ref + " (" + entry.amount + " " + faceUnit + ")")
                .build();

        VoucherResponse voucher = walletPortAdapter.createVoucher(request);

        String voucherId = voucher.voucherId();
        String token = voucher.token();
        if (token == null) {
            throw new IllegalStateException("Voucher minting failed: no token produced for ref=" + entry.ref);
        }

        entry.voucherId = voucherId;
        entry.token = token;
        entry.faceDecimals = faceDecimals;
        entry.tokenAmount = voucher.tokenAmount();
        entry.issuanceRatio = voucher.issuanceRatio();
        entry.backingStrategy = voucher.backingStrategy() != null ? voucher.backingStrategy().name() : "PROPORTIONAL";
        entry.status = CashSagaStatus.VOUCHER_CREATED;
        notifyStatus(entry, "Voucher minted. Delivering...");
        log.info("cash_saga_minted ref={} voucher_id={}", entry.ref, voucherId);
    }

    /**
     * Mark the voucher as ready for the customer to claim.
     *
     * The token is not pushed to the customer; it is released through claimVoucher().
     */
    private void deliverVoucher(CashSagaEntry entry) {
        log.info("cash_saga_deliver ref={} customer={}", entry.ref, truncatePubkey(entry.customerPubkey));

        try {
            // Mark as ready for customer claim.
            if (entry.customerPubkey != null) {
                // Placeholder: direct delivery is not implemented
                log.info("cash_saga_delivery_placeholder ref={} (NIP-17 not yet implemented)", entry.ref);
            }
            entry.status = CashSagaStatus.DELIVERY_PENDING;
            notifyStatus(entry, "Voucher ready. Tap 'Claim Voucher' to receive it.");
        } catch (Exception e) {
            log.warn("cash_saga_delivery_failed ref={} error={}", entry.ref, e.getMessage());
            // Delivery failure is non-fatal — customer can still claim.
            // Still set DELIVERY_PENDING so the saga is not left in a failed state.
            entry.status = CashSagaStatus.DELIVERY_PENDING;
            notifyStatus(entry, "Delivery failed. Tap 'Claim Voucher' to receive it.");
        }
    }

    /**
     * Finalize the saga.
     */
    private void finalizeSaga(CashSagaEntry entry) {
        if (entry.status == CashSagaStatus.DELIVERED) {
            entry.status = CashSagaStatus.COMPLETED;
            notifyStatus(entry, "Transaction complete");
            log.info("cash_saga_complete ref={}", entry.ref);
        }
    }

    // =========================================================================
    // Notifications
    // =========================================================================

    /**
     * Publish a saga status change via ApplicationEventPublisher.
     * Failures are logged and ignored.
     */
    private void notifyStatus(CashSagaEntry entry, String message) {
        try {
            CashPaymentStatusResponse response = buildStatusResponse(entry, message);
            eventPublisher.publishEvent(new CashSagaStatusEvent(entry.ref, response));
        } catch (Exception e) {
            log.debug("cash_saga_notify_failed ref={} error={}", entry.ref, e.getMessage());
        }
    }

    private CashPaymentStatusResponse buildStatusResponse(CashSagaEntry entry, String message) {
        // Only include the token once the voucher has been claimed (DELIVERED or COMPLETED),
        // not during DELIVERY_PENDING, so the status response does not leak the token
        // before it is claimed via claimVoucher().
        boolean includeToken = entry.status == CashSagaStatus.COMPLETED
                               || entry.status == CashSagaStatus.DELIVERED;
        // Use the fiat-level decimals that mintVoucher resolved.
        // Fall back to the decimals of the entry's unit if not yet resolved.
        int fiatDecimals = entry.faceDecimals != null
                ? entry.faceDecimals
                : (isZeroDecimalCurrency(entry.unit) ? 0 : 2);
        // Compute face_value in minor units (same scale as mintVoucher)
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

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Check if a currency uses 0 decimal places (subunit = 1, e.g. SAT, XAF, XOF, JPY).
     * A null unit counts as zero-decimal.
     */
    private boolean isZeroDecimalCurrency(String unit) {
        if (unit == null) return true;
        return switch (unit.toUpperCase()) {
            case "SAT", "SATS", "XAF", "XOF", "JPY", "KRW", "VND", "CFA", "FCFA" -> true;
            default -> false;
        };
    }

    private String truncatePubkey(String pubkey) {
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }

    // =========================================================================
    // Internal types
    // =========================================================================

    /**
     * Saga entry tracking state for a single cash payment.
     */
    public static class CashSagaEntry {
        public final String ref;
        public final Long amount;
        public final String unit;
        public final String customerPubkey;
        public final String merchantPubkey;
        public volatile CashSagaStatus status;
        public volatile String voucherId;
        public volatile String token;
        public volatile String errorMessage;
        public final Instant startedAt;
        /** Fiat decimals used during minting (0 for SAT/XAF, 2 for EUR). Set after mintVoucher. */
        public volatile Integer faceDecimals;
        /** Token amount reported by the wallet. Set after mintVoucher. */
        public volatile Long tokenAmount;
        /** Issuance ratio applied at minting. Set after mintVoucher. */
        public volatile Double issuanceRatio;
        /** Backing strategy used at minting. Set after mintVoucher. */
        public volatile String backingStrategy;

        public CashSagaEntry(String ref, Long amount, String unit,
                             String customerPubkey, String merchantPubkey) {
            this.ref = ref;
            this.amount = amount;
            this.unit = unit;
            this.customerPubkey = customerPubkey;
            this.merchantPubkey = merchantPubkey;
            this.status = CashSagaStatus.CONFIRMING;
            this.startedAt = Instant.now();
        }
    }
}
