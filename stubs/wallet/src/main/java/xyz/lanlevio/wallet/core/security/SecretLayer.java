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
}
