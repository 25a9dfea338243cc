/*
 * Decides a reissue claim, returning a signed secret or empty.
 */
package xyz.lanlevio.gateway.customer.voucher;

import java.util.Optional;

public interface ReissueClaimLedger {

    Optional<String> claimOrReplay(ReissueClaim claim);
}
