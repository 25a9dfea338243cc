package xyz.lanlevio.gateway.customer.app.scheduled;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.springframework.scheduling.annotation.Scheduled;

import xyz.lanlevio.gateway.customer.voucher.PendingVoucherResumer;

/**
 * Scheduled driver for {@link PendingVoucherResumer}: every tick asks the
 * resumer to complete the pending vouchers that are due. This job is just a
 * timer.
 *
 * <p>{@code @SchedulerLock} keeps the tick to a single instance across the
 * cluster.
 */
public class PendingVoucherResumeJob {

    private final PendingVoucherResumer resumer;

    public PendingVoucherResumeJob(PendingVoucherResumer resumer) {
        this.resumer = resumer;
    }

    /**
     * Fixed delay counts from the end of the previous run (default 30 s; first run 60 s after
     * start). The lock is held for at least 10 s, and for at most 10 m if its holder dies.
     */
    @Scheduled(
            fixedDelayString = "${customer-wallet.pending-voucher-resume.delay-ms:30000}",
            initialDelayString = "${customer-wallet.pending-voucher-resume.initial-delay-ms:60000}")
    @SchedulerLock(name = "pending-voucher-resume", lockAtMostFor = "10m", lockAtLeastFor = "10s")
    public void resume() {
        resumer.resumeDue();
    }
}
