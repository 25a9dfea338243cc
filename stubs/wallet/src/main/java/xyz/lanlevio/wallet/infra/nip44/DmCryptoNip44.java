// Stand-in for the wallet library (xyz.lanlevio.wallet.infra.nip44): see the README's stubs section.
package xyz.lanlevio.wallet.infra.nip44;

import java.util.HexFormat;

import nostr.crypto.nip44.Nip44;

import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto44;

/** {@link DmCrypto44} with NIP-44 version 2. */
public class DmCryptoNip44 implements DmCrypto44 {

    private static final HexFormat HEX = HexFormat.of();

    @Override
    public String encrypt(String plaintext, String senderPrivateKeyHex, String recipientPublicKeyHex) {
        return Nip44.encrypt(plaintext,
                Nip44.conversationKey(HEX.parseHex(senderPrivateKeyHex), HEX.parseHex(recipientPublicKeyHex)));
    }

    @Override
    public String decrypt(String payload, String recipientPrivateKeyHex, String senderPublicKeyHex) {
        return Nip44.decrypt(payload,
                Nip44.conversationKey(HEX.parseHex(recipientPrivateKeyHex), HEX.parseHex(senderPublicKeyHex)));
    }
}
