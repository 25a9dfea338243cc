// Stand-in for the wallet library (xyz.lanlevio.wallet.core.crypto): see the README's stubs section.
package xyz.lanlevio.wallet.core.crypto;

import xyz.lanlevio.cashu.common.crypto.BDHKE;

/** {@link CryptoAdapter} over the cashu library's NUT-00 BDHKE. */
public class BDHKECryptoAdapter implements CryptoAdapter {

    @Override
    public byte[][] blindMessage(byte[] secret) {
        return BDHKE.blind(secret);
    }

    @Override
    public byte[] unblindSignature(byte[] blindedSignature, byte[] r, byte[] mintPublicKey) {
        return BDHKE.unblind(blindedSignature, r, mintPublicKey);
    }
}
