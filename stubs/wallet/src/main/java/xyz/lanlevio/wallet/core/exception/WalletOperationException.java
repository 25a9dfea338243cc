// Stand-in for the wallet library (xyz.lanlevio.wallet.core.exception): see the README's stubs section.
package xyz.lanlevio.wallet.core.exception;

/** A wallet operation that failed (checked). */
public class WalletOperationException extends Exception {

    public WalletOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
