// Stand-in for the wallet library (xyz.lanlevio.wallet.core.proof): see the README's stubs section.
package xyz.lanlevio.wallet.core.proof;

/**
 * An incoming proof, not yet in the wallet. The secret is the UTF-8 of the Cashu secret string;
 * blinding factor and DLEQ values are hex (NUT-12) and nullable.
 */
public record NewProof(int amount, String cHex, byte[] secret, String keysetId,
                       String blindingFactor, String dleqE, String dleqS) {

    public NewProof(int amount, String cHex, byte[] secret, String keysetId) {
        this(amount, cHex, secret, keysetId, null, null, null);
    }
}
