package xyz.lanlevio.gateway.customer.adapter;

import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import xyz.lanlevio.gateway.customer.persistence.DmTokenInboxEntity;
import xyz.lanlevio.gateway.customer.persistence.DmTokenInboxRepository;

/**
 * Persistence-side facade for the {@code dm_token_inbox} table.
 *
 * <p>The writer enforces the <em>status state machine</em> by pre-reading
 * the existing row and only allowing transitions that respect the
 * invariants:
 *
 * <ul>
 *   <li>DELIVERED — written through {@code upsertDelivered}; a result of
 *       1 means a new row was inserted.</li>
 *   <li>CLAIMED — terminal. Never overwritten by the other states.</li>
 *   <li>FAILED_PERMANENT — cannot overwrite CLAIMED and is not
 *       downgraded to FAILED_TRANSIENT.</li>
 *   <li>FAILED_TRANSIENT — cannot overwrite CLAIMED or
 *       FAILED_PERMANENT.</li>
 * </ul>
 *
 * <p>All write paths log a structured INFO/WARN line. Persistence
 * failures are logged and swallowed inside each {@code mark*} method so
 * callers are never blocked by them.
 */
@Component
public class DmTokenInboxWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DmTokenInboxWriter.class);

    private final DmTokenInboxRepository repository;

    public DmTokenInboxWriter(DmTokenInboxRepository repository) {
        this.repository = repository;
    }

    /**
     * Records a TOKEN DM delivery. Idempotent — a row for the same
     * (dm_event_id, recipient_pubkey) leaves the existing state
     * intact. Returns {@code true} when this call inserted a row,
     * {@code false} otherwise (already-exists, missing keys or
     * persistence failure).
     */
    @Transactional
    public boolean markDelivered(String dmEventId,
                                 String recipientPubkey,
                                 String senderPubkey,
                                 Long faceValue,
                                 String faceUnit) {
        // Blank keys are rejected only here. The mark* methods below reject only null, so a blank
        // key reaches the lookup and ends as a no_row warning.
        if (dmEventId == null || dmEventId.isBlank()
                || recipientPubkey == null || recipientPubkey.isBlank()) {
            LOGGER.warn("dm_token_inbox mark_delivered_skipped reason=missing_keys dm_event_id={} recipient={}",
                    dmEventId, truncate(recipientPubkey));
            return false;
        }
        try {
            // A return of 1 is the only signal that a row was created. Any other count, including
            // 0 for an existing row, is reported as idempotent.
            int inserted = repository.upsertDelivered(
                    dmEventId,
                    recipientPubkey,
                    Instant.now(),
                    senderPubkey,
                    faceValue,
                    faceUnit);
            if (inserted == 1) {
                LOGGER.info("dm_token_inbox mark_delivered_success dm_event_id={} recipient={}",
                        dmEventId, truncate(recipientPubkey));
                return true;
            }
            LOGGER.debug("dm_token_inbox mark_delivered_idempotent dm_event_id={} recipient={}",
                    dmEventId, truncate(recipientPubkey));
            return false;
        } catch (Exception e) {
            LOGGER.warn("dm_token_inbox mark_delivered_failed dm_event_id={} recipient={} error={}",
                    dmEventId, truncate(recipientPubkey), e.getMessage());
            return false;
        }
    }

    /**
     * Promotes a row to CLAIMED.
     *
     * <p>The pre-read enforces the sticky-CLAIMED invariant: a row
     * already at CLAIMED is left untouched (idempotent re-call). When no
     * row exists yet, nothing is written and a warning is logged.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void markClaimed(String dmEventId,
                            String recipientPubkey,
                            String claimPath) {
        // A claim that arrives before any DELIVERED row is not turned into an insert. It is only
        // logged.
        if (dmEventId == null || recipientPubkey == null) return;
        Optional<DmTokenInboxEntity> existing =
                repository.findByDmEventIdAndRecipientPubkey(dmEventId, recipientPubkey);
        if (existing.isEmpty()) {
            LOGGER.warn("dm_token_inbox mark_claimed_no_row dm_event_id={} recipient={} claim_path={}",
                    dmEventId, truncate(recipientPubkey), claimPath);
            return;
        }
        DmTokenInboxEntity row = existing.get();
        // A repeated claim returns before the attempt count is touched, so re-calls do not inflate
        // it.
        if ("CLAIMED".equals(row.getStatus())) {
            LOGGER.debug("dm_token_inbox mark_claimed_already_terminal dm_event_id={} recipient={}",
                    dmEventId, truncate(recipientPubkey));
            return;
        }
        Instant now = Instant.now();
        row.setStatus("CLAIMED");
        row.setClaimedAt(now);
        row.setLastAttemptAt(now);
        // Each accepted transition counts as one attempt. A DELIVERED row claimed at once ends
        // with the stored count plus 1.
        row.setAttemptCount(row.getAttemptCount() + 1);
        // The first non-null claim path sticks. Later transitions never replace it.
        if (row.getClaimPath() == null && claimPath != null) {
            row.setClaimPath(claimPath);
        }
        // Wipe error columns — once a row has won a claim, prior
        // failure detail is irrelevant.
        row.setErrorCode(null);
        row.setErrorMessage(null);
        // Only the save is guarded. A failure in the lookup or the setters above propagates to the
        // caller.
        try {
            repository.save(row);
            LOGGER.info("dm_token_inbox mark_claimed_success dm_event_id={} recipient={} claim_path={}",
                    dmEventId, truncate(recipientPubkey), claimPath);
        } catch (Exception e) {
            // Never block the caller (the claim path) on persistence
            // failure.
            LOGGER.warn("dm_token_inbox mark_claimed_failed dm_event_id={} recipient={} error={}",
                    dmEventId, truncate(recipientPubkey), e.getMessage());
        }
    }

    /**
     * Sets a row to FAILED_PERMANENT (the token itself is bad and
     * retrying cannot help). Does not overwrite a CLAIMED row.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void markFailedPermanent(String dmEventId,
                                    String recipientPubkey,
                                    String claimPath,
                                    String errorCode,
                                    String errorMessage) {
        if (dmEventId == null || recipientPubkey == null) return;
        Optional<DmTokenInboxEntity> existing =
                repository.findByDmEventIdAndRecipientPubkey(dmEventId, recipientPubkey);
        if (existing.isEmpty()) {
            LOGGER.warn("dm_token_inbox mark_failed_permanent_no_row dm_event_id={} recipient={}",
                    dmEventId, truncate(recipientPubkey));
            return;
        }
        DmTokenInboxEntity row = existing.get();
        // Only CLAIMED blocks this. A row already at FAILED_PERMANENT is marked again, which bumps
        // the attempt count and replaces the error code and message.
        if ("CLAIMED".equals(row.getStatus())) {
            // A winning claim already happened; leave the row alone.
            LOGGER.warn("dm_token_inbox mark_failed_permanent_blocked_by_claimed dm_event_id={} recipient={}",
                    dmEventId, truncate(recipientPubkey));
            return;
        }
        // Unlike the transient path, this sets failedAt, so failedAt is written only by permanent
        // failures.
        Instant now = Instant.now();
        row.setStatus("FAILED_PERMANENT");
        row.setFailedAt(now);
        row.setLastAttemptAt(now);
        row.setAttemptCount(row.getAttemptCount() + 1);
        if (row.getClaimPath() == null && claimPath != null) {
            row.setClaimPath(claimPath);
        }
        row.setErrorCode(errorCode);
        row.setErrorMessage(errorMessage);
        try {
            repository.save(row);
            LOGGER.info("dm_token_inbox mark_failed_permanent_success dm_event_id={} recipient={} error_code={}",
                    dmEventId, truncate(recipientPubkey), errorCode);
        } catch (Exception e) {
            LOGGER.warn("dm_token_inbox mark_failed_permanent_failed dm_event_id={} recipient={} error={}",
                    dmEventId, truncate(recipientPubkey), e.getMessage());
        }
    }

    /**
     * Sets a row to FAILED_TRANSIENT (retryable failure class).
     * Cannot overwrite CLAIMED or FAILED_PERMANENT — re-runs cannot
     * downgrade a terminal state.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void markFailedTransient(String dmEventId,
                                    String recipientPubkey,
                                    String claimPath,
                                    String errorCode,
                                    String errorMessage) {
        if (dmEventId == null || recipientPubkey == null) return;
        Optional<DmTokenInboxEntity> existing =
                repository.findByDmEventIdAndRecipientPubkey(dmEventId, recipientPubkey);
        if (existing.isEmpty()) {
            LOGGER.warn("dm_token_inbox mark_failed_transient_no_row dm_event_id={} recipient={}",
                    dmEventId, truncate(recipientPubkey));
            return;
        }
        DmTokenInboxEntity row = existing.get();
        // DELIVERED and FAILED_TRANSIENT rows both accept this. Repeated transient failures keep
        // incrementing attemptCount.
        if ("CLAIMED".equals(row.getStatus())
                || "FAILED_PERMANENT".equals(row.getStatus())) {
            LOGGER.debug("dm_token_inbox mark_failed_transient_no_downgrade dm_event_id={} recipient={} current={}",
                    dmEventId, truncate(recipientPubkey), row.getStatus());
            return;
        }
        Instant now = Instant.now();
        // failedAt and claimedAt stay as they were. Only lastAttemptAt records this attempt.
        row.setStatus("FAILED_TRANSIENT");
        row.setLastAttemptAt(now);
        row.setAttemptCount(row.getAttemptCount() + 1);
        if (row.getClaimPath() == null && claimPath != null) {
            row.setClaimPath(claimPath);
        }
        row.setErrorCode(errorCode);
        row.setErrorMessage(errorMessage);
        try {
            repository.save(row);
            // The logged attempt_count is the value after the increment.
            LOGGER.info("dm_token_inbox mark_failed_transient_success dm_event_id={} recipient={} attempt_count={} error_code={}",
                    dmEventId, truncate(recipientPubkey), row.getAttemptCount(), errorCode);
        } catch (Exception e) {
            LOGGER.warn("dm_token_inbox mark_failed_transient_failed dm_event_id={} recipient={} error={}",
                    dmEventId, truncate(recipientPubkey), e.getMessage());
        }
    }

    /**
     * Truncate pubkeys for log lines.
     */
    private static String truncate(String pubkey) {
        // Keys shorter than 12 chars are logged whole. Longer ones keep 8 chars plus "...", so
        // "abcdef0123456789" logs as "abcdef01...".
        if (pubkey == null || pubkey.length() < 12) return pubkey;
        return pubkey.substring(0, 8) + "...";
    }
}
