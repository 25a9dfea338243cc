// Stand-in for the wallet library (xyz.lanlevio.wallet.core.security): see the README's stubs section.
package xyz.lanlevio.wallet.core.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/** The wallet's home folder and owner-only file writes under it. */
final class WalletHome {

    private WalletHome() {
    }

    /** {@code wallet.home} system property, then {@code WALLET_HOME}, then {@code ~/.wallet}. */
    static Path defaultHome() {
        String home = System.getProperty("wallet.home");
        if (home == null || home.isBlank()) {
            home = System.getenv("WALLET_HOME");
        }
        return home == null || home.isBlank()
                ? Path.of(System.getProperty("user.home"), ".wallet")
                : Path.of(home);
    }

    static void writePrivate(Path file, byte[] content) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, content);
            try {
                Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException notPosix) {
                // the file system has no POSIX permissions
            }
            Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write " + file, e);
        }
    }

    static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file, e);
        }
    }
}
