// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm.chunking): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm.chunking;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Derives a chunked transfer's id from what identifies it, so a retry of the same transfer gets the same id. */
public class TransferIdGenerator {

    public String generate(String requestId, String voucherId, String recipientHex, String contentSha256Hex) {
        String material = String.join("|", String.valueOf(requestId), String.valueOf(voucherId),
                String.valueOf(recipientHex), String.valueOf(contentSha256Hex));
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
