// Stand-in for the wallet library (xyz.lanlevio.wallet.core.exception): see the README's stubs section.
package xyz.lanlevio.wallet.core.exception;

import java.util.List;

import xyz.lanlevio.wallet.core.proof.NewProof;

/** Some of the incoming proofs were claimed, the rest were not. */
public class PartialReceiptException extends ProofImportException {

    private final long receivedAmount;
    private final List<NewProof> retryableProofs;
    private final List<NewProof> unresolvedProofs;

    public PartialReceiptException(String message, long receivedAmount, List<NewProof> retryableProofs,
                                   List<NewProof> unresolvedProofs, Throwable cause) {
        super(message, cause);
        this.receivedAmount = receivedAmount;
        this.retryableProofs = List.copyOf(retryableProofs);
        this.unresolvedProofs = List.copyOf(unresolvedProofs);
    }

    public long receivedAmount() {
        return receivedAmount;
    }

    /** Proofs the mint refused outright; they may be offered again. */
    public List<NewProof> retryableProofs() {
        return retryableProofs;
    }

    /** Proofs whose outcome at the mint is unknown. */
    public List<NewProof> unresolvedProofs() {
        return unresolvedProofs;
    }
}
