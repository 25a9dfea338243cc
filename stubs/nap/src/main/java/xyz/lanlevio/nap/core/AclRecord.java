// Stand-in for the NAP library (xyz.lanlevio.nap.core): see the README's stubs section.
package xyz.lanlevio.nap.core;

/** A stored access entry for a pubkey in one app. */
public record AclRecord(String appId, String pubkey, String role, boolean suspended) {
}
