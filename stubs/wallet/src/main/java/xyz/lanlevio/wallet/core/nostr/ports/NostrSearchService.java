// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.ports): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.ports;

import java.util.List;

import nostr.event.impl.GenericEvent;

/** Full-text search over the stored events, newest first. */
public interface NostrSearchService {

    List<GenericEvent> searchContent(String query, int limit);

    List<GenericEvent> searchContent(String query, int kind, int limit);

    /** Kind-0 profiles whose metadata contains the query. */
    List<GenericEvent> searchProfiles(String query, int limit);
}
