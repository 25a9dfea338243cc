// Stand-in for the wallet library (xyz.lanlevio.wallet.core.security): see the README's stubs section.
package xyz.lanlevio.wallet.core.security;

import java.nio.file.Path;

/**
 * The at-rest key that encrypts voucher data and stored proof secrets. {@link #load()} loads or
 * creates it under the wallet home (or derives it from {@code WALLET_PASSPHRASE}).
 */
public class EncryptionService {

    /** Prefix that marks an encrypted value, so plaintext and ciphertext can be told apart. */
    public static final String PREFIX = "enc:v1:";

    private final Path walletHome;
    private volatile AesGcm cipher;

    public EncryptionService() {
        this.walletHome = WalletHome.defaultHome();
    }

    public void load() {
        cipher = AesGcm.forHome(walletHome, "data.key");
    }

    public String encrypt(String plaintext) {
        if (plaintext == null || isEncrypted(plaintext)) {
            return plaintext;
        }
        return PREFIX + loaded().encrypt(plaintext);
    }

    /** Decrypts a value written by {@link #encrypt}; a plaintext value comes back unchanged. */
    public String decrypt(String value) {
        return isEncrypted(value) ? loaded().decrypt(value.substring(PREFIX.length())) : value;
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    private AesGcm loaded() {
        if (cipher == null) {
            throw new IllegalStateException("EncryptionService.load() has not been called");
        }
        return cipher;
    }
}
