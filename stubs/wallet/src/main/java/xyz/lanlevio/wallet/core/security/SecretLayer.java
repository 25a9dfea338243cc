// Stand-in for the wallet library (xyz.lanlevio.wallet.core.security): see the README's stubs section.
package xyz.lanlevio.wallet.core.security;

/** How a stored proof secret is kept: as plain bytes or sealed by {@link EncryptionService}. */
public enum SecretLayer {
    PLAINTEXT("plaintext"),
    ENCRYPTED("encrypted");

    private final String label;

    SecretLayer(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /** The layer of a stored secret. */
    public static SecretLayer of(byte[] storedSecret) {
        return storedSecret != null && EncryptionService.isEncrypted(
                new String(storedSecret, 0, Math.min(storedSecret.length, EncryptionService.PREFIX.length()),
                        java.nio.charset.StandardCharsets.UTF_8)) ? ENCRYPTED : PLAINTEXT;
    }
}
