// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm.chunking): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Compresses chunked payloads as configured and digests them. */
public class ChunkedDmCompressor {

    private final ChunkedDmConfig.Compression compression;

    public ChunkedDmCompressor(ChunkedDmConfig.Compression compression) {
        this.compression = compression == null ? ChunkedDmConfig.Compression.NONE : compression;
    }

    public String sha256Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content encoding name written into each chunk: "gzip" or "identity". */
    public String contentEncoding() {
        return compression == ChunkedDmConfig.Compression.GZIP ? "gzip" : "identity";
    }

    public byte[] compress(byte[] data) {
        if (compression != ChunkedDmConfig.Compression.GZIP) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Decodes a payload of the given encoding, reading at most {@code maxBytes + 1} bytes. */
    static byte[] decompress(String contentEncoding, byte[] data, int maxBytes) throws IOException {
        if (!"gzip".equals(contentEncoding)) {
            return data;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readNBytes(maxBytes + 1);
        }
    }
}
