// Stand-in for the Cashu library (xyz.lanlevio.cashu.common.nut18): see the README's stubs section.
package xyz.lanlevio.cashu.common.nut18;

import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;

/** A VOUCHER secret carrying a signed voucher (its CBOR) as data, with a fresh nonce. */
public class VoucherWellKnownSecret extends WellKnownSecret {

    public VoucherWellKnownSecret(byte[] signedVoucher) {
        super(Kind.VOUCHER, signedVoucher);
    }
}
