// Stand-in for the NAP library (xyz.lanlevio.nap.core): see the README's stubs section.
package xyz.lanlevio.nap.core;

import java.util.List;
import java.util.Optional;

/** Sessions, found by the access token their cookie carries. */
public interface SessionStore {

    void create(SessionRecord record, String accessToken);

    Optional<SessionRecord> getByAccessToken(String accessToken);

    /** Records activity and slides the idle expiry. */
    void touch(String sessionId, long nowEpochSec, long newExpiresAt);

    void updateAcl(String sessionId, List<String> roles, List<String> permissions, long nowEpochSec);

    void revoke(String sessionId, long nowEpochSec);
}
