// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm;

/** NIP-44 v2 encryption between two secp256k1 keys (hex). */
public interface DmCrypto44 {

    String encrypt(String plaintext, String senderPrivateKeyHex, String recipientPublicKeyHex);

    String decrypt(String payload, String recipientPrivateKeyHex, String senderPublicKeyHex);
}
