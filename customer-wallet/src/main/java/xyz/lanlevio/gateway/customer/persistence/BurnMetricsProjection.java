/*
 * Carries three long totals: value burned, pending count, failed count.
 */
package xyz.lanlevio.gateway.customer.persistence;

public record BurnMetricsProjection(long valueBurned, long pendingCount, long failedCount) {}
