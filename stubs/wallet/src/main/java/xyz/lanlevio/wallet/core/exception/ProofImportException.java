// Stand-in for the wallet library (xyz.lanlevio.wallet.core.exception): see the README's stubs section.
package xyz.lanlevio.wallet.core.exception;

/** Incoming proofs that could not be claimed at the mint. */
public class ProofImportException extends RuntimeException {

    public ProofImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
