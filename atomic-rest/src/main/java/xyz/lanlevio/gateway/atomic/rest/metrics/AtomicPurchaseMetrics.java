/*
 * Counts and times the stages of an atomic voucher purchase in a Micrometer registry, so callers
 * report each event through one method. The constructor registers the fixed meters once. Lifecycle
 * methods bump a status counter, and start and end events also move the active-purchase gauge.
 * Escrow methods keep two gauges and an amount summary in step. Counters for escrow, refunds,
 * claims, quotes and vouchers are looked up on each call from a name and caller-given tags. Timing
 * takes two calls: startTimer hands out a sample, and one of the time methods stops it into the
 * matching timer.
 */
package xyz.lanlevio.gateway.atomic.rest.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * Metrics service for atomic voucher purchase flow.
 *
 * Tracks purchase lifecycle, escrow state, refunds, claims, quotes,
 * vouchers and saga step timing.
 */
@Component
public class AtomicPurchaseMetrics {

    /**
     * Every meter name starts with this; the six status counters, for example, all share the name
     * atomic_purchase_purchase_total and differ only in their status tag.
     */
    private static final String PREFIX = "atomic_purchase_";

    /**
     * Kept after construction because the tag-driven counters and startTimer need it at call time.
     */
    private final MeterRegistry registry;

    // Purchase lifecycle counters
    private final Counter purchaseInitiated;
    private final Counter purchaseCompleted;
    private final Counter purchaseFailed;
    private final Counter purchaseCancelled;
    private final Counter purchaseRefunded;
    private final Counter purchaseManualAttention;

    // Active gauges
    private final AtomicLong activePurchases;
    /**
     * These AtomicLongs are the live state read by the gauges on each scrape; the fields keep them
     * strongly reachable, which matters because Micrometer gauges hold their state object only
     * weakly.
     */
    private final AtomicLong pendingEscrows;
    private final AtomicLong heldEscrowAmount;

    // Timers for saga steps
    private final Timer sagaQuoteCreation;
    private final Timer sagaEscrowHold;
    private final Timer sagaVoucherMint;
    private final Timer sagaPaymentRelease;
    private final Timer sagaVoucherDelivery;
    private final Timer purchaseDuration;

    // Amount distribution
    private final DistributionSummary escrowAmountSats;
    private final DistributionSummary refundAmountSats;

    /**
     * Registers the fixed meters eagerly, so they exist with zero values before the first event.
     */
    public AtomicPurchaseMetrics(MeterRegistry registry) {
        this.registry = registry;

        // Initialize counters
        this.purchaseInitiated = Counter.builder(PREFIX + "purchase_total")
                .tag("status", "initiated")
                .description("Total purchases initiated")
                .register(registry);

        this.purchaseCompleted = Counter.builder(PREFIX + "purchase_total")
                .tag("status", "completed")
                .description("Total purchases completed")
                .register(registry);

        this.purchaseFailed = Counter.builder(PREFIX + "purchase_total")
                .tag("status", "failed")
                .description("Total purchases failed")
                .register(registry);

        this.purchaseCancelled = Counter.builder(PREFIX + "purchase_total")
                .tag("status", "cancelled")
                .description("Total purchases cancelled")
                .register(registry);

        this.purchaseRefunded = Counter.builder(PREFIX + "purchase_total")
                .tag("status", "refunded")
                .description("Total purchases refunded")
                .register(registry);

        this.purchaseManualAttention = Counter.builder(PREFIX + "purchase_total")
                .tag("status", "manual_attention")
                .description("Total purchases requiring manual attention")
                .register(registry);

        // Initialize gauges
        this.activePurchases = new AtomicLong(0);
        // The gauge samples activePurchases instead of storing a value, so later increments show
        // up on the next read without registering again.
        Gauge.builder(PREFIX + "purchase_active", activePurchases, AtomicLong::doubleValue)
                .description("Currently active purchases")
                .register(registry);

        this.pendingEscrows = new AtomicLong(0);
        Gauge.builder(PREFIX + "escrow_pending", pendingEscrows, AtomicLong::doubleValue)
                .description("Pending escrow holds")
                .register(registry);

        this.heldEscrowAmount = new AtomicLong(0);
        // A sum of sats, not a count: recordEscrowHeld adds each amount and recordEscrowReleased
        // subtracts it.
        Gauge.builder(PREFIX + "escrow_held_sats", heldEscrowAmount, AtomicLong::doubleValue)
                .description("Total sats held in escrow")
                .register(registry);

        // Initialize timers
        this.sagaQuoteCreation = Timer.builder(PREFIX + "saga_step_duration")
                .tag("step", "quote_creation")
                .description("Time to create quote")
                .register(registry);

        this.sagaEscrowHold = Timer.builder(PREFIX + "saga_step_duration")
                .tag("step", "escrow_hold")
                .description("Time to hold escrow")
                .register(registry);

        this.sagaVoucherMint = Timer.builder(PREFIX + "saga_step_duration")
                .tag("step", "voucher_mint")
                .description("Time to mint voucher")
                .register(registry);

        this.sagaPaymentRelease = Timer.builder(PREFIX + "saga_step_duration")
                .tag("step", "payment_release")
                .description("Time to release payment")
                .register(registry);

        this.sagaVoucherDelivery = Timer.builder(PREFIX + "saga_step_duration")
                .tag("step", "voucher_delivery")
                .description("Time to deliver voucher")
                .register(registry);

        // Has no step tag, because it is meant to span the whole purchase: start it with
        // startTimer and stop it with timePurchaseDuration.
        this.purchaseDuration = Timer.builder(PREFIX + "purchase_duration")
                .description("Total purchase duration")
                .register(registry);

        // Initialize distribution summaries
        this.escrowAmountSats = DistributionSummary.builder(PREFIX + "escrow_amount_sats")
                .description("Distribution of escrow amounts in sats")
                .register(registry);

        this.refundAmountSats = DistributionSummary.builder(PREFIX + "refund_amount_sats")
                .description("Distribution of refund amounts in sats")
                .register(registry);
    }

