// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr;

import java.util.List;

/** The relays a {@link NostrGatewayService} talks to by default, in order. */
public record NostrGatewayConfig(List<NostrRelayOption> relays) {

    public List<String> relayUrls() {
        return relays == null ? List.of() : relays.stream().map(NostrRelayOption::url).toList();
    }
}
