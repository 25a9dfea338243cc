// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm;

import java.time.Instant;
import java.util.List;

/** A direct message to send; empty {@code relayUrls} means the gateway's relays. */
public record DmSendRequest(String recipientPubkeyHex, String content, Instant createdAt, List<List<String>> tags,
                            List<String> relayUrls) {
}
