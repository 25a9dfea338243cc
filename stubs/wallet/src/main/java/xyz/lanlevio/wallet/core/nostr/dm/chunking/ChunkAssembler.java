// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm.chunking): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import xyz.lanlevio.wallet.core.nostr.dm.DmMessage;
import xyz.lanlevio.wallet.core.nostr.dm.TokenTransferMessage;

/**
 * Collects the chunks of transfers per (sender, recipient, transfer id) and returns the token-transfer
 * message once all chunks are in. Chunks of a transfer completed within {@code completedTransferTtl} are
 * ignored; assemblies older than {@code assemblyTtl} are dropped by {@link #expireStaleAssemblies()}.
 */
public class ChunkAssembler {

    private final ChunkedDmConfig config;
    private final Consumer<ExpiredAssembly> onExpired;
    private final ChunkedDmCompressor digester = new ChunkedDmCompressor(ChunkedDmConfig.Compression.NONE);
    private final Map<AssemblyKey, Assembly> assemblies = new ConcurrentHashMap<>();
    private final Map<AssemblyKey, Instant> completed = new ConcurrentHashMap<>();

    public ChunkAssembler(ChunkedDmConfig config, Consumer<ExpiredAssembly> onExpired) {
        this.config = config;
        this.onExpired = onExpired;
    }

    public Optional<CompletedChunkedDm> process(DmMessage dm, ChunkedDmMessage chunk) {
        AssemblyKey key = new AssemblyKey(dm.senderPubkeyHex(), recipientOf(dm), chunk.transferId());
        if (completed.containsKey(key)) {
            return Optional.empty();
        }
        if (chunk.chunkTotal() < 1 || chunk.chunkTotal() > config.maxChunks()) {
            throw new ChunkedDmProcessingException("chunk_total_invalid",
                    "chunk total " + chunk.chunkTotal() + " outside 1.." + config.maxChunks());
        }
        if (chunk.chunkIndex() < 0 || chunk.chunkIndex() >= chunk.chunkTotal()) {
            throw new ChunkedDmProcessingException("chunk_index_invalid",
                    "chunk index " + chunk.chunkIndex() + " outside 0.." + (chunk.chunkTotal() - 1));
        }
        Assembly assembly = assemblies.computeIfAbsent(key, k -> new Assembly(chunk, Instant.now()));
        synchronized (assembly) {
            if (assembly.total != chunk.chunkTotal() || !assembly.encoding.equals(chunk.contentEncoding())) {
                assemblies.remove(key);
                throw new ChunkedDmProcessingException("chunk_header_mismatch",
                        "chunk " + chunk.chunkIndex() + " disagrees with the transfer's first chunk");
            }
            assembly.parts.putIfAbsent(chunk.chunkIndex(), new Part(dm.eventId(), chunk.data()));
            if (assembly.parts.size() < assembly.total || assemblies.remove(key) == null) {
                return Optional.empty();
            }
        }
        TokenTransferMessage message = decode(assembly);
        Instant now = Instant.now();
        completed.put(key, now);
        return Optional.of(new CompletedChunkedDm(key, assembly.parts.get(0).eventId(), message, assembly.total,
                assembly.firstSeenAt, now));
    }

    public void expireStaleAssemblies() {
        Instant now = Instant.now();
        completed.values().removeIf(at -> at.plus(config.completedTransferTtl()).isBefore(now));
        for (Iterator<Map.Entry<AssemblyKey, Assembly>> it = assemblies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<AssemblyKey, Assembly> entry = it.next();
            if (entry.getValue().firstSeenAt.plus(config.assemblyTtl()).isBefore(now)) {
                it.remove();
                onExpired.accept(new ExpiredAssembly(entry.getKey()));
            }
        }
    }

    public int pendingAssemblyCount() {
        return assemblies.size();
    }

    private TokenTransferMessage decode(Assembly assembly) {
        StringBuilder encoded = new StringBuilder();
        assembly.parts.values().forEach(part -> encoded.append(part.data()));
        byte[] payload;
        try {
            payload = ChunkedDmCompressor.decompress(assembly.encoding,
                    Base64.getDecoder().decode(encoded.toString()), config.maxReassembledBytes());
        } catch (Exception e) {
            throw new ChunkedDmProcessingException("payload_undecodable", "cannot decode payload: " + e.getMessage());
        }
        if (payload.length > config.maxReassembledBytes()) {
            throw new ChunkedDmProcessingException("payload_too_large", "reassembled payload exceeds the limit");
        }
        if (payload.length != assembly.contentLength
                || assembly.sha256 != null && !assembly.sha256.equals(digester.sha256Hex(payload))) {
            throw new ChunkedDmProcessingException("payload_digest_mismatch",
                    "reassembled payload does not match its length or digest");
        }
        try {
            return TokenTransferMessage.fromJson(new String(payload, StandardCharsets.UTF_8));
        } catch (TokenTransferMessage.TokenTransferSerializationException e) {
            throw new ChunkedDmProcessingException("payload_not_token_transfer", e.getMessage());
        }
    }

    private static String recipientOf(DmMessage dm) {
        if (dm.tags() != null) {
            for (List<String> tag : dm.tags()) {
                if (tag != null && tag.size() >= 2 && "p".equals(tag.get(0))) {
                    return tag.get(1);
                }
            }
        }
        return dm.recipientPubkeyHex();
    }

    public record AssemblyKey(String senderPubkey, String recipientPubkey, String transferId) {
    }

    public record ExpiredAssembly(AssemblyKey key) {
    }

    public record CompletedChunkedDm(AssemblyKey key, String eventId, TokenTransferMessage message, int chunkCount,
                                     Instant firstSeenAt, Instant receivedAt) {
    }

    private record Part(String eventId, String data) {
    }

    private static final class Assembly {
        final int total;
        final String encoding;
        final int contentLength;
        final String sha256;
        final Instant firstSeenAt;
        final Map<Integer, Part> parts = new TreeMap<>();

        Assembly(ChunkedDmMessage first, Instant firstSeenAt) {
            this.total = first.chunkTotal();
            this.encoding = first.contentEncoding();
            this.contentLength = first.contentLength();
            this.sha256 = first.contentSha256();
            this.firstSeenAt = firstSeenAt;
        }
    }
}
