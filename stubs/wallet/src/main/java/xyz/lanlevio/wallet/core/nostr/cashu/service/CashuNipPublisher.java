// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.cashu.service): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.cashu.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshot;

/**
 * Publishes wallet-balance snapshots as addressable events (kind {@value #KIND_WALLET_SNAPSHOT},
 * {@code d} = identifier) with JSON content {@code {"version":..,"balances":[{"unit":..,"amount":..}]}},
 * signed by the gateway identity.
 */
public class CashuNipPublisher {

    public static final int KIND_WALLET_SNAPSHOT = 37375;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final NostrGatewayService gateway;

    public CashuNipPublisher(NostrGatewayService gateway) {
        this.gateway = gateway;
    }

    /** Publishes to the gateway's relays; returns the event id. */
    public String publishSnapshot(WalletSnapshot snapshot) {
        return publishSnapshot(snapshot, null);
    }

    /** Publishes to the given relays; returns the event id. Throws when no relay accepts it. */
    public String publishSnapshot(WalletSnapshot snapshot, List<String> relays) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("version", snapshot.version());
        content.put("balances", snapshot.balances() == null ? List.of() : snapshot.balances().stream()
                .map(b -> Map.of("unit", b.unit(), "amount", b.amount())).toList());
        String json;
        try {
            json = MAPPER.writeValueAsString(content);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
        NostrEvent event = gateway.sign(KIND_WALLET_SNAPSHOT, json,
                List.of(List.of("d", snapshot.identifier() == null ? "" : snapshot.identifier())));
        if (gateway.publish(event, relays).isEmpty()) {
            throw new IllegalStateException("no relay accepted snapshot event " + event.id());
        }
        return event.id();
    }
}
