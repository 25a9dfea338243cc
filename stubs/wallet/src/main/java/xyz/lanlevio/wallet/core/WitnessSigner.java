// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import xyz.lanlevio.cashu.common.Witness;

/** Supplies the witness for a NUT-10 input secret, or null when it has none. */
@FunctionalInterface
public interface WitnessSigner {

    Witness signFor(String nut10Secret);
}
