package xyz.lanlevio.gateway.customer.voucher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;

import xyz.lanlevio.gateway.customer.persistence.VoucherReissueClaimEntity;
import xyz.lanlevio.gateway.customer.persistence.VoucherReissueClaimRepository;

/**
 * Database-backed {@link ReissueClaimLedger}. The predecessor secret is the
 * claim token, so each predecessor can be reissued only once. On replay of the
 * same predecessor and proposal the recorded signed secret is returned, so a
 * request whose response was lost recovers the same voucher. Predecessor and
 * proposed secrets are stored as SHA-256 digests.
 */
public final class DatabaseReissueClaimLedger implements ReissueClaimLedger {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseReissueClaimLedger.class);

    private final VoucherReissueClaimRepository claims;
    private final Clock clock;

    public DatabaseReissueClaimLedger(VoucherReissueClaimRepository claims, Clock clock) {
        this.claims = Objects.requireNonNull(claims, "claims");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    @Override
    public Optional<String> claimOrReplay(ReissueClaim claim) {
        // Only digests are stored and compared; the raw predecessor and proposed secrets never
        // reach the repository. Both must be non-null, or getBytes fails before any insert.
        String predecessorHash = sha256Hex(claim.predecessorSecret());
        String proposedHash = sha256Hex(claim.proposedSecret());
        // Inserting first and reacting to the conflict avoids a read-then-write race between two
        // concurrent claims for one predecessor.
        try {
            // Insert directly and catch the conflict: an existing claim for the
            // same predecessor makes the insert fail.
            claims.insertClaim(predecessorHash, proposedHash, claim.signedSecret(),
                    claim.voucherId(), clock.instant());
            LOGGER.info("voucher_reissued voucher_id={}", claim.voucherId());
            // A fresh claim returns the caller's own signed secret.
            return Optional.of(claim.signedSecret());
        } catch (DataIntegrityViolationException insertFailure) {
            // Every integrity violation is treated as a prior claim. If no prior claim is found,
            // replayOf throws rather than guessing.
            Optional<String> replay = replayOf(predecessorHash, proposedHash, insertFailure);
            replay.ifPresentOrElse(
                    ignored -> LOGGER.info("voucher_reissue_replayed voucher_id={}", claim.voucherId()),
                    () -> LOGGER.info(
                            "voucher_reissue_declined reason=predecessor_already_claimed voucher_id={}",
                            claim.voucherId()));
            return replay;
        }
    }

    /**
     * The recorded voucher for the same predecessor and the same proposal.
     * Anything else is a second reissue and must be refused.
     */
    private Optional<String> replayOf(
            String predecessorHash,
            String proposedHash,
            DataIntegrityViolationException insertFailure) {
        VoucherReissueClaimEntity winner = claims.findByPredecessorHash(predecessorHash)
                .orElseThrow(() -> new IllegalStateException(
                        "voucher reissue claim failed without a prior claim", insertFailure));
        // A matching proposal is a retry and gets the stored signed secret, not the one just
        // signed, so the customer receives the same voucher as in the first response. A different
        // proposal gets empty.
        return winner.getProposedHash().equals(proposedHash)
                ? Optional.of(winner.getSignedSecret())
                : Optional.empty();
    }

    private static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // Produces 64 lowercase hex characters, the form both hash columns are written and
            // looked up in.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }
}
