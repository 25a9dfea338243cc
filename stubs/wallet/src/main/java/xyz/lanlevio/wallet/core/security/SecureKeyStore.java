// Stand-in for the wallet library (xyz.lanlevio.wallet.core.security): see the README's stubs section.
package xyz.lanlevio.wallet.core.security;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Named secrets in one AES-GCM encrypted file ({@code keystore.enc}) under the wallet home.
 * The file key is derived from {@code WALLET_PASSPHRASE} when set, else kept in {@code keystore.key}.
 */
public final class SecureKeyStore {

    private final Path file;
    private final AesGcm cipher;
    private final Map<String, String> entries = new TreeMap<>();

    private SecureKeyStore(Path walletHome) {
        this.file = walletHome.resolve("keystore.enc");
        this.cipher = AesGcm.forHome(walletHome, "keystore.key");
        if (Files.exists(file)) {
            String plain = cipher.decrypt(new String(WalletHome.read(file), StandardCharsets.US_ASCII));
            for (String line : plain.split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    entries.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
    }

    public static SecureKeyStore create(Path walletHome) {
        return new SecureKeyStore(walletHome);
    }

    public synchronized Optional<byte[]> get(String alias) {
        return Optional.ofNullable(entries.get(alias)).map(HexFormat.of()::parseHex);
    }

    public synchronized void put(String alias, byte[] secret) {
        entries.put(alias, HexFormat.of().formatHex(secret));
        StringBuilder plain = new StringBuilder();
        entries.forEach((k, v) -> plain.append(k).append('=').append(v).append('\n'));
        WalletHome.writePrivate(file, cipher.encrypt(plain.toString()).getBytes(StandardCharsets.US_ASCII));
    }
}
