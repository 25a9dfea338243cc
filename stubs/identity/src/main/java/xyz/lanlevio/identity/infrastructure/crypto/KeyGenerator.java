// Stand-in for the identity library (xyz.lanlevio.identity.infrastructure.crypto): see the README's stubs section.
package xyz.lanlevio.identity.infrastructure.crypto;

import java.util.HexFormat;

import nostr.base.PublicKey;
import nostr.crypto.schnorr.Schnorr;
import nostr.crypto.schnorr.SchnorrException;

/** Fresh secp256k1 key pairs for Nostr (BIP-340 x-only public keys). */
public final class KeyGenerator {

    /** A 32-byte secret key and its x-only public key. */
    public record KeyPair(byte[] privateKey, PublicKey publicKey) {
    }

    private KeyGenerator() {
    }

    public static KeyPair generateKeyPair() {
        byte[] secretKey = Schnorr.generatePrivateKey();
        try {
            return new KeyPair(secretKey, new PublicKey(HexFormat.of().formatHex(Schnorr.genPubKey(secretKey))));
        } catch (SchnorrException e) {
            throw new IllegalStateException(e);
        }
    }
}
