// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** JDBC settings of the wallet's H2 database. */
public record WalletDatabaseConfig(String url, String user, String password) {

    /** An encrypted file URL ({@code CIPHER=}) gets a single password as both file and user password. */
    public static WalletDatabaseConfig of(String url, String user, String password) {
        String pw = password == null ? "" : password;
        if (url != null && url.toUpperCase(java.util.Locale.ROOT).contains(";CIPHER=") && !pw.isEmpty() && !pw.contains(" ")) {
            pw = pw + " " + pw;
        }
        return new WalletDatabaseConfig(url, user == null ? "" : user, pw);
    }

    /**
     * The database password derived from the wallet passphrase (PBKDF2-SHA256, hex); {@code ""}
     * when there is no passphrase.
     */
    public static String deriveFilePassword(String passphrase) {
        if (passphrase == null || passphrase.isEmpty()) {
            return "";
        }
        try {
            var spec = new PBEKeySpec(passphrase.toCharArray(),
                    "wallet-h2-file".getBytes(StandardCharsets.UTF_8), 100_000, 256);
            return HexFormat.of().formatHex(
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("password derivation failed", e);
        }
    }
}
