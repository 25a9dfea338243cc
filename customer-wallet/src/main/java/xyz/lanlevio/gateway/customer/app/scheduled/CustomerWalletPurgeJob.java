package xyz.lanlevio.gateway.customer.app.scheduled;

import java.lang.management.ManagementFactory;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduled purge job that deletes expired rows from the customer wallet tables.
 *
 * <p>Three sub-jobs run in sequence:
 * <ol>
 *   <li>{@code receive_escrow_purge} — removes expired receive escrow entries</li>
 *   <li>{@code voucher_token_hash_purge} — removes expired voucher hash entries</li>
 *   <li>audit cleanup — prunes audit rows older than 7 days</li>
 * </ol>
 *
 * <p>Single replica enforcement uses {@code @SchedulerLock(name="customer-wallet-purge")}.
 * In multi-replica deployments only one instance executes per cycle.
 *
 * <p>Each sub-job writes a {@code purge_job_audit} row on success and emits
 * {@code INFO} structured log lines with row counts and duration. On failure an
 * {@code ERROR} is logged but subsequent sub-jobs continue to run.
 *
 * <p>The cron expression is configurable via
 * {@code customer-wallet.purge.cron} (default: {@code "0 0 * * * *"}).
 */
@Component
public class CustomerWalletPurgeJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerWalletPurgeJob.class);

    /** Minimum retention for audit rows. Any audit row older than this is pruned. */
    private static final int AUDIT_RETENTION_DAYS = 7;

    private final JdbcTemplate jdbcTemplate;
    private final String replicaId;

    public CustomerWalletPurgeJob(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        // The JVM runtime name is recorded in every log line and audit row so the replica that
        // held the lock for a cycle can be identified.
        this.replicaId = ManagementFactory.getRuntimeMXBean().getName();
    }

    /**
     * Run all purge sub-jobs. Protected by ShedLock so only one replica executes.
     *
     * <p>The cron default is every hour at minute 0 ({@code "0 0 * * * *"}). Override
     * via application property {@code customer-wallet.purge.cron}.
     */
    @Scheduled(cron = "${customer-wallet.purge.cron:0 0 * * * *}")
    @SchedulerLock(name = "customer-wallet-purge", lockAtMostFor = "15m", lockAtLeastFor = "1m")
    public void purgeExpired() {
        LOGGER.info("customer_wallet_purge_start replica={}", replicaId);

        // Each sub-job catches its own failure and returns 0, so a failed escrow purge never stops
        // the token-hash purge or the audit cleanup.
        int escrowRemoved = purgeTable(
                "receive_escrow_purge",
                "DELETE FROM receive_escrow WHERE expires_at < NOW()"
        );

        int tokenHashRemoved = purgeTable(
                "voucher_token_hash_purge",
                "DELETE FROM voucher_token_hash WHERE expires_at < NOW()"
        );

        // Sub-job 3: prune stale audit rows (best-effort, any failures are swallowed)
        purgeStaleAuditRows();

        LOGGER.info("customer_wallet_purge_complete escrow_removed={} token_hash_removed={} replica={}",
                escrowRemoved, tokenHashRemoved, replicaId);
    }

    /**
     * Execute a single DELETE statement, write an audit row, and log the outcome.
     *
     * @param jobName human-readable job name for logging and audit
     * @param sql     the DELETE statement to execute
     * @return number of rows deleted, or 0 on failure
     */
    int purgeTable(String jobName, String sql) {
        long start = System.currentTimeMillis();
        int removed;
        try {
            removed = jdbcTemplate.update(sql);
        } catch (Exception e) {
            LOGGER.error("customer_wallet_purge_failed job={} error={}", jobName, e.getMessage(), e);
            // A failed DELETE writes no audit row, and it reports 0 just like an empty table, so
            // the summary line alone cannot tell the two apart.
            return 0;
        }
        // The duration covers only the DELETE, not the audit insert that follows.
        long duration = System.currentTimeMillis() - start;

        try {
            // The millisecond duration is narrowed to int for the column; it only wraps past about
            // 24.8 days (2,147,483,647 ms).
            jdbcTemplate.update(
                    "INSERT INTO purge_job_audit (job_name, rows_deleted, duration_ms, replica_id) "
                    + "VALUES (?, ?, ?, ?)",
                    jobName, removed, (int) duration, replicaId
            );
        } catch (Exception e) {
            // The rows are already deleted at this point, so a failed audit write is logged
            // without a stack trace and does not change the returned count.
            LOGGER.warn("customer_wallet_purge_audit_write_failed job={} error={}", jobName, e.getMessage());
        }

        // Empty runs are kept out of the INFO log, but they still get an audit row with
        // rows_deleted = 0.
        if (removed > 0) {
            LOGGER.info("customer_wallet_purge_subjob job={} rows_deleted={} duration_ms={}",
                    jobName, removed, duration);
        }

        return removed;
    }

    /**
     * Best-effort removal of audit rows older than {@value AUDIT_RETENTION_DAYS} days.
     * Errors are logged at WARN — this is housekeeping, not critical path.
     */
    private void purgeStaleAuditRows() {
        try {
            // The constant is spliced into the SQL text, so the statement reads INTERVAL '7 days'.
            int removed = jdbcTemplate.update(
                    "DELETE FROM purge_job_audit WHERE ran_at < NOW() - INTERVAL '" + AUDIT_RETENTION_DAYS + " days'"
            );
            if (removed > 0) {
                LOGGER.debug("customer_wallet_purge_audit_cleanup rows_deleted={}", removed);
            }
        } catch (Exception e) {
            LOGGER.warn("customer_wallet_purge_audit_cleanup_failed error={}", e.getMessage());
        }
    }
}
