// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm;

import java.time.Instant;
import java.util.List;

/** A received, decrypted direct message; {@code eventId} is the id of the event that carried it. */
public record DmMessage(String eventId, String senderPubkeyHex, String recipientPubkeyHex, String content,
                        Instant createdAt, List<List<String>> tags) {
}
