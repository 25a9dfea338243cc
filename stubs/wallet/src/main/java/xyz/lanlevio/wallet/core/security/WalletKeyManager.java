// Stand-in for the wallet library (xyz.lanlevio.wallet.core.security): see the README's stubs section.
package xyz.lanlevio.wallet.core.security;

import nostr.crypto.schnorr.Schnorr;

/**
 * The wallet's own secp256k1 keys, kept in a {@link SecureKeyStore} and created on first use.
 */
public class WalletKeyManager {

    private final SecureKeyStore keyStore;

    public WalletKeyManager(SecureKeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /** The key stored under {@code alias}, created on first use. */
    public synchronized IdentityKey key(String alias) {
        byte[] secret = keyStore.get(alias).orElse(null);
        if (secret == null) {
            secret = Schnorr.generatePrivateKey();
            keyStore.put(alias, secret);
        }
        return IdentityKeyService.keyOf(secret);
    }
}
