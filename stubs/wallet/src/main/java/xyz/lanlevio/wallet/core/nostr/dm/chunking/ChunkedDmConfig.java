// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm.chunking): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import java.time.Duration;
import java.util.Set;

/**
 * Limits of chunked direct messages. A payload over {@code directSendLimitBytes} is sent as chunks of
 * {@code chunkPayloadChars} characters each, when chunking is allowed for the recipient.
 */
public record ChunkedDmConfig(boolean enabled,
                              boolean requireCompatibleRecipient,
                              Set<String> compatibleRecipientPubkeys,
                              int directSendLimitBytes,
                              int chunkPayloadChars,
                              int maxChunks,
                              int maxReassembledBytes,
                              Duration assemblyTtl,
                              Duration completedTransferTtl,
                              int catchupLimit,
                              Compression compression) {

    /** How a chunked payload is encoded before it is split. */
    public enum Compression { NONE, GZIP }

    /**
     * A gift-wrapped DM nests the payload in two NIP-44 layers (65535 bytes of plaintext at most, base64
     * adds a third), so a direct payload stays at 32 KiB.
     */
    public static ChunkedDmConfig defaults() {
        return new ChunkedDmConfig(true, false, Set.of(), 32 * 1024, 16 * 1024, 64, 1024 * 1024,
                Duration.ofMinutes(10), Duration.ofHours(1), 200, Compression.GZIP);
    }

    public static ChunkedDmConfig disabled() {
        ChunkedDmConfig d = defaults();
        return new ChunkedDmConfig(false, false, Set.of(), d.directSendLimitBytes(), d.chunkPayloadChars(),
                d.maxChunks(), d.maxReassembledBytes(), d.assemblyTtl(), d.completedTransferTtl(), d.catchupLimit(),
                d.compression());
    }

    public boolean isChunkingAllowedFor(String recipientHex) {
        return enabled && (!requireCompatibleRecipient
                || compatibleRecipientPubkeys != null && compatibleRecipientPubkeys.contains(recipientHex));
    }
}
