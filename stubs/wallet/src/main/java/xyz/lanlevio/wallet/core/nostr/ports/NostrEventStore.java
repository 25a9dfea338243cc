// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.ports): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.ports;

import java.util.List;
import java.util.Optional;

import nostr.event.impl.GenericEvent;

/** The local event store. */
public interface NostrEventStore {

    /** Matching events, newest first, at most {@code limit}. */
    List<GenericEvent> query(NostrEventFilter filter, int limit);

    Optional<GenericEvent> findById(String id);

    long countByKind(int kind);

    /** Stores an event; returns false when an event with its id is already stored. */
    boolean save(GenericEvent event);
}
