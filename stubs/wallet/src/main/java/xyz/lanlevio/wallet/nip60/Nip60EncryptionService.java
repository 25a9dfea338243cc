// Stand-in for the wallet library (xyz.lanlevio.wallet.nip60): see the README's stubs section.
package xyz.lanlevio.wallet.nip60;

import java.util.HexFormat;

import nostr.crypto.nip44.Nip44;

/** NIP-44 encryption of NIP-60 content to one's own key (conversation key of the key pair with itself). */
public class Nip60EncryptionService {

    private static final HexFormat HEX = HexFormat.of();

    public String encryptToSelf(String privateKeyHex, String publicKeyHex, String plaintext) {
        return Nip44.encrypt(plaintext, Nip44.conversationKey(HEX.parseHex(privateKeyHex), HEX.parseHex(publicKeyHex)));
    }

    /** @throws IllegalArgumentException when the content cannot be decrypted with this key */
    public String decryptFromSelf(String privateKeyHex, String publicKeyHex, String content) {
        return Nip44.decrypt(content, Nip44.conversationKey(HEX.parseHex(privateKeyHex), HEX.parseHex(publicKeyHex)));
    }
}
