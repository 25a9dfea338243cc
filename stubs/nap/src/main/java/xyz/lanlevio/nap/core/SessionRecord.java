// Stand-in for the NAP library (xyz.lanlevio.nap.core): see the README's stubs section.
package xyz.lanlevio.nap.core;

import java.util.List;

/** A signed-in session; all times are epoch seconds, revokedAt and stepUpExpiresAt null when unset. */
public record SessionRecord(String sessionId, String principalPubkey, String principalNpub, List<String> roles,
                            List<String> permissions, long createdAt, long lastSeenAt, long expiresAt,
                            long absoluteExpiryAt, long aclRefreshedAt, Long revokedAt, Long stepUpExpiresAt) {
}
