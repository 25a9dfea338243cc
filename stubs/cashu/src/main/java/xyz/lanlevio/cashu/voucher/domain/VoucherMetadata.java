// Stand-in for the Cashu library (xyz.lanlevio.cashu.voucher.domain): see the README's stubs section.
package xyz.lanlevio.cashu.voucher.domain;

import java.util.List;

import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.common.nut11.P2PKVoucherSecret;

/** Reads the voucher tags of a locked-voucher secret; null (or false) when a tag is missing. */
public final class VoucherMetadata {

    private VoucherMetadata() {
    }

    public static String voucherId(WellKnownSecret secret) {
        return first(secret, P2PKVoucherSecret.VOUCHER_ID);
    }

    public static String issuerSignature(WellKnownSecret secret) {
        return first(secret, P2PKVoucherSecret.ISSUER_SIG);
    }

    public static String issuerPublicKey(WellKnownSecret secret) {
        return first(secret, P2PKVoucherSecret.ISSUER_PUBKEY);
    }

    public static boolean isSigned(WellKnownSecret secret) {
        return issuerSignature(secret) != null && issuerPublicKey(secret) != null;
    }

    private static String first(WellKnownSecret secret, String key) {
        if (secret == null || secret.getTags() == null) {
            return null;
        }
        List<Object> values = secret.getTagValues(key);
        return values == null || values.isEmpty() || values.get(0) == null ? null : String.valueOf(values.get(0));
    }
}
