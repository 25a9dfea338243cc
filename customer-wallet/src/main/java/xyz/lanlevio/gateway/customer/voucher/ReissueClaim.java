/*
 * Carries a reissue's predecessor, proposed successor and signed successor secrets; all three must
 * be non-null, while voucherId may be null.
 */
package xyz.lanlevio.gateway.customer.voucher;

import java.util.Objects;

public record ReissueClaim(String predecessorSecret,
                           String proposedSecret,
                           String signedSecret,
                           String voucherId) {

    public ReissueClaim {
        Objects.requireNonNull(predecessorSecret, "predecessorSecret");
        Objects.requireNonNull(proposedSecret, "proposedSecret");
        Objects.requireNonNull(signedSecret, "signedSecret");
    }
}
