// Stand-in for the NAP library (xyz.lanlevio.nap.core): see the README's stubs section.
package xyz.lanlevio.nap.core;

import java.util.Optional;

/** Stored access entries, one per (app, pubkey). */
public interface AclStore {

    Optional<AclRecord> findByPubkey(String appId, String pubkey);

    /** Stores the entry, replacing any earlier one for the same app and pubkey. */
    void create(AclRecord record);
}
