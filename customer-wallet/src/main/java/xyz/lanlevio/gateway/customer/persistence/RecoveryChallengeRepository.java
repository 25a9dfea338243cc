package xyz.lanlevio.gateway.customer.persistence;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

/**
 * Repository interface for recovery challenge persistence.
 */
public interface RecoveryChallengeRepository {

    /**
     * Save a new recovery challenge.
     *
     * @param challenge Challenge to save
     * @return Saved challenge with generated ID
     */
    RecoveryChallenge save(RecoveryChallenge challenge);

    /**
     * Find a challenge by its challenge_id.
     *
     * @param challengeId identifier of the challenge
     * @return Optional containing challenge if found
     */
    Optional<RecoveryChallenge> findByChallengeId(String challengeId);

    /**
     * Update a challenge (status, verified_at, attempt_count, last_attempt_at).
     *
     * @param challenge Challenge to update
     */
    void update(RecoveryChallenge challenge);

    /**
     * Count recent recovery attempts for an identity.
     *
     * @param nip05 NIP-05 identifier
     * @param since Count attempts after this timestamp
     * @return Number of recent attempts
     */
    long countRecentAttempts(String nip05, Instant since);

    /**
     * Record an audit event for the recovery system.
     *
     * @param entry Audit entry to record
     */
    void recordAuditLog(RecoveryAuditEntry entry);

    /**
     * Simple record for audit entries.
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
         * Convenience form without a user agent. userAgent is null and is stored as SQL NULL.
         * challengeId and details may also be null, and details must be JSON text because it is
         * cast to jsonb on insert.
         */
        public static RecoveryAuditEntry of(UUID challengeId, String nip05, String eventType,
                                             String ipAddress, String details) {
            return new RecoveryAuditEntry(challengeId, nip05, eventType, ipAddress, null, details);
        }
    }
}
