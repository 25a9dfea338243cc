// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm.chunking): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

/** A direct message is too large to send (directly or chunked); {@link #getReason()} is a short code. */
public class OversizeDirectMessageException extends RuntimeException {

    private final String reason;

    public OversizeDirectMessageException(String recipientHex, int payloadBytes, String reason, String message) {
        super(message);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
