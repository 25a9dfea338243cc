// Stand-in for the wallet library (xyz.lanlevio.wallet.core.security): see the README's stubs section.
package xyz.lanlevio.wallet.core.security;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import nostr.crypto.schnorr.Schnorr;
import nostr.crypto.schnorr.SchnorrException;

/**
 * The gateway's Nostr/secp256k1 identity (also the voucher issuer key), kept as hex in
 * {@code identity.key} under the wallet home and created on first use.
 */
public class IdentityKeyService {

    static final String KEY_FILE = "identity.key";

    private final Path walletHome;
    private IdentityKey cached;

    public IdentityKeyService(Path walletHome) {
        this.walletHome = walletHome;
    }

    /** The persisted identity, created once; every call returns the same key. */
    public synchronized IdentityKey loadOrCreate() {
        if (cached == null) {
            Path file = walletHome.resolve(KEY_FILE);
            byte[] secret;
            if (Files.exists(file)) {
                secret = HexFormat.of().parseHex(new String(WalletHome.read(file), StandardCharsets.US_ASCII).trim());
            } else {
                secret = Schnorr.generatePrivateKey();
                WalletHome.writePrivate(file, HexFormat.of().formatHex(secret).getBytes(StandardCharsets.US_ASCII));
            }
            cached = keyOf(secret);
        }
        return cached;
    }

    static IdentityKey keyOf(byte[] secret) {
        try {
            return new IdentityKey(HexFormat.of().formatHex(Schnorr.genPubKey(secret)), secret.clone());
        } catch (SchnorrException e) {
            throw new IllegalStateException("invalid secp256k1 secret key: " + e.getMessage(), e);
        }
    }
}
