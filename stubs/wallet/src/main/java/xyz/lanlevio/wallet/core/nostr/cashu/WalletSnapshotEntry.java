// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.cashu): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.cashu;

/** The balance of one unit in a {@link WalletSnapshot}. */
public record WalletSnapshotEntry(String unit, long amount) {
}
