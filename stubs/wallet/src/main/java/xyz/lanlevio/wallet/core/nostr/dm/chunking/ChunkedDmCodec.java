// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm.chunking): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Splits an oversized token-transfer payload into {@link ChunkedDmMessage}s. */
public class ChunkedDmCodec {

    private final ChunkedDmConfig config;
    private final ChunkedDmCompressor compressor;

    public ChunkedDmCodec(ChunkedDmConfig config) {
        this.config = config;
        this.compressor = new ChunkedDmCompressor(config.compression());
    }

    /** @throws OversizeDirectMessageException when the payload needs more than the allowed size or chunks */
    public EncodedChunks encodeTokenTransfer(String transferId, byte[] payload) {
        if (payload.length > config.maxReassembledBytes()) {
            throw new OversizeDirectMessageException(null, payload.length, "payload_too_large",
                    "Payload of " + payload.length + " bytes exceeds " + config.maxReassembledBytes() + " bytes");
        }
        String encoded = Base64.getEncoder().encodeToString(compressor.compress(payload));
        int size = config.chunkPayloadChars();
        int total = (encoded.length() + size - 1) / size;
        if (total > config.maxChunks()) {
            throw new OversizeDirectMessageException(null, payload.length, "too_many_chunks",
                    "Payload needs " + total + " chunks, more than " + config.maxChunks());
        }
        String digest = compressor.sha256Hex(payload);
        List<ChunkedDmMessage> chunks = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            chunks.add(new ChunkedDmMessage(transferId, i, total, compressor.contentEncoding(), payload.length, digest,
                    encoded.substring(i * size, Math.min(encoded.length(), (i + 1) * size))));
        }
        return new EncodedChunks(List.copyOf(chunks), compressor.contentEncoding(), payload.length);
    }

    public record EncodedChunks(List<ChunkedDmMessage> chunks, String contentEncoding, int contentLength) {
    }
}
