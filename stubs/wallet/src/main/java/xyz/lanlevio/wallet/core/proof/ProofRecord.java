// Stand-in for the wallet library (xyz.lanlevio.wallet.core.proof): see the README's stubs section.
package xyz.lanlevio.wallet.core.proof;

/**
 * A proof as the wallet holds it (id 0 for one not stored). The secret is the UTF-8 of the
 * Cashu secret string; blinding factor and DLEQ values are hex (NUT-12) and nullable.
 */
public record ProofRecord(long id, String mintUrl, String unit, int amount, String cHex, byte[] secret,
                          String keysetId, String blindingFactor, String dleqE, String dleqS) {

    public ProofRecord(long id, String mintUrl, String unit, int amount, String cHex, byte[] secret,
                       String keysetId) {
        this(id, mintUrl, unit, amount, cHex, secret, keysetId, null, null, null);
    }

    public String secretString() {
        return new String(secret, java.nio.charset.StandardCharsets.UTF_8);
    }
}
