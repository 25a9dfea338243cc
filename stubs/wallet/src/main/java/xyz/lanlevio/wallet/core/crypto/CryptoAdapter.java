// Stand-in for the wallet library (xyz.lanlevio.wallet.core.crypto): see the README's stubs section.
package xyz.lanlevio.wallet.core.crypto;

/** NUT-00 blind Diffie-Hellman key exchange (BDHKE) on secp256k1. */
public interface CryptoAdapter {

    /** Blinds a secret: {@code [0]} = B_ = Y + r·G (33 bytes compressed), {@code [1]} = r (32 bytes). */
    byte[][] blindMessage(byte[] secret);

    /** C = C_ − r·K, compressed. */
    byte[] unblindSignature(byte[] blindedSignature, byte[] r, byte[] mintPublicKey);
}
