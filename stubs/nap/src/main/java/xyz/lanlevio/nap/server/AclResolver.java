// Stand-in for the NAP library (xyz.lanlevio.nap.server): see the README's stubs section.
package xyz.lanlevio.nap.server;

import xyz.lanlevio.nap.core.AclDecision;

/** Decides a principal's roles and permissions. */
public interface AclResolver {

    AclDecision resolve(String npub, String pubkey);
}
