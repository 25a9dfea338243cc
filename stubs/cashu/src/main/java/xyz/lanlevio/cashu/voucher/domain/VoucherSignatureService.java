// Stand-in for the Cashu library (xyz.lanlevio.cashu.voucher.domain): see the README's stubs section.
package xyz.lanlevio.cashu.voucher.domain;

import java.security.SecureRandom;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.common.nut18.VoucherSecret;

/** Issuer signatures on vouchers (BIP-340 Schnorr). */
public final class VoucherSignatureService {

    private static final SecureRandom RANDOM = new SecureRandom();

    private VoucherSignatureService() {
    }

    /**
     * Signs the voucher terms: gives the secret a random nonce when it has none, records the
     * signature and key on it, and returns the signed voucher.
     */
    public static SignedVoucher createSigned(VoucherSecret secret, String issuerPrivateKeyHex,
                                             String issuerPublicKeyHex) {
        if (secret.getNonce() == null || secret.getNonce().isBlank()) {
            byte[] nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            secret.setNonce(Hex.toHexString(nonce));
        }
        byte[] signature = Bip340.sign(SignedVoucher.message(secret), issuerPrivateKeyHex);
        secret.setIssuerSignature(Hex.toHexString(signature));
        secret.setIssuerPublicKey(issuerPublicKeyHex);
        return new SignedVoucher(secret, signature, issuerPublicKeyHex);
    }

    /** Whether a locked-voucher secret carries a valid issuer signature from its issuer_pubkey. */
    public static boolean verify(WellKnownSecret secret) {
        String signature = VoucherMetadata.issuerSignature(secret);
        String publicKey = VoucherMetadata.issuerPublicKey(secret);
        if (signature == null || publicKey == null) {
            return false;
        }
        try {
            return Bip340.verify(SignedLockedVoucher.message(secret), publicKey, signature);
        } catch (IllegalArgumentException notLocked) {
            return false;
        }
    }
}
