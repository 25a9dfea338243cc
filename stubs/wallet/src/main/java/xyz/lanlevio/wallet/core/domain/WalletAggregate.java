// Stand-in for the wallet library (xyz.lanlevio.wallet.core.domain): see the README's stubs section.
package xyz.lanlevio.wallet.core.domain;

import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.core.util.SecretLogRef;

/** Rules over the wallet's proofs. */
public final class WalletAggregate {

    private WalletAggregate() {
    }

    /** True when the proof's secret is a voucher secret (NUT-10 {@code VOUCHER} or {@code P2PK_VOUCHER}). */
    public static boolean isVoucherProof(ProofRecord proof) {
        String kind = SecretLogRef.nut10Kind(proof.secret());
        return "VOUCHER".equals(kind) || "P2PK_VOUCHER".equals(kind);
    }
}
