// Stand-in for the wallet library (xyz.lanlevio.wallet.core.api): see the README's stubs section.
package xyz.lanlevio.wallet.core.api;

/**
 * A failed mint call. {@link #isRefusal()} tells a mint's answer (HTTP 4xx, the request was
 * refused) from a transport failure or server error, whose outcome is unknown.
 */
public class MintApiException extends RuntimeException {

    private final boolean refusal;

    public MintApiException(String message, boolean refusal, Throwable cause) {
        super(message, cause);
        this.refusal = refusal;
    }

    public boolean isRefusal() {
        return refusal;
    }
}
