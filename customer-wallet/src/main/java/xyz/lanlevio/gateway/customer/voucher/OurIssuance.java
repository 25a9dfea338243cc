package xyz.lanlevio.gateway.customer.voucher;

import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.voucher.domain.VoucherMetadata;
import xyz.lanlevio.wallet.core.security.IdentityKey;

/**
 * Whether a voucher was issued by <em>this</em> gateway, judged by the issuer
 * public key recorded in the voucher's metadata.
 */
public final class OurIssuance {

    private OurIssuance() {
    }

    /**
     * True iff the voucher's issuer public key matches this gateway's own
     * key (compared case-insensitively).
     */
    public static boolean covers(WellKnownSecret voucher, IdentityKey ours) {
        String issuerKey = VoucherMetadata.issuerPublicKey(voucher);
        // A voucher without an issuer key is never ours. The comparison ignores case, so upper-
        // and lower-case hex of the same key match.
        return issuerKey != null && issuerKey.equalsIgnoreCase(ours.publicKeyHex());
    }
}
