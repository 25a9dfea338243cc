// Stand-in for the wallet library (xyz.lanlevio.wallet.storage.nostrdb.chunk): see the README's stubs section.
package xyz.lanlevio.wallet.storage.nostrdb.chunk;

import java.util.List;

import nostr.event.impl.GenericEvent;

import xyz.lanlevio.wallet.core.nostr.ports.ChunkReassemblyService;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventFilter;
import xyz.lanlevio.wallet.core.nostr.ports.NostrEventStore;

/**
 * Store queries with chunk reassembly. The only chunked payloads this code writes are chunked DMs, which
 * travel gift-wrapped and are reassembled by their recipient after decryption; stored events are never
 * chunk events, so the store's own answer is already whole.
 */
public class NostrdbChunkReassemblyService implements ChunkReassemblyService {

    private final NostrEventStore store;

    public NostrdbChunkReassemblyService(NostrEventStore store) {
        this.store = store;
    }

    @Override
    public List<GenericEvent> queryWithReassembly(NostrEventFilter filter, int limit) {
        return store.query(filter, limit);
    }
}
