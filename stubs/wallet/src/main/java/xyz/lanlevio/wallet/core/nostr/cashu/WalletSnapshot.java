// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.cashu): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.cashu;

import java.time.Instant;
import java.util.List;

/** A signed wallet-balance snapshot, addressable by its author and identifier. */
public record WalletSnapshot(String authorPubkeyHex, String identifier, String version, Instant createdAt,
                             List<WalletSnapshotEntry> balances) {
}
