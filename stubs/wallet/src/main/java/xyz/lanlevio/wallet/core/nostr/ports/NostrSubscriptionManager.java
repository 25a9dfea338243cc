// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.ports): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.ports;

import java.util.function.Consumer;

import nostr.event.impl.GenericEvent;

/** Delivers events stored from now on that match a filter. */
public interface NostrSubscriptionManager {

    SubscriptionHandle subscribe(NostrEventFilter filter, Consumer<GenericEvent> callback);

    void unsubscribe(SubscriptionHandle handle);
}
