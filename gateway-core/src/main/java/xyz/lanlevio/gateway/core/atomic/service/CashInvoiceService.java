/*
 * Keeps cash payment invoices in an in-memory map keyed by a random reference and moves each one
 * through a status lifecycle: PENDING at creation, INTENT_RECEIVED when a customer submits intent,
 * CONFIRMING when the creating merchant confirms, or CANCELLED or EXPIRED. After creation, every
 * status change happens while holding a lock on that invoice object and is then published as a
 * status event. Confirmation passes the invoice to the saga port, and reads let the saga's status
 * override the invoice's own. Once the invoice has been removed, reads use the saga record alone.
 * A scheduled sweep expires overdue pending invoices and evicts terminal ones an hour after their
 * last update.
 */
package xyz.lanlevio.gateway.core.atomic.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.cash.CashInvoiceResponse;
import xyz.lanlevio.gateway.api.dto.cash.CashInvoiceStatus;
import xyz.lanlevio.gateway.api.dto.cash.CashPaymentStatusResponse;
import xyz.lanlevio.gateway.api.dto.cash.CashSagaStatusEvent;
import xyz.lanlevio.gateway.api.dto.cash.CreateCashInvoiceRequest;
import xyz.lanlevio.gateway.api.exception.CashInvoiceException;
import xyz.lanlevio.gateway.api.port.CashInvoicePort;
import xyz.lanlevio.gateway.api.port.CashPaymentSagaPort;

/**
 * In-memory implementation of {@link CashInvoicePort} for cash payment invoices.
 * <p>
 * Invoices are ephemeral and stored in a {@link ConcurrentHashMap} with TTL-based expiry.
 * A scheduler runs every 30 seconds to expire invoices that have exceeded their TTL.
 */
@Service
public class CashInvoiceService implements CashInvoicePort {
    private static final Logger log = LoggerFactory.getLogger(CashInvoiceService.class);

    /**
     * Lifetime used when the request gives no ttlSeconds, so expiresAt becomes creation time plus
     * 300 seconds.
     */
    private static final int DEFAULT_TTL_SECONDS = 300;
    private static final int MAX_MEMO_LENGTH = 140;
    private static final String PROOF_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int PROOF_CODE_LENGTH = 6;

    private final CashPaymentSagaPort sagaPort;
    private final ApplicationEventPublisher eventPublisher;
    private final SecureRandom random = new SecureRandom();
    /**
     * Shared by request threads and the scheduler; the map makes put, get, iteration and removal
     * safe to run concurrently, while changes to an invoice's own fields rely on synchronizing on
     * that invoice.
     */
    private final ConcurrentHashMap<String, CashInvoice> invoiceStore = new ConcurrentHashMap<>();

