// Stand-in for the NAP library (xyz.lanlevio.nap.core): see the README's stubs section.
package xyz.lanlevio.nap.core;

import java.util.Optional;

/** Login challenges, each usable once before it expires. */
public interface ChallengeStore {

    void save(String challengeId, String challenge, long expiresAtEpochSec);

    /** The challenge if it exists, is unexpired and unused; it is used up by this call. */
    Optional<String> consume(String challengeId, long nowEpochSec);
}
