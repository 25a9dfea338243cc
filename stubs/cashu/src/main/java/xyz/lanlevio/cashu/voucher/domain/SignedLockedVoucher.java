// Stand-in for the Cashu library (xyz.lanlevio.cashu.voucher.domain): see the README's stubs section.
package xyz.lanlevio.cashu.voucher.domain;

import java.util.List;

import lombok.Getter;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.common.nut11.P2PKVoucherSecret;

/**
 * A locked voucher secret signed by its issuer: tags {@code issuer_pubkey} and {@code issuer_sig}
 * (BIP-340, hex) over {@link #message(WellKnownSecret)}.
 */
@Getter
public class SignedLockedVoucher {

    private final P2PKVoucherSecret secret;

    private SignedLockedVoucher(P2PKVoucherSecret secret) {
        this.secret = secret;
    }

    /** Signs the secret in place (replacing any earlier issuer signature) and returns it. */
    public static SignedLockedVoucher createSigned(P2PKVoucherSecret secret, String issuerPrivateKeyHex,
                                                   String issuerPublicKeyHex) {
        byte[] signature = Bip340.sign(message(secret), issuerPrivateKeyHex);
        secret.setTag(P2PKVoucherSecret.ISSUER_PUBKEY, List.of(issuerPublicKeyHex));
        secret.setTag(P2PKVoucherSecret.ISSUER_SIG, List.of(Hex.toHexString(signature)));
        return new SignedLockedVoucher(secret);
    }

    /**
     * SHA-256 of the secret's JSON without its {@code issuer_sig} and {@code issuer_pubkey} tags:
     * the signature covers kind, nonce, lock key and every other tag.
     */
    public static byte[] message(WellKnownSecret secret) {
        P2PKVoucherSecret unsigned = new P2PKVoucherSecret(secret);
        unsigned.removeTag(P2PKVoucherSecret.ISSUER_SIG);
        unsigned.removeTag(P2PKVoucherSecret.ISSUER_PUBKEY);
        return Bip340.sha256(unsigned.toString());
    }
}
