/*
 * Defines how recovery challenges are stored and audited: implementations save and update
 * challenges, look one up by its string challengeId, count recent attempts for a nip05 since a
 * given instant, and append audit entries.
 */
package xyz.lanlevio.gateway.core.persistence;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

/**
 * Repository for recovery challenges.
 */
public interface RecoveryChallengeRepository {

    RecoveryChallenge save(RecoveryChallenge challenge);

    /**
     * Looks up by the string challengeId, not by the UUID id.
     */
    Optional<RecoveryChallenge> findByChallengeId(String challengeId);

    void update(RecoveryChallenge challenge);

    long countRecentAttempts(String nip05, Instant since);

    /**
     * The entry's challengeId is a UUID, the same type as RecoveryChallenge.id, not the string
     * challengeId.
     */
    void recordAuditLog(RecoveryAuditEntry entry);

    /**
     * Audit log entry.
     */
    record RecoveryAuditEntry(
            UUID challengeId,
            String nip05,
            String eventType,
            String ipAddress,
            String userAgent,
            String details
    ) {
        /**
         * Leaves userAgent null; use the canonical constructor when a user agent is known.
         */
        public static RecoveryAuditEntry of(UUID challengeId, String nip05, String eventType, String ipAddress, String details) {
            return new RecoveryAuditEntry(challengeId, nip05, eventType, ipAddress, null, details);
        }
    }
}
