// Stand-in for the Cashu library (xyz.lanlevio.cashu.common.nut11): see the README's stubs section.
package xyz.lanlevio.cashu.common.nut11;

import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;

/** A NUT-11 secret locking a proof to one public key, with a fresh nonce. */
public class P2PKSecret extends WellKnownSecret {

    public P2PKSecret(byte[] pubkey) {
        super(Kind.P2PK, pubkey);
    }
}
