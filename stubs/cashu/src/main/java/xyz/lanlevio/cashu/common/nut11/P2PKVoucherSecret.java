// Stand-in for the Cashu library (xyz.lanlevio.cashu.common.nut11): see the README's stubs section.
package xyz.lanlevio.cashu.common.nut11;

import java.util.List;

import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;

/**
 * A voucher locked to a key: kind P2PK_VOUCHER, data = the 33-byte lock key, the voucher terms
 * as tags (as {@code VoucherSecret.getTags()} writes them), plus {@code voucher_id} and, once
 * signed, {@code issuer_sig} and {@code issuer_pubkey}. NUT-11 {@code pubkeys} and {@code refund}
 * tags name further keys.
 */
public class P2PKVoucherSecret extends WellKnownSecret {

    public static final String VOUCHER_ID = "voucher_id";
    public static final String ISSUER_SIG = "issuer_sig";
    public static final String ISSUER_PUBKEY = "issuer_pubkey";

    public P2PKVoucherSecret(byte[] lockKey) {
        super(Kind.P2PK_VOUCHER, lockKey);
    }

    /** The given secret, which must be of kind P2PK_VOUCHER, as a P2PKVoucherSecret. */
    public P2PKVoucherSecret(WellKnownSecret secret) {
        super(secret);
        if (secret.getKind() != Kind.P2PK_VOUCHER) {
            throw new IllegalArgumentException("not a P2PK_VOUCHER secret: " + secret.getKind());
        }
    }

    public void setVoucherId(String voucherId) {
        setTag(VOUCHER_ID, List.of(voucherId));
    }

    public List<Object> getPubKeys() {
        List<Object> values = getTagValues("pubkeys");
        return values == null ? List.of() : values;
    }

    public List<Object> getRefund() {
        List<Object> values = getTagValues("refund");
        return values == null ? List.of() : values;
    }

    /** Hex of the issuer's signature, or null when unsigned. */
    public String getIssuerSignature() {
        List<Object> values = getTagValues(ISSUER_SIG);
        return values == null || values.isEmpty() || values.get(0) == null ? null : String.valueOf(values.get(0));
    }
}
