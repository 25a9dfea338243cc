// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm.chunking): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

/** Publishing the chunks of a transfer failed after {@code publishedChunks} were sent. */
public class ChunkedDmSendException extends RuntimeException {

    private final String transferId;
    private final int publishedChunks;

    public ChunkedDmSendException(String transferId, int publishedChunks, String message, Throwable cause) {
        super(message, cause);
        this.transferId = transferId;
        this.publishedChunks = publishedChunks;
    }

    public String getTransferId() {
        return transferId;
    }

    public int getPublishedChunks() {
        return publishedChunks;
    }
}