    // ==================== Purchase lifecycle ====================

    public void recordPurchaseInitiated() {
        // Starting a purchase raises the active gauge, and completed, failed and cancelled each
        // lower it by one, so the gauge is only accurate if each purchase ends in exactly one of
        // those three. For example, 3 initiated, 1 completed and 1 failed leave 1 active.
        purchaseInitiated.increment();
        activePurchases.incrementAndGet();
    }

    public void recordPurchaseCompleted() {
        purchaseCompleted.increment();
        activePurchases.decrementAndGet();
    }

    public void recordPurchaseFailed() {
        purchaseFailed.increment();
        activePurchases.decrementAndGet();
    }

    public void recordPurchaseCancelled() {
        purchaseCancelled.increment();
        activePurchases.decrementAndGet();
    }

    /**
     * Counts only and leaves the active gauge alone, as recordPurchaseManualAttention does too.
     */
    public void recordPurchaseRefunded() {
        purchaseRefunded.increment();
    }

    public void recordPurchaseManualAttention() {
        purchaseManualAttention.increment();
    }

    // ==================== Escrow metrics ====================

    public void recordEscrowHold(String operation, String result) {
        // Looks up the counter for this name and tag pair on every call; Micrometer returns the
        // already registered meter when name and tags match, so repeated calls add to one series,
        // and each new operation/result pair starts another.
        Counter.builder(PREFIX + "escrow_total")
                .tag("operation", operation)
                .tag("result", result)
                .register(registry)
                .increment();
    }

    /**
     * Pair each hold with one recordEscrowReleased of the same amount. For example, holds of 500
     * and 300 give 2 pending and 800 held; releasing the 500 leaves 1 pending and 300 held.
     */
    public void recordEscrowHeld(long amountSats) {
        pendingEscrows.incrementAndGet();
        heldEscrowAmount.addAndGet(amountSats);
        escrowAmountSats.record(amountSats);
    }

    /**
     * Subtracts by adding the negated amount, so releasing a different amount than was held leaves
     * the held total off by the difference.
     */
    public void recordEscrowReleased(long amountSats) {
        pendingEscrows.decrementAndGet();
        heldEscrowAmount.addAndGet(-amountSats);
    }

    // ==================== Refund metrics ====================

    public void recordRefund(String method, String result) {
        // Uses the same per-call lookup as recordEscrowHold; the refund amount is reported
        // separately through recordRefundAmount.
        Counter.builder(PREFIX + "refund_total")
                .tag("method", method)
                .tag("result", result)
                .register(registry)
                .increment();
    }

    public void recordRefundAmount(long amountSats) {
        refundAmountSats.record(amountSats);
    }

    // ==================== Claim metrics ====================

    public void recordClaim(String result) {
        Counter.builder(PREFIX + "claim_total")
                .tag("result", result)
                .register(registry)
                .increment();
    }

    // ==================== Quote metrics ====================

    public void recordQuote(String status) {
        Counter.builder(PREFIX + "quote_total")
                .tag("status", status)
                .register(registry)
                .increment();
    }

    // ==================== Voucher metrics ====================

    public void recordVoucher(String operation, String result) {
        Counter.builder(PREFIX + "voucher_total")
                .tag("operation", operation)
                .tag("result", result)
                .register(registry)
                .increment();
    }

    // ==================== Timing helpers ====================

    public Timer.Sample startTimer() {
        // Starts a sample on the registry's clock; nothing is recorded until it is passed to one
        // of the time methods below.
        return Timer.start(registry);
    }

    /**
     * Stopping adds one observation of the time since startTimer; a sample started 120 ms earlier
     * adds 120 ms to saga_step_duration with step quote_creation.
     */
    public void timeQuoteCreation(Timer.Sample sample) {
        sample.stop(sagaQuoteCreation);
    }

    public void timeEscrowHold(Timer.Sample sample) {
        sample.stop(sagaEscrowHold);
    }

    public void timeVoucherMint(Timer.Sample sample) {
        sample.stop(sagaVoucherMint);
    }

    public void timePaymentRelease(Timer.Sample sample) {
        sample.stop(sagaPaymentRelease);
    }

    public void timeVoucherDelivery(Timer.Sample sample) {
        sample.stop(sagaVoucherDelivery);
    }

    /**
     * Pass a sample started at the beginning of the purchase, separate from the per-step samples,
     * so this timer covers the whole flow.
     */
    public void timePurchaseDuration(Timer.Sample sample) {
        sample.stop(purchaseDuration);
    }

    // ==================== Getters ====================

    public long getActivePurchases() {
        // Reads the same value the gauge reports, without going through the registry.
        return activePurchases.get();
    }

    public long getPendingEscrows() {
        return pendingEscrows.get();
    }

    public long getHeldEscrowAmount() {
        return heldEscrowAmount.get();
    }
}
