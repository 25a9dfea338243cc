// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm;

import java.util.List;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;

/** The outcome of a send: the published (outer) event and the relays that accepted it. */
public record DmSendResult(String eventId, List<String> relaysAcked, NostrEvent publishedEvent) {
}
