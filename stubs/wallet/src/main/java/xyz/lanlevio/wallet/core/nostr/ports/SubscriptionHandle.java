// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.ports): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.ports;

/** A subscription opened on a {@link NostrSubscriptionManager}. */
public interface SubscriptionHandle {

    String id();
}
