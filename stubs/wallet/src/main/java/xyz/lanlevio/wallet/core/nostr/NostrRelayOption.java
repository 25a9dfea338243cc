// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr;

/** One relay of the pool; {@code operatorRelay} marks the operator's own relay. */
public record NostrRelayOption(String url, boolean operatorRelay) {
}
