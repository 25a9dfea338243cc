// Stand-in for the wallet library (xyz.lanlevio.wallet.core.token): see the README's stubs section.
package xyz.lanlevio.wallet.core.token;

import java.util.List;

/** A Cashu token: one mint, one unit, its proofs. */
public record TokenEnvelope(String mintUrl, String unit, List<TokenProof> proofs) {

    /** One proof; the secret is the UTF-8 of the Cashu secret string. */
    public record TokenProof(int amount, String cHex, byte[] secret, String keysetId, DLEQData dleq) {

        public TokenProof(int amount, String cHex, byte[] secret, String keysetId) {
            this(amount, cHex, secret, keysetId, null);
        }

        public boolean hasDLEQ() {
            return dleq != null && dleq.e() != null && dleq.s() != null;
        }
    }

    /** NUT-12 DLEQ proof, hex: e, s and the blinding factor r (nullable). */
    public record DLEQData(String e, String s, String r) {

        public boolean hasBlindingFactor() {
            return r != null && !r.isEmpty();
        }
    }
}
