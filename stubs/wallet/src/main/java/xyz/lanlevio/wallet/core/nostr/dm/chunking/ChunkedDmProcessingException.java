// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm.chunking): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

/** A received chunk could not be assembled; {@link #getReason()} is a short code. */
public class ChunkedDmProcessingException extends RuntimeException {

    private final String reason;

    public ChunkedDmProcessingException(String reason, String message) {
        super(message);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
