// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import java.util.Map;

/** Spendable value per unit: the sum of unspent proofs. */
public record Balance(Map<String, Long> totalsByUnit) {
}