    public CashInvoiceService(CashPaymentSagaPort sagaPort, ApplicationEventPublisher eventPublisher) {
        this.sagaPort = sagaPort;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public CashInvoiceResponse createInvoice(CreateCashInvoiceRequest request, String merchantPubkey) {
        // A null or non-positive amount is rejected before a reference is generated or anything is
        // stored.
        if (request.amount() == null || request.amount() <= 0) {
            throw new IllegalArgumentException("Amount must be greater than 0");
        }

        // Truncate memo to max length
        String memo = request.memo();
        // Length is counted in Java chars, so a 200-char memo keeps its first 140 and a 140-char
        // memo is kept whole.
        if (memo != null && memo.length() > MAX_MEMO_LENGTH) {
            memo = memo.substring(0, MAX_MEMO_LENGTH);
        }

        int ttl = request.ttlSeconds() != null ? request.ttlSeconds() : DEFAULT_TTL_SECONDS;
        Instant now = Instant.now();
        Instant expiresAt = now.plusSeconds(ttl);

        // A random UUID with its hyphens removed, giving 32 hex characters; it is both the map key
        // and the ref parameter in the QR payload.
        String ref = UUID.randomUUID().toString().replace("-", "");
        String proofCode = generateProofCode();
        String method = request.method() != null ? request.method() : "cash";

        // Build QR payload
        List<String> relayUrls = request.relayUrls();
        // The QR payload carries the same expiresAt as the stored invoice, as epoch seconds.
        String qrPayload = buildQrPayload(merchantPubkey, ref, request.amount(), request.fiat(),
                expiresAt.getEpochSecond(), relayUrls);

        CashInvoice invoice = new CashInvoice();
        invoice.ref = ref;
        invoice.amount = request.amount();
        invoice.fiat = request.fiat();
        invoice.memo = memo;
        invoice.method = method;
        invoice.merchantPubkey = merchantPubkey;
        invoice.relayUrls = relayUrls;
        invoice.proofCode = proofCode;
        invoice.qrPayload = qrPayload;
        invoice.status = CashInvoiceStatus.PENDING;
        invoice.createdAt = now;
        invoice.expiresAt = expiresAt;
        invoice.updatedAt = now;

        // Other methods can find the invoice only from this put onward.
        invoiceStore.put(ref, invoice);

        log.info("cash_invoice_created ref={} amount={} fiat={} method={} merchant={} expires={}",
                ref, request.amount(), request.fiat(), method, truncatePubkey(merchantPubkey), expiresAt);

        CashInvoiceResponse response = buildResponse(invoice, "Invoice created");
        publishSseEvent(ref, response);
        return response;
    }

    @Override
    public CashInvoiceResponse getInvoice(String ref) {
        CashInvoice invoice = invoiceStore.get(ref);
        // The unlocked check skips the lock in the common case, and the status is checked again
        // under the lock. Of a concurrent reader, submitIntent and the scheduler, only one moves
        // the invoice to EXPIRED and publishes the expiry event.
        if (invoice != null) {
            // Check for expiry on read
            if (invoice.status == CashInvoiceStatus.PENDING
                    && Instant.now().isAfter(invoice.expiresAt)) {
                synchronized (invoice) {
                    if (invoice.status == CashInvoiceStatus.PENDING) {
                        invoice.status = CashInvoiceStatus.EXPIRED;
                        invoice.updatedAt = Instant.now();
                        log.info("cash_invoice_expired ref={}", ref);
                        publishSseEvent(ref, buildResponse(invoice, "Invoice expired"));
                    }
                }
            }

            // Merge with saga status if available
            CashPaymentStatusResponse sagaStatus = sagaPort.getSagaStatus(ref);
            // Whenever the saga knows this ref, its status replaces the invoice status in the
            // response, even for an invoice this method has just marked EXPIRED.
            if (sagaStatus != null) {
                return mergeWithSaga(invoice, sagaStatus);
            }

            return buildResponse(invoice, null);
        }

        // Invoice not in store — might have been cleaned up, check saga
        CashPaymentStatusResponse sagaStatus = sagaPort.getSagaStatus(ref);
        // This branch is reached after the sweep has evicted the invoice. The response then
        // carries only saga fields, with no proof code, QR payload, memo or expiry.
        if (sagaStatus != null) {
            return CashInvoiceResponse.builder()
                    .ref(sagaStatus.ref())
                    .status(sagaStatus.status())
                    .amount(sagaStatus.amount())
                    .fiat(sagaStatus.unit())
                    .customerPubkey(sagaStatus.customerPubkey())
                    .voucherId(sagaStatus.voucherId())
                    .token(sagaStatus.token())
                    .message(sagaStatus.message())
                    .updatedAt(sagaStatus.updatedAt())
                    .build();
        }

        // Null means neither the store nor the saga knows the ref, and the caller decides how to
        // report that.
        return null;
    }

    @Override
    public CashInvoiceResponse submitIntent(String ref, String customerPubkey) {
        CashInvoice invoice = invoiceStore.get(ref);
        if (invoice == null) {
            throw new CashInvoiceException.InvoiceNotFoundException(ref);
        }

        // Check expiry first
        synchronized (invoice) {
            // The expiry test and the switch to INTENT_RECEIVED run under one lock, so no other
            // thread can expire or claim the invoice in between. An overdue invoice is marked
            // EXPIRED and published before the exception is thrown, so watchers see the expiry
            // while the caller gets a conflict.
            if (Instant.now().isAfter(invoice.expiresAt) && invoice.status == CashInvoiceStatus.PENDING) {
                invoice.status = CashInvoiceStatus.EXPIRED;
                invoice.updatedAt = Instant.now();
                log.info("cash_invoice_expired ref={}", ref);
                publishSseEvent(ref, buildResponse(invoice, "Invoice expired"));
                throw new CashInvoiceException.InvoiceStateConflictException(ref,
                        CashInvoiceStatus.EXPIRED.name(), "Invoice has expired");
            }

            // Any other status, including EXPIRED set earlier, causes a conflict that reports the
            // current status name. A second intent on the same invoice therefore fails.
            if (invoice.status != CashInvoiceStatus.PENDING) {
                throw new CashInvoiceException.InvoiceStateConflictException(ref,
                        invoice.status.name(), "Invoice is not in PENDING state");
            }

            // The stored customer key is what cancel later checks against.
            invoice.customerPubkey = customerPubkey;
            invoice.status = CashInvoiceStatus.INTENT_RECEIVED;
            invoice.updatedAt = Instant.now();
        }

        log.info("cash_invoice_intent ref={} customer={}", ref, truncatePubkey(customerPubkey));

        // Built outside the lock; status and updatedAt are volatile, so the response reflects the
        // latest writes.
        CashInvoiceResponse response = buildResponse(invoice, "Intent received");
        publishSseEvent(ref, response);
        return response;
    }

    @Override
    public CashInvoiceResponse confirmReceipt(String ref, String merchantPubkey) {
        CashInvoice invoice = invoiceStore.get(ref);
        if (invoice == null) {
            throw new CashInvoiceException.InvoiceNotFoundException(ref);
        }

        synchronized (invoice) {
            // The state is checked before the caller, so a wrong caller on an invoice in the wrong
            // state gets a conflict, not an authorization error. No expiry test is made here, so
            // an intent accepted before expiresAt can still be confirmed after it.
            if (invoice.status != CashInvoiceStatus.INTENT_RECEIVED) {
                throw new CashInvoiceException.InvoiceStateConflictException(ref,
                        invoice.status.name(), "Invoice is not in INTENT_RECEIVED state");
            }

            if (!invoice.merchantPubkey.equals(merchantPubkey)) {
                throw new CashInvoiceException.InvoiceAuthorizationException(ref,
                        "Only the invoice creator can confirm");
            }

            // Because CONFIRMING is set under the lock, a second confirm fails the state check,
            // and the saga below is started at most once per invoice.
            invoice.status = CashInvoiceStatus.CONFIRMING;
            invoice.updatedAt = Instant.now();
        }

        // The saga call that follows runs outside the lock, with the amount, fiat and both keys
        // read from the invoice.
        log.info("cash_invoice_confirmed ref={} merchant={}", ref, truncatePubkey(merchantPubkey));

        // Trigger saga processing
        sagaPort.processAfterCashConfirmation(ref, invoice.amount, invoice.fiat,
                invoice.customerPubkey, invoice.merchantPubkey);

        CashInvoiceResponse response = buildResponse(invoice, "Payment confirmed. Minting voucher...");
        publishSseEvent(ref, response);
        return response;
    }

    @Override
    public CashInvoiceResponse cancel(String ref, String callerPubkey) {
        CashInvoice invoice = invoiceStore.get(ref);
        if (invoice == null) {
            throw new CashInvoiceException.InvoiceNotFoundException(ref);
        }

        synchronized (invoice) {
            // CashInvoiceStatus.isCancellable decides which statuses may still be cancelled.
            if (!invoice.status.isCancellable()) {
                throw new CashInvoiceException.InvoiceStateConflictException(ref,
                        invoice.status.name(), "Invoice cannot be cancelled in current state");
            }

            // Only the merchant or the assigned customer can cancel
            boolean isMerchant = invoice.merchantPubkey.equals(callerPubkey);
            // Before an intent, customerPubkey is null, so only the merchant can cancel. A null
            // caller matches neither the merchant nor the customer.
            boolean isCustomer = invoice.customerPubkey != null && invoice.customerPubkey.equals(callerPubkey);
            if (!isMerchant && !isCustomer) {
                throw new CashInvoiceException.InvoiceAuthorizationException(ref,
                        "Only the merchant or customer can cancel");
            }

            invoice.status = CashInvoiceStatus.CANCELLED;
            invoice.updatedAt = Instant.now();
        }

        log.info("cash_invoice_cancelled ref={} by={}", ref, truncatePubkey(callerPubkey));

        CashInvoiceResponse response = buildResponse(invoice, "Invoice cancelled");
        publishSseEvent(ref, response);
        return response;
    }

    /**
     * Scheduled task that expires pending invoices past their TTL.
     * Runs every 30 seconds.
     */
    @Scheduled(fixedDelay = 30_000)
    @SchedulerLock(name = "cash-invoice-expiry", lockAtMostFor = "5m", lockAtLeastFor = "5s")
    public void expirePendingInvoices() {
        // One timestamp serves the whole sweep, so every invoice is compared against the same
        // instant and each expired one gets it as updatedAt.
        Instant now = Instant.now();
        // Iteration over a ConcurrentHashMap is weakly consistent: invoices added during the sweep
        // may be missed and are then caught on the next run. The unlocked check followed by a
        // locked re-check mirrors getInvoice.
        invoiceStore.forEach((ref, invoice) -> {
            if (invoice.status == CashInvoiceStatus.PENDING && now.isAfter(invoice.expiresAt)) {
                synchronized (invoice) {
                    if (invoice.status == CashInvoiceStatus.PENDING) {
                        invoice.status = CashInvoiceStatus.EXPIRED;
                        invoice.updatedAt = now;
                        log.info("cash_invoice_expired_by_scheduler ref={}", ref);
                        publishSseEvent(ref, buildResponse(invoice, "Invoice expired"));
                    }
                }
            }
        });

        // Clean up terminal invoices older than 1 hour
        Instant cutoff = now.minusSeconds(3600);
        // Example: an invoice in a terminal status last updated 3,700 seconds ago is removed, and
        // one updated 3,500 seconds ago stays until a later sweep. Invoices whose status is not
        // terminal stay regardless of age, and removed refs are then answered from the saga by
        // getInvoice.
        invoiceStore.entrySet().removeIf(e -> {
            CashInvoice inv = e.getValue();
            return inv.status.isTerminal() && inv.updatedAt.isBefore(cutoff);
        });
    }

    // --- Private helpers ---

    private String generateProofCode() {
        // Each of the six characters is drawn independently and uniformly from the 32-character
        // alphabet, giving 32^6 = 1,073,741,824 possible codes.
        StringBuilder sb = new StringBuilder(PROOF_CODE_LENGTH);
        for (int i = 0; i < PROOF_CODE_LENGTH; i++) {
            sb.append(PROOF_CODE_CHARS.charAt(random.nextInt(PROOF_CODE_CHARS.length())));
        }
        return sb.toString();
    }

    private String buildQrPayload(String merchantPubkey, String ref, Long amount,
                                   String fiat, long expiresEpoch, List<String> relayUrls) {
        // k, ref, amt and exp are appended unencoded, while fiat and each relay URL are
        // URL-encoded as UTF-8, so a relay's colon and slashes become %3A and %2F. Each relay gets
        // its own r parameter in list order. A null fiat or relay list is simply omitted.
        StringBuilder sb = new StringBuilder("nostr+cash://pay?");
        sb.append("k=").append(merchantPubkey);
        sb.append("&ref=").append(ref);
        sb.append("&amt=").append(amount);
        if (fiat != null) {
            sb.append("&fiat=").append(URLEncoder.encode(fiat, StandardCharsets.UTF_8));
        }
        sb.append("&exp=").append(expiresEpoch);
        if (relayUrls != null) {
            for (String relay : relayUrls) {
                sb.append("&r=").append(URLEncoder.encode(relay, StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    /**
     * voucherId and token stay unset because the invoice holds neither; only mergeWithSaga fills
     * them from the saga.
     */
    private CashInvoiceResponse buildResponse(CashInvoice invoice, String message) {
        return CashInvoiceResponse.builder()
                .ref(invoice.ref)
                .status(invoice.status.name())
                .amount(invoice.amount)
                .fiat(invoice.fiat)
                .memo(invoice.memo)
                .method(invoice.method)
                .merchantPubkey(invoice.merchantPubkey)
                .customerPubkey(invoice.customerPubkey)
                .proofCode(invoice.proofCode)
                .expiresAt(invoice.expiresAt)
                .qrPayload(invoice.qrPayload)
                .message(message)
                .createdAt(invoice.createdAt)
                .updatedAt(invoice.updatedAt)
                .build();
    }

    /**
     * Status, voucherId, token, message and updatedAt come from the saga. The customer key comes
     * from the invoice unless it is still null, and the other fields come from the invoice.
     */
    private CashInvoiceResponse mergeWithSaga(CashInvoice invoice, CashPaymentStatusResponse saga) {
        // Saga status takes precedence over the invoice status
        String status = saga.status();
        return CashInvoiceResponse.builder()
                .ref(invoice.ref)
                .status(status)
                .amount(invoice.amount)
                .fiat(invoice.fiat)
                .memo(invoice.memo)
                .method(invoice.method)
                .merchantPubkey(invoice.merchantPubkey)
                .customerPubkey(invoice.customerPubkey != null ? invoice.customerPubkey : saga.customerPubkey())
                .proofCode(invoice.proofCode)
                .expiresAt(invoice.expiresAt)
                .qrPayload(invoice.qrPayload)
                .voucherId(saga.voucherId())
                .token(saga.token())
                .message(saga.message())
                .createdAt(invoice.createdAt)
                .updatedAt(saga.updatedAt())
                .build();
    }

    private void publishSseEvent(String ref, CashInvoiceResponse response) {
        // The invoice response is converted to the saga's status type so one event type serves
        // both sources. Any exception is logged at debug and swallowed, so a failed publish never
        // fails the invoice operation that triggered it.
        try {
            // Map invoice response to saga status response for SSE compatibility
            CashPaymentStatusResponse statusResponse = CashPaymentStatusResponse.builder()
                    .ref(response.ref())
                    .status(response.status())
                    .amount(response.amount())
                    .unit(response.fiat())
                    .customerPubkey(response.customerPubkey())
                    .voucherId(response.voucherId())
                    .token(response.token())
                    .message(response.message())
                    .build();
            eventPublisher.publishEvent(new CashSagaStatusEvent(ref, statusResponse));
        } catch (Exception e) {
            log.debug("cash_invoice_sse_publish_failed ref={} error={}", ref, e.getMessage());
        }
    }

    private String truncatePubkey(String pubkey) {
        // Keys longer than 16 chars are logged as their first 8 plus "...", so a 64-char key
        // becomes 11 chars. Shorter keys are logged whole, and null stays null.
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }

    /** Internal mutable invoice state. */
    static class CashInvoice {
        String ref;
        Long amount;
        String fiat;
        String memo;
        String method;
        String merchantPubkey;
        String customerPubkey;
        List<String> relayUrls;
        String proofCode;
        String qrPayload;
        /**
         * status and updatedAt are volatile because they are read without the lock by the unlocked
         * expiry checks, the sweep's removal test and responses built after the lock is released.
         * The other fields are set before the put or under the lock.
         */
        volatile CashInvoiceStatus status;
        Instant createdAt;
        Instant expiresAt;
        volatile Instant updatedAt;
    }
}
