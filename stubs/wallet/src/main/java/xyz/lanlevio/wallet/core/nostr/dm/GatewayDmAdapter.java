// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm;

import java.time.Duration;
import java.util.List;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;

/** Lets the DM services publish and query through the gateway's relay pool. */
public class GatewayDmAdapter {

    private final NostrGatewayService gateway;

    public GatewayDmAdapter(NostrGatewayService gateway) {
        this.gateway = gateway;
    }

    /** Returns the relays that accepted the event. */
    public List<String> publish(NostrEvent event, List<String> relays) {
        return gateway.publish(event, relays);
    }

    public List<NostrEvent> query(NostrServerSideFilter filter, Duration timeout) {
        return gateway.queryEvents(filter, timeout);
    }
}
