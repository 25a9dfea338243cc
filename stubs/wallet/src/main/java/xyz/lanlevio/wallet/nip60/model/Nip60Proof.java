// Stand-in for the wallet library (xyz.lanlevio.wallet.nip60.model): see the README's stubs section.
package xyz.lanlevio.wallet.nip60.model;

import java.util.List;

/** The decrypted proofs of one NIP-60 token event (kind 7375). */
public record Nip60Proof(String eventId, String walletDTag, String mintUrl, List<ProofData> proofs, long createdAt) {

    public static Builder builder() {
        return new Builder();
    }

    /** One Cashu proof: amount, secret, C (hex) and keyset id. */
    public record ProofData(long amount, String secret, String c, String id) {
    }

    public static final class Builder {
        private String eventId;
        private String walletDTag;
        private String mintUrl;
        private List<ProofData> proofs = List.of();
        private long createdAt;

        public Builder eventId(String value) {
            eventId = value;
            return this;
        }

        public Builder walletDTag(String value) {
            walletDTag = value;
            return this;
        }

        public Builder mintUrl(String value) {
            mintUrl = value;
            return this;
        }

        public Builder proofs(List<ProofData> value) {
            proofs = value == null ? List.of() : List.copyOf(value);
            return this;
        }

        public Builder createdAt(long value) {
            createdAt = value;
            return this;
        }

        public Nip60Proof build() {
            return new Nip60Proof(eventId, walletDTag, mintUrl, proofs, createdAt);
        }
    }
}
