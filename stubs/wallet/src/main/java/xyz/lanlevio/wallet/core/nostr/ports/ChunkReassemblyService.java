// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.ports): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.ports;

import java.util.List;

import nostr.event.impl.GenericEvent;

/** A store query that returns events whose payload was split into chunk events as whole events. */
public interface ChunkReassemblyService {

    List<GenericEvent> queryWithReassembly(NostrEventFilter filter, int limit);
}
