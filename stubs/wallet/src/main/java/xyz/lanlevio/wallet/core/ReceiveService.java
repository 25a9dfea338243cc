// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import java.util.List;

import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;

/** Receiving proofs into the wallet. */
public interface ReceiveService {

    /**
     * Claims the proofs at the mint and stores the fresh ones; proofs already held count as duplicates.
     *
     * @throws xyz.lanlevio.wallet.core.exception.ProofImportException when the mint refuses them
     */
    ImportResult importProofs(ImportRequest request);

    record ImportRequest(String mintUrl, String unit, List<NewProof> proofs) {
    }

    record ImportResult(int importedCount, long importedAmount, int duplicateCount, List<ProofRecord> freshProofs) {
    }
}
