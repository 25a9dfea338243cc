/*
 * Decides whether to sign a successor for a P2PK-locked voucher. reissue runs its checks in a
 * fixed order and stops at the first that fails, returning the matching Refusal. In turn, both
 * secrets must parse as locked vouchers, the holder must have authorised the request, the
 * predecessor's signature must verify, the predecessor must be covered by our identity key, no tag
 * other than the issuer signature and key may differ, and the bound must allow it. Only then is
 * the proposed secret signed and handed to the ledger, whose answer chooses between the signed
 * successor and PREDECESSOR_ALREADY_CLAIMED.
 */
package xyz.lanlevio.gateway.customer.voucher;

import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.common.nut11.P2PKVoucherSecret;
import xyz.lanlevio.cashu.common.util.SecretUtil;
import xyz.lanlevio.cashu.voucher.domain.SignedLockedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherMetadata;
import xyz.lanlevio.cashu.voucher.domain.VoucherSignatureService;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;

public final class VoucherReissueService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherReissueService.class);

    /**
     * Tags the successor restamps; any other tag difference is a term change
     * and refused.
     */
    private static final Set<String> MUTABLE_TAGS = Set.of("issuer_sig", "issuer_pubkey");

    /**
     * A false answer from mayReissue is reported as PREDECESSOR_NOT_SPENT and is not logged here.
     */
    private final BoundedVoucherReissue bound;
    /**
     * An empty reply from this ledger turns an otherwise approved claim into
     * PREDECESSOR_ALREADY_CLAIMED.
     */
    private final ReissueClaimLedger claims;
    private final IdentityKeyService identityKeyService;

    public VoucherReissueService(final BoundedVoucherReissue bound,
                                 final ReissueClaimLedger claims,
                                 final IdentityKeyService identityKeyService) {
        // All three collaborators are required, so a missing one fails at construction rather than
        // mid-request.
        this.bound = Objects.requireNonNull(bound, "bound");
        this.claims = Objects.requireNonNull(claims, "claims");
        this.identityKeyService = Objects.requireNonNull(identityKeyService, "identityKeyService");
    }

    /** Why a reissue claim was refused. */
    public enum Refusal {
        /**
         * Declaration order differs from the order in which reissue checks: holder authorisation
         * comes before authenticity and issuance.
         */
        NOT_A_LOCKED_VOUCHER,
        NOT_OUR_ISSUANCE,
        PREDECESSOR_NOT_AUTHENTIC,
        NOT_AUTHORISED_BY_HOLDER,
        TERMS_CHANGED,
        PREDECESSOR_NOT_SPENT,
        PREDECESSOR_ALREADY_CLAIMED
    }

    /** The signed successor, or the refusal, and why — never both. */
    public record Outcome(String signedSecret, Refusal refusal) {

        /** Factory mirroring {@link #refused(Refusal)} for the signed case. */
        static Outcome signed(final String secret) {
            return new Outcome(secret, null);
        }

        /** Factory for the refused case. */
        static Outcome refused(final Refusal refusal) {
            return new Outcome(null, refusal);
        }

        /** True when a signed successor was produced, false when refused. */
        public boolean isSigned() {
            // isSigned looks only at signedSecret, so the refusal of a signed outcome is expected
            // to be null.
            return this.signedSecret != null;
        }
    }

    /**
     * A reissue claim: the predecessor's secret JSON, the proposed
     * successor's secret JSON, and the holder's authorisation over the
     * proposal.
     */
    public record Request(String predecessorSecret,
                          String proposedSecret,
                          String lockAuthorization) {
    }

    /** Decides on a reissue claim, signing the successor when every check passes. */
    public Outcome reissue(final Request request) {
        final String predecessorSecret = request.predecessorSecret();
        final String proposedSecret = request.proposedSecret();
        // Both secrets are parsed before any check, and a failure on either side gives the same
        // refusal with no voucher ID logged.
        final P2PKVoucherSecret predecessor = lockedVoucherOrNull(predecessorSecret);
        final P2PKVoucherSecret proposed = lockedVoucherOrNull(proposedSecret);
        if (predecessor == null || proposed == null) {
            LOGGER.info("voucher_reissue_declined reason=not_a_locked_voucher");
            return Outcome.refused(Refusal.NOT_A_LOCKED_VOUCHER);
        }
        // Holder authorisation is checked before the identity key is loaded.
        if (!LockAuthorization.isAuthorisedBy(predecessor, request)) {
            LOGGER.info("voucher_reissue_declined reason=not_authorised_by_holder voucher_id={}",
                    VoucherMetadata.voucherId(predecessor));
            return Outcome.refused(Refusal.NOT_AUTHORISED_BY_HOLDER);
        }
        final IdentityKey ours = this.identityKeyService.loadOrCreate();
        // Verification works on the predecessor alone; the loaded key is first used by the
        // issuance check below.
        if (!VoucherSignatureService.verify(predecessor)) {
            LOGGER.info("voucher_reissue_declined reason=predecessor_not_authentic voucher_id={}",
                    VoucherMetadata.voucherId(predecessor));
            return Outcome.refused(Refusal.PREDECESSOR_NOT_AUTHENTIC);
        }
        if (!OurIssuance.covers(predecessor, ours)) {
            LOGGER.info("voucher_reissue_declined reason=not_our_issuance voucher_id={}",
                    VoucherMetadata.voucherId(predecessor));
            return Outcome.refused(Refusal.NOT_OUR_ISSUANCE);
        }
        // Tags are compared before the bound is consulted, so a request that changes terms never
        // reaches mayReissue or the ledger.
        final String changed = firstChangedTag(predecessor, proposed);
        if (changed != null) {
            LOGGER.warn("voucher_reissue_declined reason=terms_changed tag={} voucher_id={}",
                    changed, VoucherMetadata.voucherId(predecessor));
            return Outcome.refused(Refusal.TERMS_CHANGED);
        }
        if (!this.bound.mayReissue(predecessorSecret)) {
            return Outcome.refused(Refusal.PREDECESSOR_NOT_SPENT);
        }
        final String voucherId = VoucherMetadata.voucherId(predecessor);
        // The successor is signed before the ledger is asked, so the signature is discarded when
        // the claim is refused.
        final ReissueClaim claim = new ReissueClaim(predecessorSecret, proposedSecret,
                signFor(proposed, ours), voucherId);
        // The ledger's returned string, not necessarily the signature computed here, becomes the
        // signed outcome.
        return this.claims.claimOrReplay(claim)
                .map(Outcome::signed)
                .orElseGet(() -> Outcome.refused(Refusal.PREDECESSOR_ALREADY_CLAIMED));
    }

    /**
     * The parsed secret when the input is a locked voucher, else null --
     * including when the input is blank or does not parse as a secret.
     */
    private static P2PKVoucherSecret lockedVoucherOrNull(final String secretJson) {
        if (secretJson == null || secretJson.isBlank()) {
            return null;
        }
        try {
            // Any runtime failure while parsing counts as not a locked voucher.
            return SecretUtil.toSecret(secretJson) instanceof P2PKVoucherSecret locked
                    ? locked : null;
        } catch (RuntimeException notASecret) {
            return null;
        }
    }

    private String signFor(final P2PKVoucherSecret proposed, final IdentityKey ours) {
        return SignedLockedVoucher
                .createSigned(proposed, HexFormat.of().formatHex(ours.privateKeyEncoded()),
                        ours.publicKeyHex())
                .getSecret().toString();
    }

    /**
     * First tag outside {@link #MUTABLE_TAGS} whose values differ between the
     * two secrets (order-sensitive, first tag of a key only), or null when the
     * tags match. A tag present on only one side counts as changed.
     */
    private static String firstChangedTag(final WellKnownSecret predecessor,
                                          final WellKnownSecret proposed) {
        // Predecessor keys come first, then keys found only in the proposal, so the reported tag
        // is deterministic. With predecessor tags amount ["5"] and issuer_sig ["a"], and proposed
        // amount ["6"] and issuer_sig ["b"], issuer_sig is skipped and "amount" is returned.
        final Set<String> allKeys = new LinkedHashSet<>();
        allKeys.addAll(tagKeys(predecessor));
        allKeys.addAll(tagKeys(proposed));
        for (final String tag : allKeys) {
            if (MUTABLE_TAGS.contains(tag)
                    || Objects.equals(tagValues(predecessor, tag), tagValues(proposed, tag))) {
                continue;
            }
            return tag;
        }
        return null;
    }

    private static Set<String> tagKeys(final WellKnownSecret secret) {
        // A missing tag list counts as no keys, and tags with null keys are ignored.
        if (secret.getTags() == null) {
            return Set.of();
        }
        return secret.getTags().stream()
                .map(WellKnownSecret.Tag::getKey)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static List<String> tagValues(final WellKnownSecret secret, final String key) {
        // Returns null when the tag list is missing or the key is absent, and an empty list when
        // the tag has null values, so a tag absent on one side differs from an empty tag on the
        // other.
        if (secret.getTags() == null) {
            return null;
        }
        // Only the first tag with the key counts, and values are stringified, so a null value
        // becomes "null".
        return secret.getTags().stream()
                .filter(tag -> key.equals(tag.getKey()))
                .findFirst()
                .map(tag -> tag.getValues() == null
                        ? List.<String>of()
                        : tag.getValues().stream().map(String::valueOf).toList())
                .orElse(null);
    }
}
