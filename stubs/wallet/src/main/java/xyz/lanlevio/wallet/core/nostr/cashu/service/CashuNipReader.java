// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.cashu.service): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.cashu.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshot;
import xyz.lanlevio.wallet.core.nostr.cashu.WalletSnapshotEntry;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;

/** Reads the snapshots written by {@link CashuNipPublisher} through a relay subscription. */
public class CashuNipReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CashuNipReader.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final NostrGatewayService gateway;

    public CashuNipReader(NostrGatewayService gateway) {
        this.gateway = gateway;
    }

    public AutoCloseable openSnapshotSubscription(String subId, String authorHex, String identifier,
                                                  Consumer<WalletSnapshot> consumer) {
        return openSnapshotSubscription(null, subId, authorHex, identifier, consumer);
    }

    /** Subscribes to the author's snapshots (of one identifier when it is not null) until closed. */
    public AutoCloseable openSnapshotSubscription(List<String> relays, String subId, String authorHex,
                                                  String identifier, Consumer<WalletSnapshot> consumer) {
        NostrFilterBuilder filter = NostrFilterBuilder.newBuilder()
                .kinds(CashuNipPublisher.KIND_WALLET_SNAPSHOT)
                .authors(authorHex);
        if (identifier != null) {
            filter.tag("#d", identifier);
        }
        return gateway.subscribe(subId, relays, filter.build(), event -> {
            try {
                consumer.accept(toSnapshot(event));
            } catch (RuntimeException e) {
                LOGGER.debug("wallet_snapshot_unreadable event_id={} error={}", event.id(), e.getMessage());
            }
        });
    }

    static WalletSnapshot toSnapshot(NostrEvent event) {
        JsonNode content;
        try {
            content = MAPPER.readTree(event.content());
        } catch (Exception e) {
            throw new IllegalArgumentException("snapshot content is not JSON", e);
        }
        List<WalletSnapshotEntry> balances = new ArrayList<>();
        for (JsonNode balance : content.path("balances")) {
            balances.add(new WalletSnapshotEntry(balance.path("unit").asText(), balance.path("amount").asLong()));
        }
        return new WalletSnapshot(event.pubkey(), event.firstTagValue("d"), content.path("version").asText(null),
                event.createdAt(), balances);
    }
}
