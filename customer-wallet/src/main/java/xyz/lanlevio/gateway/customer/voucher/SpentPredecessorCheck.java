/*
 * Reports, as a boolean, whether a predecessor secret is spent.
 */
package xyz.lanlevio.gateway.customer.voucher;

public interface SpentPredecessorCheck {

    boolean isSpent(String predecessorSecret);
}
