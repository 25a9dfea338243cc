/*
 * Collects Micrometer meters for the purchase saga. The constructor registers the fixed counters,
 * gauges, timers and summaries once against the shared MeterRegistry, and the record and time
 * methods update them as callers report progress. Lifecycle calls tick a status-tagged counter and
 * move the active-purchase gauge. Escrow calls move two gauges together and feed a size
 * distribution. Counters for escrow, refund, claim, quote and voucher take their tags at call time
 * and are looked up from the registry on each call. Timing is two-step: startTimer hands out a
 * sample, and the caller later passes it to the method for the step it measured.
 */
package xyz.lanlevio.gateway.core.atomic.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class AtomicPurchaseMetrics {

    /**
     * Prepended to every meter name here, so changing it renames every exported purchase metric at
     * once.
     */
    private static final String PREFIX = "atomic_purchase_";

    /**
     * Kept after construction because the tag-driven counters and the clock behind startTimer are
     * resolved from it on every call.
     */
    private final MeterRegistry registry;

    // Counters
    private final Counter purchaseInitiated;
    private final Counter purchaseCompleted;
    private final Counter purchaseFailed;
    private final Counter purchaseCancelled;
    private final Counter purchaseRefunded;
    private final Counter purchaseManualAttention;

    // Gauges
    private final AtomicLong activePurchases;
    private final AtomicLong pendingEscrows;
    private final AtomicLong heldEscrowAmount;

    // Timers
    private final Timer sagaQuoteCreation;
    private final Timer sagaEscrowHold;
    private final Timer sagaVoucherMint;
    private final Timer sagaPaymentRelease;
    private final Timer sagaVoucherDelivery;
    private final Timer purchaseDuration;

    // Distribution summaries
    private final DistributionSummary escrowAmountSats;
    private final DistributionSummary refundAmountSats;

    /**
     * Registers every fixed meter up front. Micrometer returns the existing meter for a repeated
     * name and tag set, so the six purchase_total counters export as one metric with six status
     * series, and the five saga_step_duration timers export as one metric split by step.
     */
    public AtomicPurchaseMetrics(MeterRegistry registry) {
        this.registry = registry;

        // Counters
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

        // Gauges
        this.activePurchases = new AtomicLong(0);
        // The gauge reads the AtomicLong through doubleValue whenever it is sampled, so updates
        // only change the holder. The field keeps a strong reference, which matters because
        // Micrometer holds gauge state weakly.
        Gauge.builder(PREFIX + "purchase_active", activePurchases, AtomicLong::doubleValue)
                .description("Currently active purchases")
                .register(registry);

        this.pendingEscrows = new AtomicLong(0);
        Gauge.builder(PREFIX + "escrow_pending", pendingEscrows, AtomicLong::doubleValue)
                .description("Pending escrow holds")
                .register(registry);

        this.heldEscrowAmount = new AtomicLong(0);
        Gauge.builder(PREFIX + "escrow_held_sats", heldEscrowAmount, AtomicLong::doubleValue)
                .description("Total sats held in escrow")
                .register(registry);

        // Timers for each saga step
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

        // This timer has no tag, so it is a separate metric that covers a whole purchase rather
        // than one saga step.
        this.purchaseDuration = Timer.builder(PREFIX + "purchase_duration")
                .description("Total purchase duration")
                .register(registry);

        // Distribution summaries
        this.escrowAmountSats = DistributionSummary.builder(PREFIX + "escrow_amount_sats")
                .description("Distribution of escrow amounts in sats")
                .register(registry);

        this.refundAmountSats = DistributionSummary.builder(PREFIX + "refund_amount_sats")
                .description("Distribution of refund amounts in sats")
                .register(registry);
    }

    // ========== Purchase Lifecycle ==========

    public void recordPurchaseInitiated() {
        // Raises the active gauge by one. Completed, failed and cancelled each lower it by one, so
        // the gauge returns to zero only if every initiated purchase reaches exactly one of those
        // three.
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

    public void recordPurchaseRefunded() {
        // Refunded and manual-attention counts leave the active gauge untouched, so recording them
        // alongside a terminal status does not lower it a second time.
        purchaseRefunded.increment();
    }

    public void recordPurchaseManualAttention() {
        purchaseManualAttention.increment();
    }

    // ========== Escrow ==========

    public void recordEscrowHold(String operation, String result) {
        // Looks up or creates the counter from the two tag values on each call, so each distinct
        // operation and result pair becomes its own escrow_total series, and it appears only after
        // its first use.
        Counter.builder(PREFIX + "escrow_total")
                .tag("operation", operation)
                .tag("result", result)
                .register(registry)
                .increment();
    }

    public void recordEscrowHeld(long amountSats) {
        // Both gauges move in step with recordEscrowReleased. Holding 1000 and then 500 gives
        // pending 2 and held 1500; releasing the 1000 leaves pending 1 and held 500. The released
        // amount must match the held one, or the sum drifts.
        pendingEscrows.incrementAndGet();
        heldEscrowAmount.addAndGet(amountSats);
        // Only holds feed the amount distribution; a release changes the gauges alone.
        escrowAmountSats.record(amountSats);
    }

    public void recordEscrowReleased(long amountSats) {
        pendingEscrows.decrementAndGet();
        heldEscrowAmount.addAndGet(-amountSats);
    }

    // ========== Refunds ==========

    public void recordRefund(String method, String result) {
        Counter.builder(PREFIX + "refund_total")
                .tag("method", method)
                .tag("result", result)
                .register(registry)
                .increment();
    }

    public void recordRefundAmount(long amountSats) {
        // Independent of recordRefund and of the refunded purchase counter; none of these three
        // calls the others.
        refundAmountSats.record(amountSats);
    }

    /**
     * Pre-registers the known claim/quote/voucher series so they exist before
     * first use. The builder is idempotent (it returns the existing meter), so
     * other tag values are still registered on demand when recorded.
     */
    @PostConstruct
    void registerClosedDomainSeries() {
        // Two result values across three counters make six series, and the quote loop adds three
        // more, so nine series exist at zero before any record call.
        for (String r : new String[]{"success", "failed"}) {
            claimCounter(r);
            voucherCounter("mint", r);
            voucherCounter("delivery", r);
        }
        for (String s : new String[]{"created", "expired", "failed"}) {
            quoteCounter(s);
        }
    }

    // ========== Claim / Quote / Voucher Operation Counters ==========

    public void recordClaim(String result) {
        // Uses the same builder as the pre-registration, so a known result reuses its zero-valued
        // series and any other string opens a new one.
        claimCounter(result).increment();
    }

    private Counter claimCounter(String result) {
        return Counter.builder(PREFIX + "claim_total")
                .tag("result", result)
                .register(registry);
    }

    public void recordQuote(String status) {
        quoteCounter(status).increment();
    }

    private Counter quoteCounter(String status) {
        return Counter.builder(PREFIX + "quote_total")
                .tag("status", status)
                .register(registry);
    }

    public void recordVoucher(String operation, String result) {
        voucherCounter(operation, result).increment();
    }

    private Counter voucherCounter(String operation, String result) {
        return Counter.builder(PREFIX + "voucher_total")
                .tag("operation", operation)
                .tag("result", result)
                .register(registry);
    }

    // ========== Timing ==========

    public Timer.Sample startTimer() {
        // The sample captures the registry clock's current time. Nothing is recorded until the
        // sample is passed to one of the time methods below.
        return Timer.start(registry);
    }

    public void timeQuoteCreation(Timer.Sample sample) {
        // Records the time elapsed since startTimer into the quote_creation series. The sample
        // itself picks no timer, so the method that receives it decides the step label.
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

    public void timePurchaseDuration(Timer.Sample sample) {
        // Fills the untagged purchase_duration timer with whatever span the sample covers.
        sample.stop(purchaseDuration);
    }

    // ========== Getters ==========

    public long getActivePurchases() {
        // Returns the same value the gauge exports, as a long instead of a double.
        return activePurchases.get();
    }

    public long getPendingEscrows() {
        return pendingEscrows.get();
    }

    public long getHeldEscrowAmount() {
        return heldEscrowAmount.get();
    }
}
