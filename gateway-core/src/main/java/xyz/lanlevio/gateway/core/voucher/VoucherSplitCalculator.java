package xyz.lanlevio.gateway.core.voucher;

import io.micrometer.core.instrument.Timer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.common.nut18.VoucherSecret;
import xyz.lanlevio.cashu.common.nut18.VoucherWellKnownSecret;
import xyz.lanlevio.cashu.common.util.JsonUtils;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherMetadata;
import xyz.lanlevio.cashu.voucher.domain.VoucherSignatureService;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.RoundingMode;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.api.service.voucher.TokenBackingCalculator;
import xyz.lanlevio.gateway.api.service.voucher.VoucherValueCalculator;
import xyz.lanlevio.gateway.api.validation.NumberValidation;
import xyz.lanlevio.gateway.core.atomic.metrics.AtomicSendMetrics;
import xyz.lanlevio.gateway.core.atomic.service.PreSwapBlindingPersister;
import xyz.lanlevio.gateway.core.swap.MintSwapService;
import xyz.lanlevio.gateway.core.swap.PriorSwapSignedException;
import xyz.lanlevio.gateway.core.swap.SourceProofsNotUnspentException;

/**
 * Calculator for voucher split operations.
 *
 * <p>Determines how to split a voucher token based on its backing strategy and
 * denomination partitioning, and executes the split.
 *
 * <h2>Responsibilities</h2>
 * <ul>
 *   <li>Inspect voucher to extract backing strategy and parameters</li>
 *   <li>Determine if token can be partitioned by proof selection</li>
 *   <li>Perform a mint swap when proofs cannot be partitioned exactly</li>
 *   <li>Build the send and keep tokens</li>
 * </ul>
 *
 * @see TokenBackingCalculator for rounding
 * @see VoucherSignatureService for locked voucher signature verification
 */
public class VoucherSplitCalculator {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherSplitCalculator.class);

    private final TokenBackingCalculator tokenBackingCalculator;
    private final SignedVoucherCodec signedVoucherCodec;
    private final DenominationCalculator denominationCalculator;
    private final ProofCompatibilityValidator proofCompatibilityValidator;
    private final SatAmountCalculator satAmountCalculator;
    private final MintSwapService mintSwapService;
    private final boolean forceSwapOnNoSwapBranch;
    private final AtomicSendMetrics atomicSendMetrics;

    /**
     * Optional pre-swap persister, set after construction. Null means no
     * pre-swap persistence hook is installed. Non-final deliberately.
     */
    private PreSwapBlindingPersister preSwapBlindingPersister;

    /**
     * Create a VoucherSplitCalculator with all dependencies.
     *
     * @param tokenBackingCalculator Calculator for rounding
     * @param signedVoucherCodec Codec for deserializing signed vouchers
     * @param denominationCalculator Calculator for denomination optimization
     * @param proofCompatibilityValidator Validator for proof-to-voucher matching
     * @param satAmountCalculator Calculator for sat amount determination
     * @param mintSwapService Service for executing mint swaps (nullable)
     * @param forceSwapOnNoSwapBranch Whether to force a mint swap on the no-swap branch
     * @param atomicSendMetrics Optional atomic-send metrics recorder
     */
    public VoucherSplitCalculator(
            TokenBackingCalculator tokenBackingCalculator,
            SignedVoucherCodec signedVoucherCodec,
            DenominationCalculator denominationCalculator,
            ProofCompatibilityValidator proofCompatibilityValidator,
            SatAmountCalculator satAmountCalculator,
            MintSwapService mintSwapService,
            boolean forceSwapOnNoSwapBranch,
            AtomicSendMetrics atomicSendMetrics) {
        // Every collaborator except the swap service and metrics is required. A null one fails
        // construction immediately.
        this.tokenBackingCalculator = Objects.requireNonNull(tokenBackingCalculator, "tokenBackingCalculator");
        this.signedVoucherCodec = Objects.requireNonNull(signedVoucherCodec, "signedVoucherCodec");
        this.denominationCalculator = Objects.requireNonNull(denominationCalculator, "denominationCalculator");
        this.proofCompatibilityValidator = Objects.requireNonNull(proofCompatibilityValidator, "proofCompatibilityValidator");
        this.satAmountCalculator = Objects.requireNonNull(satAmountCalculator, "satAmountCalculator");
        // With no swap service, preview reports a swap fee of 0 and any split that needs a swap is
        // rejected.
        this.mintSwapService = mintSwapService; // Nullable - can be null if swap is not needed
        this.forceSwapOnNoSwapBranch = forceSwapOnNoSwapBranch;
        // May be null. The forced-swap branch then skips its timing.
        this.atomicSendMetrics = atomicSendMetrics;
    }

    /**
     * Create a VoucherSplitCalculator (no metrics).
     *
     * @param tokenBackingCalculator Calculator for rounding
     * @param signedVoucherCodec Codec for deserializing signed vouchers
     * @param denominationCalculator Calculator for denomination optimization
     * @param proofCompatibilityValidator Validator for proof-to-voucher matching
     * @param satAmountCalculator Calculator for sat amount determination
     * @param mintSwapService Service for executing mint swaps (nullable)
     * @param forceSwapOnNoSwapBranch Whether to force a mint swap on the no-swap branch
     */
    public VoucherSplitCalculator(
            TokenBackingCalculator tokenBackingCalculator,
            SignedVoucherCodec signedVoucherCodec,
            DenominationCalculator denominationCalculator,
            ProofCompatibilityValidator proofCompatibilityValidator,
            SatAmountCalculator satAmountCalculator,
            MintSwapService mintSwapService,
            boolean forceSwapOnNoSwapBranch) {
        // This defaults to no metrics.
        this(tokenBackingCalculator, signedVoucherCodec, denominationCalculator,
             proofCompatibilityValidator, satAmountCalculator, mintSwapService, forceSwapOnNoSwapBranch, null);
    }

    /**
     * Create a VoucherSplitCalculator (defaults forceSwapOnNoSwapBranch=false, no metrics).
     *
     * @param tokenBackingCalculator Calculator for rounding
     * @param signedVoucherCodec Codec for deserializing signed vouchers
     * @param denominationCalculator Calculator for denomination optimization
     * @param proofCompatibilityValidator Validator for proof-to-voucher matching
     * @param satAmountCalculator Calculator for sat amount determination
     * @param mintSwapService Service for executing mint swaps (nullable)
     */
    public VoucherSplitCalculator(
            TokenBackingCalculator tokenBackingCalculator,
            SignedVoucherCodec signedVoucherCodec,
            DenominationCalculator denominationCalculator,
            ProofCompatibilityValidator proofCompatibilityValidator,
            SatAmountCalculator satAmountCalculator,
            MintSwapService mintSwapService) {
        // This defaults to no forced swap and no metrics.
        this(tokenBackingCalculator, signedVoucherCodec, denominationCalculator,
             proofCompatibilityValidator, satAmountCalculator, mintSwapService, false, null);
    }

    /**
     * Create a VoucherSplitCalculator with default implementations.
     *
     * <p>This is a convenience constructor that uses default implementations
     * for denomination and proof validation, without a mint swap service.
     *
     * @param tokenBackingCalculator Calculator for rounding
     * @param signedVoucherCodec Codec for deserializing signed vouchers
     * @deprecated Use the full constructor with explicit dependencies
     */
    @Deprecated
    public VoucherSplitCalculator(
            TokenBackingCalculator tokenBackingCalculator,
            SignedVoucherCodec signedVoucherCodec) {
        // This builds without a swap service, so only splits with an exact proof partition can
        // succeed.
        this(
                tokenBackingCalculator,
                signedVoucherCodec,
                new DefaultDenominationCalculator(),
                new DefaultProofCompatibilityValidator(signedVoucherCodec),
                new DefaultSatAmountCalculator(),
                null
        );
    }

    /**
     * Wire the pre-swap persister. Safe to call with {@code null} to explicitly
     * disable persistence.
     *
     * @param persister the persister to install, or {@code null} to disable
     */
    public void setPreSwapBlindingPersister(PreSwapBlindingPersister persister) {
        // The hook is resolved from this field on each applySplit call, so a change applies to
        // later splits only.
        this.preSwapBlindingPersister = persister;
        LOGGER.info("voucher_split_calculator_pre_swap_persister_wired present={}",
                persister != null);
    }

    /**
     * Preview a split operation without executing it.
     *
     * @param tokenString Serialized token string
     * @param requestedFaceValue Requested split amount in face value
     * @param roundingOverride Optional rounding mode override
     * @return SplitQuote with all calculation details
     * @throws UnsplittableVoucherException if voucher cannot be split
     * @throws WalletPort.InvalidTokenException if token is invalid
     */
    public SplitQuote previewSplit(String tokenString, long requestedFaceValue, RoundingMode roundingOverride) {
        // Zero and negative requests are rejected before the token is parsed.
        if (requestedFaceValue <= 0) {
            throw new WalletPort.InvalidTokenException(
                    "Requested split value invalid. Reason: requestedFaceValue must be positive. "
                            + "Suggestion: retry with a value greater than zero.");
        }

        // 1. Deserialize and inspect voucher
        TokenV4 token = TokenV4.deserialize(tokenString);
        // This verifies the signature and expiry before any amount is computed.
        SignedVoucher signedVoucher = extractSignedVoucher(token);
        VoucherSecret secret = signedVoucher.getSecret();

        // 2. Check if splittable
        BackingStrategy backingStrategy = BackingStrategy.valueOf(secret.getBackingStrategy());
        // An unknown strategy name makes valueOf throw IllegalArgumentException. A null name makes
        // it throw NullPointerException. Neither is converted here; applySplit wraps both as
        // WalletOperationException.
        if (!backingStrategy.isSplittable()) {
            throw new UnsplittableVoucherException(backingStrategy);
        }

        // 3. Extract proofs and calculate amounts with overflow protection
        List<Long> proofAmounts = token.getTokenDataList().stream()
                .filter(td -> td.getProofs() != null)
                .flatMap(td -> td.getProofs().stream())
                .filter(p -> p.getAmount() != null)
                .map(p -> (long) p.getAmount().intValue())
                .toList();

        // The total uses checked addition, so an overflowing sum is reported as an invalid token
        // rather than wrapping negative.
        long availableTokenAmount = sumProofAmounts(proofAmounts);

        // Validate issuance ratio before division to prevent divide-by-zero
        double issuanceRatio;
        try {
            // The ratio is checked before any division by it. Zero, negative, NaN or infinite
            // ratios are reported as an invalid token.
            issuanceRatio = NumberValidation.requirePositiveFinite(
                    secret.getIssuanceRatio(), "issuanceRatio");
        } catch (IllegalArgumentException e) {
            throw new WalletPort.InvalidTokenException(
                    "Voucher token invalid. Reason: " + e.getMessage()
                            + ". Suggestion: request a new voucher.");
        }

        // Face value is sats times the issuance ratio, rounded half up. For example, 1000 sats at
        // ratio 2.5 gives 2500.
        long originalFaceValue = Math.round(availableTokenAmount * issuanceRatio);

        // 4. Calculate ideal send amount with rounding
        double idealSatsForFaceValue = requestedFaceValue / issuanceRatio;
        RoundingMode rounding = roundingOverride != null ? roundingOverride : tokenBackingCalculator.getRoundingMode();
        // Face value is turned into sats by dividing by the ratio. For example, 101 face at ratio
        // 2.5 gives 40.4 sats: FLOOR and ROUND give 40, and CEIL gives 41. With a very small ratio
        // the quotient can exceed the long range; the cast then clamps to Long.MAX_VALUE, which
        // fails the balance check below.
        long requestedSendTokenAmount = applyRounding(idealSatsForFaceValue, rounding);

        // Ensure sufficient balance after rounding
        if (requestedSendTokenAmount > availableTokenAmount) {
            // Recompute available face from sats so the error is self-consistent.
            long availableFaceValue = Math.round(availableTokenAmount * issuanceRatio);
            // Reached when the rounded sats exceed the token. For example, CEIL on 40.4 sats needs
            // 41 sats from a 40-sat token.
            throw new WalletPort.InsufficientBalanceException(
                    requestedFaceValue,
                    availableFaceValue
            );
        }

        // Full-send detection: when the rounded send amount consumes all tokens,
        // the keep token is empty.
        boolean isFullSend = requestedSendTokenAmount >= availableTokenAmount;

        // Calculate keep amount from internal token amounts using exact arithmetic.
        // This is intentional: we avoid re-solving from face values (which can round to 0)
        // when the actual token remainder is non-zero.
        long requestedKeepTokenAmount;
        try {
            // The keep amount is the exact sat remainder, not a value re-derived from face values.
            // For example, 1000 sats minus 40 sent leaves 960.
            requestedKeepTokenAmount = Math.subtractExact(availableTokenAmount, requestedSendTokenAmount);
        } catch (ArithmeticException e) {
            throw new WalletPort.InvalidTokenException(
                    "Voucher token invalid. Reason: split amount overflow. Suggestion: request a new voucher.");
        }

        // Use VoucherValueCalculator for conservation guarantee between send/keep token amounts
        VoucherValueCalculator.SplitFaceAllocation allocation =
                VoucherValueCalculator.allocateSplit(
                        availableTokenAmount,
                        requestedSendTokenAmount,
                        requestedKeepTokenAmount,
                        issuanceRatio
                );

        long sendFaceValue = allocation.sendFaceValue();
        long keepFaceValue = allocation.keepFaceValue();

        // Residual sats remain, but the keep share is worth 0 face value. Such a keep token could
        // not be shown or spent as face value. If the whole original face value was asked for, the
        // split becomes a full send. Otherwise it is refused.
        if (!isFullSend && keepFaceValue == 0 && requestedKeepTokenAmount > 0) {
            // The keep allocation rounds to 0 face value while residual sats remain.
            if (requestedFaceValue == originalFaceValue) {
                // The full face value was requested: promote to a full send.
                LOGGER.info(
                        "voucher_split_full_send_promotion send_face_value={} "
                                + "available_sats={} rounded_sats={} residual_sats={} "
                                + "keep_face_value=0 reason=keep_face_rounds_to_zero",
                        requestedFaceValue, availableTokenAmount,
                        requestedSendTokenAmount, requestedKeepTokenAmount);
                // Full-send promotion moves every sat to the send side and sets keep to 0. This
                // keeps send + keep equal to the token amount. The send face value is then
                // recomputed from the full amount rather than taken from the allocation.
                requestedSendTokenAmount = availableTokenAmount;
                requestedKeepTokenAmount = 0;
                sendFaceValue = VoucherValueCalculator.currentFaceValue(requestedSendTokenAmount, issuanceRatio);
                keepFaceValue = 0;
                isFullSend = true;
            } else {
                // Residual cannot be represented as face value.
                throw new WalletPort.WalletOperationException(
                        "Partial send leaves a residual smaller than one face-value unit. "
                                + "Reason: keep_face_value rounds to 0 with "
                                + requestedKeepTokenAmount + " residual sats. "
                                + "Suggestion: send the full voucher amount or choose a "
                                + "partial amount that leaves a representable remainder.");
            }
        }

        // Positive when the sent face value is below the request. For example, if 40 sats are
        // valued at 100 face for a request of 101, the delta is 1.
        long roundingDelta = requestedFaceValue - sendFaceValue;
        boolean roundingApplied = roundingDelta != 0;

        // 5. Check if proofs can be partitioned exactly
        boolean canPartition = denominationCalculator.canPartitionExactly(proofAmounts, requestedSendTokenAmount);

        // Determine if swap is required
        boolean swapRequired = !canPartition;
        // The fee stays 0 when no swap service is configured or the fee query fails. In that case
        // 0 means the fee is unknown.
        long estimatedSwapFee = 0;
        String swapReason = null;

        if (swapRequired) {
            // Partitioning not possible - will need mint swap
            swapReason = String.format(
                "Proofs %s cannot be partitioned to exactly %d sats",
                proofAmounts, requestedSendTokenAmount);

            // Query swap fee from mint if available
            if (mintSwapService != null) {
                try {
                    // The fee is estimated for the whole token amount, because a swap consumes all
                    // proofs, not just the send share.
                    estimatedSwapFee = mintSwapService.getSwapFee(token.getMintUrl(), availableTokenAmount);
                } catch (Exception e) {
                    LOGGER.warn("voucher_split_preview swap_fee_query_failed mint_url={} error={}",
                            token.getMintUrl(), e.getMessage());
                    // Continue without fee if query fails
                }
            }

            LOGGER.debug("voucher_split_preview swap_required target_sats={} proof_amounts={} reason={}",
                    requestedSendTokenAmount, proofAmounts, swapReason);
        }

        // The quote preserves sendTokenAmount + keepTokenAmount == originalTokenAmount, including
        // after full-send promotion.
        return new SplitQuote(
                availableTokenAmount,
                originalFaceValue,
                requestedSendTokenAmount,
                sendFaceValue,
                requestedKeepTokenAmount,
                keepFaceValue,
                backingStrategy,
                secret.getUnit(),
                secret.getFaceDecimals(),
                rounding,
                roundingApplied,
                roundingDelta,
                swapRequired,
                estimatedSwapFee,
                swapReason,
                isFullSend
        );
    }

    /**
     * Extract and verify the SignedVoucher from a token's proof secrets.
     * Attempts multiple extraction methods:
     * 1. NUT-10 format: VOUCHER or locked P2PK_VOUCHER secrets
     * 2. Direct binary/Base64 format: Base64 encoded SignedVoucher
     *
     * @param token The deserialized TokenV4.
     * @return The SignedVoucher.
     * @throws WalletPort.InvalidTokenException if no voucher is found or signature invalid
     */
    public SignedVoucher inspect(TokenV4 token) {
        // This performs the same extraction, signature check and expiry check as the split path.
        return extractSignedVoucher(token);
    }

    private SignedVoucher extractSignedVoucher(TokenV4 token) {
        // A null or empty token data list is rejected before any proof is looked at.
        if (token.getTokenDataList() == null || token.getTokenDataList().isEmpty()) {
            throw new WalletPort.InvalidTokenException(
                    "Voucher token is invalid. Reason: token contains no proofs. Suggestion: request a new voucher token."
            );
        }

        // This counts every visited proof, including those with blank secrets, so the error
        // message reports all proofs seen.
        int proofCount = 0;

        for (TokenV4.TokenData data : token.getTokenDataList()) {
            if (data.getProofs() == null) {
                continue;
            }
            for (TokenV4.TokenData.TokenProof proof : data.getProofs()) {
                proofCount++;
                String secretString = proof.getSecret();
                if (secretString == null || secretString.isBlank()) {
                    // proof_index is 1-based because the counter is incremented first.
                    LOGGER.warn("voucher_split_calculator proof_has_empty_secret proof_index={}", proofCount);
                    continue;
                }

                // Log only the secret length, not its content
                LOGGER.debug("voucher_split_calculator checking_proof proof_index={} secret_length={}",
                        proofCount, secretString.length());

                try {
                    // Locked (P2PK_VOUCHER) secrets carry the voucher fields as tags; their
                    // issuer signature is checked in tryExtractFromNut10Secret, so the
                    // rebuilt voucher is not verified again here.
                    boolean lockedShape = secretString.startsWith("[\"P2PK_VOUCHER\"");
                    // This path returns null for anything not starting with "[". Such a secret
                    // then goes to the Base64 path below. A "[..." secret that yields no voucher
                    // fails Base64 decoding with IllegalArgumentException and moves the loop to
                    // the next proof.
                    SignedVoucher signedVoucher = tryExtractFromNut10Secret(secretString);
                    if (signedVoucher != null) {
                        // Verify signature for unlocked vouchers. Fail-fast: throw immediately on invalid signature
                        if (!lockedShape && !signedVoucher.verify()) {
                            throw new WalletPort.InvalidTokenException(
                                    "Voucher token signature invalid. Reason: voucher signature failed verification. Suggestion: request a new voucher from the issuer."
                            );
                        }
                        // Expired vouchers are rejected for both shapes.
                        if (signedVoucher.isExpired()) {
                            throw new WalletPort.InvalidTokenException(
                                    "Voucher token expired. Reason: voucher expiry exceeded. Suggestion: request a new voucher."
                            );
                        }
                        LOGGER.debug("voucher_split_calculator extracted_voucher_from_nut10_secret");
                        // The first proof that yields a voucher decides the result. Later proofs
                        // in the token are not parsed or verified.
                        return signedVoucher;
                    }

                    // Try as direct Base64-encoded binary (for non-NUT-10 format)
                    byte[] secretBytes = Base64.getDecoder().decode(secretString);

                    // Fallback for secrets holding a Base64-encoded signed voucher directly.
                    // Non-Base64 input throws IllegalArgumentException, which is handled below.
                    signedVoucher = signedVoucherCodec.deserialize(secretBytes);
                    // Fail-fast: throw immediately on invalid signature
                    if (!signedVoucher.verify()) {
                        throw new WalletPort.InvalidTokenException(
                                "Voucher token signature invalid. Reason: voucher signature failed verification. Suggestion: request a new voucher from the issuer."
                        );
                    }
                    if (signedVoucher.isExpired()) {
                        throw new WalletPort.InvalidTokenException(
                                "Voucher token expired. Reason: voucher expiry exceeded. Suggestion: request a new voucher."
                        );
                    }
                    // Success! Return this voucher (already verified, no need to verify again)
                    return signedVoucher;

                } catch (IllegalArgumentException e) {
                    // This proof yields no voucher, so the loop moves on to the next proof.
                    LOGGER.debug("voucher_split_calculator proof_parse_failed proof_index={} error={}",
                            proofCount, e.getMessage());
                }
            }
        }

        // Reached when every proof is blank or unparseable, including a token whose proof lists
        // are all null.
        LOGGER.error("voucher_split_calculator no_voucher_metadata_found proof_count={}", proofCount);
        throw new WalletPort.InvalidTokenException(
                "Voucher token missing voucher metadata. Reason: no SignedVoucher found in "
                        + proofCount + " proof(s). Suggestion: use a voucher issued after backing strategy rollout."
        );
    }

    /**
     * Return the string form of the FIRST locked-voucher (P2PK_VOUCHER) proof secret
     * in the token, or {@code null} if no locked proof is present. Used by
     * {@link #applySplit} to keep the original lock on swapped proofs.
     */
    private static String firstLockedSecret(TokenV4 token) {
        if (token.getTokenDataList() == null) return null;
        for (TokenV4.TokenData data : token.getTokenDataList()) {
            if (data == null || data.getProofs() == null) continue;
            for (TokenV4.TokenData.TokenProof proof : data.getProofs()) {
                // Null token data, proofs and secrets are skipped. The first matching secret is
                // returned even if several proofs carry different locked secrets.
                String secret = proof == null ? null : proof.getSecret();
                // This is the same literal prefix test used for lockedShape in
                // extractSignedVoucher, so the two always agree on what counts as locked.
                if (secret != null && secret.startsWith("[\"P2PK_VOUCHER\"")) return secret;
            }
        }
        return null;
    }

    /**
     * Rebuild a SignedVoucher from the tags of a locked (P2PK-wrapped) voucher
     * secret. Returns {@code null} when the voucher id, issuer signature or
     * issuer public key is absent.
     */
    private SignedVoucher fromLockedVoucherTags(WellKnownSecret secret) {
        String voucherId = VoucherMetadata.voucherId(secret);
        String issuerSigHex = VoucherMetadata.issuerSignature(secret);
        String issuerPubkey = VoucherMetadata.issuerPublicKey(secret);
        if (voucherId == null || issuerSigHex == null || issuerPubkey == null) {
            LOGGER.debug("voucher_split_calculator locked_voucher_missing_fields voucher_id={}", voucherId);
            return null;
        }
        VoucherSecret rebuilt = new VoucherSecret();
        // A malformed UUID or number throws IllegalArgumentException. The caller turns that into a
        // null result.
        rebuilt.setVoucherId(UUID.fromString(voucherId));
        rebuilt.setIssuerId(requireTag(secret, "issuer"));
        rebuilt.setUnit(requireTag(secret, "unit"));
        // issuer, unit and face_value are required. The other fields are copied only when present
        // and otherwise keep VoucherSecret's defaults.
        rebuilt.setFaceValue(Long.parseLong(requireTag(secret, "face_value")));
        String faceDecimals = tag(secret, "face_decimals");
        if (faceDecimals != null) {
            rebuilt.setFaceDecimals(Integer.parseInt(faceDecimals));
        }
        String backingStrategy = tag(secret, "backing_strategy");
        if (backingStrategy != null) {
            rebuilt.setBackingStrategy(backingStrategy);
        }
        String issuanceRatio = tag(secret, "issuance_ratio");
        if (issuanceRatio != null) {
            rebuilt.setIssuanceRatio(Double.parseDouble(issuanceRatio));
        }
        String memo = tag(secret, "memo");
        if (memo != null) {
            rebuilt.setMemo(memo);
        }
        String expiresAt = tag(secret, "expires_at");
        if (expiresAt != null) {
            rebuilt.setExpiresAt(Long.parseLong(expiresAt));
        }
        String merchantMetadata = tag(secret, "merchant_metadata");
        if (merchantMetadata != null) {
            rebuilt.setMerchantMetadata(merchantMetadata);
        }
        // The issuer signature tag is hex and is decoded to raw bytes for SignedVoucher.
        return new SignedVoucher(rebuilt, Hex.decode(issuerSigHex), issuerPubkey);
    }

    /**
     * Value of the first {@code [key, ...]} tag with a non-null first value, or {@code null} if absent.
     */
    private static String tag(WellKnownSecret secret, String key) {
        if (secret.getTags() == null) return null;
        for (WellKnownSecret.Tag entry : secret.getTags()) {
            if (entry == null || !key.equals(entry.getKey())) continue;
            List<Object> values = entry.getValues();
            // An entry with the right key but no usable first value is passed over. A later entry
            // with the same key can still match.
            if (values == null || values.isEmpty() || values.get(0) == null) continue;
            // Non-string JSON values are turned into text with String.valueOf, so numeric tags are
            // parsed again by the caller.
            return String.valueOf(values.get(0));
        }
        return null;
    }

    private static String requireTag(WellKnownSecret secret, String key) {
        String value = tag(secret, key);
        if (value == null) {
            throw new IllegalArgumentException("locked voucher secret is missing tag " + key);
        }
        return value;
    }

    /**
     * Try to extract a SignedVoucher from a NUT-10 secret string.
     *
     * <p>Handles the unlocked form ({@code ["VOUCHER", {...}]}), whose data holds
     * the serialized signed voucher, and the locked form
     * ({@code ["P2PK_VOUCHER", {...}]}), whose issuer signature is verified and
     * whose voucher is rebuilt from the tags.
     *
     * @param secretString The secret string to parse
     * @return SignedVoucher if successfully extracted, null otherwise
     */
    private SignedVoucher tryExtractFromNut10Secret(String secretString) {
        try {
            // Check if it looks like a NUT-10 JSON array: ["KIND", {...}]
            if (!secretString.startsWith("[")) {
                // Only JSON-array secrets can be NUT-10. Anything else is left to the Base64 path.
                return null;
            }

            WellKnownSecret wellKnownSecret = JsonUtils.JSON_MAPPER.readValue(secretString, WellKnownSecret.class);

            // Locked vouchers carry the voucher fields as tags under a P2PK_VOUCHER kind.
            if (wellKnownSecret.getKind() == WellKnownSecret.Kind.P2PK_VOUCHER) {
                // Verify the issuer signature from the tags before rebuilding the voucher.
                if (!VoucherSignatureService.verify(wellKnownSecret)) {
                    // The log carries only the voucher id from the tags, never the signature.
                    LOGGER.error("voucher_split_calculator locked_voucher_signature_invalid voucher_id={}",
                            VoucherMetadata.voucherId(wellKnownSecret));
                    throw new WalletPort.InvalidTokenException(
                            "Voucher token signature invalid. Reason: voucher signature failed verification. Suggestion: request a new voucher from the issuer."
                    );
                }
                return fromLockedVoucherTags(wellKnownSecret);
            }

            // Must be VOUCHER kind (binary signed voucher data below)
            if (wellKnownSecret.getKind() != WellKnownSecret.Kind.VOUCHER) {
                return null;
            }

            // Extract binary data
            byte[] voucherData = wellKnownSecret.getData();

            // Skip empty data and hash references
            if (voucherData == null || voucherData.length == 0) {
                return null;
            }
            // A 32-byte payload is treated as a reference, not a voucher. It is skipped so that
            // other proofs can still supply one.
            if (voucherData.length == 32) {
                LOGGER.debug("voucher_split_calculator skipping_hash_reference data_length=32");
                return null;
            }

            // Deserialize the signed voucher
            return signedVoucherCodec.deserialize(voucherData);

        } catch (WalletPort.InvalidTokenException e) {
            throw e;
        } catch (Exception e) {
            // A malformed JSON array, a kind other than VOUCHER or P2PK_VOUCHER, or a missing
            // required tag in a locked secret all end here and yield null. The caller can then
            // fall back to the Base64 path.
            LOGGER.debug("voucher_split_calculator nut10_parse_failed reason={}", e.getMessage());
            return null;
        }
    }

    /**
     * FLOOR never sends more than the ideal amount, and CEIL never less. ROUND rounds half up,
     * matching Math.round.
     */
    private long applyRounding(double idealSats, RoundingMode rounding) {
        return switch (rounding) {
            case FLOOR -> (long) Math.floor(idealSats);
            case CEIL -> (long) Math.ceil(idealSats);
            case ROUND -> Math.round(idealSats);
        };
    }

    private long sumProofAmounts(List<Long> proofAmounts) {
        long total = 0;
        for (Long amount : proofAmounts) {
            // Null amounts contribute nothing. previewSplit already filters them out before
            // calling.
            if (amount == null) {
                continue;
            }
            try {
                total = Math.addExact(total, amount);
            } catch (ArithmeticException e) {
                throw new WalletPort.InvalidTokenException(
                        "Voucher token invalid. Reason: proof amount overflow. Suggestion: request a new voucher."
                );
            }
        }
        return total;
    }

    /**
     * Execute a full split operation creating two tokens (send and keep).
     *
     * <p>This operation:
     * <ol>
     *   <li>Preview the split to determine if swap is needed</li>
     *   <li>Deserializes the original token</li>
     *   <li>If swap needed: calls MintSwapService to split all proofs into denominations</li>
     *   <li>Partitions proofs (or swapped proofs) into send and keep amounts</li>
     *   <li>Builds two TokenV4 structures (send token and keep token)</li>
     *   <li>Returns SplitResult with all details</li>
     * </ol>
     *
     * @param tokenString Serialized token string
     * @param requestedFaceValue Requested split amount in face value
     * @param roundingOverride Optional rounding mode override
     * @param memo Optional memo for the send token
     * @return SplitResult with send/keep tokens and metadata
     * @throws UnsplittableVoucherException if voucher cannot be split
     * @throws WalletPort.InvalidTokenException if token is invalid
     */
    public SplitResult applySplit(String tokenString, long requestedFaceValue, RoundingMode roundingOverride, String memo) {
        // This allows a swap and passes no send id, so no pre-swap persistence hook is used.
        return applySplit(tokenString, requestedFaceValue, roundingOverride, memo, true, null);
    }

    /**
     * Execute a full split operation without a send id.
     */
    public SplitResult applySplit(String tokenString, long requestedFaceValue, RoundingMode roundingOverride,
                                  String memo, boolean allowSwap) {
        // No send id is passed, so no pre-swap persistence hook is used.
        return applySplit(tokenString, requestedFaceValue, roundingOverride, memo, allowSwap, null);
    }

    /**
     * Execute a full split operation.
     *
     * <p>When {@code forceSwapOnNoSwapBranch} is {@code true}, the no-swap branch is
     * replaced with a forced server mint swap to guarantee freshly-signed proofs.
     * In this mode the proofs are ALWAYS returned by the mint (even when an exact
     * partition is possible) and the existing exact-partition selection logic
     * chooses send/keep denominations exactly as before.
     *
     * @param tokenString Serialized original token.
     * @param requestedFaceValue Face value to send to the merchant.
     * @param roundingOverride Optional rounding override.
     * @param memo Optional memo for the send token.
     * @param allowSwap Whether server-side swap is allowed.
     * @param sendId Optional send identifier used to resolve the pre-swap persistence hook.
     * @return SplitResult with send/keep tokens and metadata.
     */
    public SplitResult applySplit(String tokenString, long requestedFaceValue, RoundingMode roundingOverride,
                                  String memo, boolean allowSwap, String sendId) {
        // 1. Preview the split (validates inputs and determines swap requirement)
        SplitQuote quote;
        try {
            // The preview re-validates the request and decides whether a swap is needed. Only
            // InvalidTokenException, UnsplittableVoucherException and InsufficientBalanceException
            // pass through unchanged. Anything else, such as an unknown backing strategy, becomes
            // WalletOperationException.
            quote = previewSplit(tokenString, requestedFaceValue, roundingOverride);
        } catch (WalletPort.InvalidTokenException | UnsplittableVoucherException
                | WalletPort.InsufficientBalanceException e) {
            throw e; // Re-throw known exceptions
        } catch (Exception e) {
            LOGGER.error("voucher_split_preview_failed requested_face_value={} error={}",
                    requestedFaceValue, e.getMessage(), e);
            throw new WalletPort.WalletOperationException(
                    "Split preview failed. Reason: " + e.getMessage()
                            + ". Suggestion: verify the token is valid and contains voucher metadata.");
        }

        // 2. Deserialize original token to extract components
        TokenV4 originalToken;
        try {
            // The token is parsed again from the original string because the quote carries only
            // numbers.
            originalToken = TokenV4.deserialize(tokenString);
        } catch (Exception e) {
            LOGGER.error("voucher_split_token_deserialize_failed error={}", e.getMessage(), e);
            throw new WalletPort.InvalidTokenException(
                    "Token deserialization failed. Reason: " + e.getMessage()
                            + ". Suggestion: verify the token format is valid.");
        }

        // 3. Extract voucher for metadata
        SignedVoucher signedVoucher;
        try {
            // The voucher is extracted again because the quote does not carry it. Its bytes are
            // needed to generate unlocked secrets for swapped proofs.
            signedVoucher = extractSignedVoucher(originalToken);
        } catch (WalletPort.InvalidTokenException e) {
            throw e; // Re-throw known exceptions
        } catch (Exception e) {
            LOGGER.error("voucher_split_extract_voucher_failed error={}", e.getMessage(), e);
            throw new WalletPort.InvalidTokenException(
                    "Voucher extraction failed. Reason: " + e.getMessage()
                            + ". Suggestion: verify the token contains valid voucher metadata.");
        }

        // 4. Extract token components
        String mintUrl = originalToken.getMintUrl();
        String unit = originalToken.getUnit();
        // This id identifies the input proofs for the swap. When no swap runs, it is also the id
        // stamped on the output tokens.
        byte[] inputKeySetId = extractKeysetId(originalToken);
        // Keyset id stamped on the output tokens. Defaults to the input id and is
        // overwritten with the mint's active keyset by the swap branches below.
        byte[] tokenKeySetId = inputKeySetId;

        // 5. Collect all proofs from the original token
        List<TokenV4.TokenData.TokenProof> originalProofs = collectAllProofs(originalToken);
        // A proof with a null amount is recorded as 0, so this list stays aligned index-for-index
        // with originalProofs.
        List<Long> originalDenominations = originalProofs.stream()
                .map(p -> p.getAmount() != null ? (long) p.getAmount().intValue() : 0L)
                .toList();

        // 6. Extract target amounts from the quote
        long targetSendAmount = quote.sendTokenAmount();
        // When the send amount was promoted to a full send, the keep amount is 0.
        long targetKeepAmount = quote.keepTokenAmount();

        // 7. Serialize the signed voucher for secret generation
        byte[] signedVoucherBytes = signedVoucherCodec.serialize(signedVoucher);

        // 8. Capture the original token's P2PK lock (if any) so swapped proofs
        //    keep the same locked secret. Null if no lock is present.
        String lockedSecret = firstLockedSecret(originalToken);

        // 9. Determine whether a swap is needed and execute it if so
        boolean swapPerformed = false;
        // The fee stays 0 and the denomination lists stay null unless one of the swap branches
        // runs.
        long swapFeePaid = 0;
        List<Long> newDenominations = null;
        List<TokenV4.TokenData.TokenProof> allProofs;

        if (quote.swapRequired()) {
            // allowSwap is checked before the service, so a disabled swap is reported even when no
            // service is configured.
            if (!allowSwap) {
                throw new WalletPort.InvalidTokenException(
                        "Split requires mint swap but swap is disabled in request. "
                                + "Reason: proofs cannot be partitioned to exactly " + targetSendAmount + " sats. "
                                + "Suggestion: set allow_swap=true or use a different split amount.");
            }
            // A null swap service makes any split that needs a swap fail here, with an
            // invalid-token error.
            if (mintSwapService == null) {
                throw new WalletPort.InvalidTokenException(
                        "Split requires mint swap but swap service is not configured. "
                                + "Reason: proofs cannot be partitioned to exactly " + targetSendAmount + " sats. "
                                + "Suggestion: configure mint swap service or use a different split amount.");
            }

            LOGGER.info("voucher_split_execute performing_swap mint_url={} send_sats={} keep_sats={}",
                    mintUrl, targetSendAmount, targetKeepAmount);

            // Resolve the mint's active keyset and its denominations; the keyset id is
            // used both as the swap output keyset and for building the send and keep tokens.
            byte[] outputKeySetId = resolveOutputKeysetId(mintUrl, unit);
            // The active keyset id is resolved outside the swap try below. An empty or missing id
            // therefore surfaces as MintUnavailableException, not the wrapped
            // WalletOperationException. Both the swap request and the built tokens use this id.
            tokenKeySetId = outputKeySetId;
            List<Long> availableDenoms = mintSwapService.getAvailableDenominations(mintUrl, outputKeySetId);
            // Calculate optimal denominations for send and keep amounts
            List<Long> sendDenoms = denominationCalculator.calculateOptimal(targetSendAmount, availableDenoms);
            List<Long> keepDenoms = denominationCalculator.calculateOptimal(targetKeepAmount, availableDenoms);

            // Combine all denominations (send + keep)
            List<Long> allDenoms = new ArrayList<>();
            // Order matters only for readability of the request. Send denominations come first,
            // then keep denominations, and their sum equals the whole token amount.
            allDenoms.addAll(sendDenoms);
            allDenoms.addAll(keepDenoms);

            // Execute swap with secret generator producing voucher secrets
            Function<Long, String> secretGenerator = (amount) -> {
                // Reuse the original locked secret if the token was P2PK-wrapped;
                // otherwise produce an unlocked voucher secret.
                if (lockedSecret != null) {
                    // Every output proof gets the same locked secret string, so the swapped proofs
                    // carry the original lock. The amount argument is not used by either branch.
                    return lockedSecret;
                }
                VoucherWellKnownSecret nut10Secret = new VoucherWellKnownSecret(signedVoucherBytes);
                return nut10Secret.toString();
            };

            // Resolve a pre-swap persistence hook when both the sendId and the
            // persister are present; null otherwise.
            MintSwapService.PreSwapPersistenceHook preSwapHook =
                    (sendId != null && preSwapBlindingPersister != null)
                            ? preSwapBlindingPersister.hookFor(sendId, mintUrl)
                            : null;

            try {
                // The fee is queried before the swap, for the whole token amount, because all
                // original proofs are swapped. A fee query failure here aborts the split before
                // any swap. previewSplit, by contrast, tolerates it.
                swapFeePaid = mintSwapService.getSwapFee(mintUrl, quote.originalTokenAmount());
                // The swap consumes every original proof and returns new proofs in the send
                // denominations followed by the keep denominations.
                allProofs = mintSwapService.swap(mintUrl, originalProofs, inputKeySetId, allDenoms,
                        outputKeySetId, secretGenerator, preSwapHook);
            } catch (PriorSwapSignedException e) {
                // Propagate unchanged; must be caught before the generic catch
                // so it is not wrapped into WalletOperationException.
                throw e;
            } catch (MintSwapService.MintUnavailableException e) {
                LOGGER.error("voucher_split_swap_mint_unavailable mint_url={} error={}",
                        mintUrl, e.getMessage(), e);
                throw new WalletPort.WalletOperationException(
                        "Split swap failed. Reason: mint unavailable (" + e.getMessage() + ")"
                                + ". Suggestion: try again later or contact the mint operator.");
            } catch (MintSwapService.SwapRejectedException e) {
                LOGGER.error("voucher_split_swap_rejected mint_url={} error={}",
                        mintUrl, e.getMessage(), e);
                throw new WalletPort.WalletOperationException(
                        "Split swap rejected. Reason: " + e.getMessage()
                                + ". Suggestion: verify proofs are valid and not already spent.");
            } catch (Exception e) {
                LOGGER.error("voucher_split_swap_failed mint_url={} error={}", mintUrl, e.getMessage(), e);
                throw new WalletPort.WalletOperationException(
                        "Split swap failed. Reason: " + e.getMessage()
                                + ". Suggestion: check mint connectivity and try again.");
            }

            // Set only after the swap returns. Every failure above leaves the method by throwing.
            swapPerformed = true;

            // Record new denominations for transparency
            newDenominations = allProofs.stream()
                    .map(p -> p.getAmount() != null ? (long) p.getAmount().intValue() : 0L)
                    .toList();

            LOGGER.info("voucher_split_execute swap_completed new_proof_count={} new_denominations={}",
                    allProofs.size(), newDenominations);

        } else if (forceSwapOnNoSwapBranch) {
            // FORCED SWAP MODE — route through the mint swap to guarantee
            // freshly-signed proofs even though an exact partition exists. The
            // partition logic below then picks the send/keep split from the
            // swap-output proofs.
            if (mintSwapService == null) {
                // In forced mode a missing swap service is a WalletOperationException. The
                // swap-required branch reports the same condition as InvalidTokenException.
                throw new WalletPort.WalletOperationException(
                        "Mint swap service is not configured. Reason: server cannot "
                                + "guarantee proof freshness for no-partition voucher split. "
                                + "Suggestion: configure mint swap service.");
            }

            // Forced mode first asks the mint for the same denominations as the input proofs.
            // Provided the mint returns those amounts, the exact partition found in the quote
            // still exists among the new proofs.
            List<Long> sameAmountDenoms = originalDenominations;
            // Resolve the mint's active keyset; used both as the swap output keyset
            // and for building the send and keep tokens.
            byte[] outputKeySetId = resolveOutputKeysetId(mintUrl, unit);
            tokenKeySetId = outputKeySetId;
            // If the original denominations are not all offered by the active keyset,
            // recompute the send/keep denomination plan from the active denominations.
            List<Long> activeDenoms = mintSwapService.getAvailableDenominations(mintUrl, outputKeySetId);
            // The original amounts are used only if the active keyset offers all of them.
            // Otherwise a fresh send plan plus keep plan is built from the active denominations,
            // so a send/keep partition can still be found after the swap. A null or empty
            // denomination list keeps the original amounts.
            if (activeDenoms != null && !activeDenoms.isEmpty()
                    && !activeDenoms.containsAll(sameAmountDenoms)) {
                List<Long> recomputed = new ArrayList<>(
                        denominationCalculator.calculateOptimal(targetSendAmount, activeDenoms));
                // For a full send the keep amount is 0, and no keep denominations are requested.
                if (targetKeepAmount > 0) {
                    recomputed.addAll(
                            denominationCalculator.calculateOptimal(targetKeepAmount, activeDenoms));
                }
                LOGGER.info("voucher_split_no_swap_branch_denoms_recomputed original={} recomputed={}",
                        sameAmountDenoms, recomputed);
                sameAmountDenoms = recomputed;
            }
            Function<Long, String> secretGenerator = (amount) -> {
                if (lockedSecret != null) {
                    return lockedSecret;
                }
                VoucherWellKnownSecret nut10Secret = new VoucherWellKnownSecret(signedVoucherBytes);
                return nut10Secret.toString();
            };

            // Time the no-swap-branch swap for metrics and duration logging.
            long swapStartNanos = System.nanoTime();
            Timer.Sample noSwapBranchTimer =
                    atomicSendMetrics != null ? atomicSendMetrics.startTimer() : null;

            // Resolve a pre-swap persistence hook (same logic as the swap leg above).
            MintSwapService.PreSwapPersistenceHook noSwapBranchHook =
                    (sendId != null && preSwapBlindingPersister != null)
                            ? preSwapBlindingPersister.hookFor(sendId, mintUrl)
                            : null;
            try {
                swapFeePaid = mintSwapService.getSwapFee(mintUrl, quote.originalTokenAmount());
                // The same keyset and pre-swap hook rules as in the swap-required branch apply
                // here.
                allProofs = mintSwapService.swap(
                        mintUrl, originalProofs, inputKeySetId, sameAmountDenoms, outputKeySetId, secretGenerator,
                        noSwapBranchHook);
            } catch (PriorSwapSignedException e) {
                // Propagate unchanged.
                throw e;
            } catch (MintSwapService.MintUnavailableException e) {
                LOGGER.error("voucher_split_no_swap_branch_mint_unavailable mint_url={} duration_ms={} error={}",
                        mintUrl, (System.nanoTime() - swapStartNanos) / 1_000_000L, e.getMessage(), e);
                // Unlike the swap-required branch, a mint outage here reaches the caller as the
                // original MintUnavailableException. Exceptions of other types are not caught in
                // this branch either.
                throw e;
            } catch (MintSwapService.SwapRejectedException e) {
                LOGGER.error("voucher_split_no_swap_branch_swap_rejected mint_url={} duration_ms={} error={}",
                        mintUrl, (System.nanoTime() - swapStartNanos) / 1_000_000L, e.getMessage());
                // A rejected swap is reported as SourceProofsNotUnspentException, wrapping the
                // rejection as its cause.
                throw new SourceProofsNotUnspentException(mintUrl, e.getMessage(), e);
            } finally {
                // Runs on success and on every failure, so each forced swap attempt is timed once.
                if (noSwapBranchTimer != null && atomicSendMetrics != null) {
                    atomicSendMetrics.timeNoSwapBranchSwap(noSwapBranchTimer);
                }
            }

            swapPerformed = true;
            newDenominations = allProofs.stream()
                    .map(p -> p.getAmount() != null ? (long) p.getAmount().intValue() : 0L)
                    .toList();

            LOGGER.info("voucher_split_no_swap_branch_forced_swap_completed mint_url={} duration_ms={} new_proof_count={} new_denominations={}",
                    mintUrl, (System.nanoTime() - swapStartNanos) / 1_000_000L, allProofs.size(), newDenominations);

        } else {
            // No swap needed - use original proofs
            allProofs = new ArrayList<>(originalProofs);
        }

        // 10. Find exact partition of proofs for sending
        List<Long> proofAmounts = allProofs.stream()
                .map(p -> p.getAmount() != null ? (long) p.getAmount().intValue() : 0L)
                .toList();

        // This runs on the original proofs when no swap happened, or on the swap output otherwise.
        // The indices returned refer to positions in allProofs.
        Optional<List<Integer>> sendIndicesOpt = denominationCalculator.findExactPartition(proofAmounts, targetSendAmount);

        List<TokenV4.TokenData.TokenProof> sendProofs;
        List<TokenV4.TokenData.TokenProof> keepProofs;

        if (sendIndicesOpt.isPresent()) {
            // Partition found - select proofs for send, remainder goes to keep
            List<Integer> sendIndices = sendIndicesOpt.get();
            sendProofs = selectByIndices(allProofs, sendIndices);
            keepProofs = remainder(allProofs, sendIndices);
        } else {
            // No exact partition found - this shouldn't happen after swap,
            // but handle gracefully with greedy approach
            LOGGER.warn("voucher_split_execute partition_fallback expected_partition_after_swap");
            // Walks the proofs in order and takes each one that still fits. The send total may
            // then be below the target. actualSendAmount below reflects what was taken, not the
            // target.
            PartitionResult partition = greedyPartition(allProofs, targetSendAmount, signedVoucherBytes);
            sendProofs = partition.sendProofs;
            keepProofs = partition.keepProofs;
        }

        // 11. Validate proof partition
        if (sendProofs.isEmpty()) {
            // Happens, for example, when rounding brings the send amount to 0. Requesting 1 face
            // unit at issuance ratio 2.5 gives 0.4 sats, which FLOOR makes 0, so no proof is
            // selected.
            throw new WalletPort.InvalidTokenException(
                    "Split would result in empty send token. "
                            + "Reason: requested amount too small for available denominations. "
                            + "Suggestion: request a larger split amount or use the full voucher.");
        }

        // 12. Detect full-send vs partial-send. An empty keep token is only
        //     allowed for a full send.
        boolean isFullSend = quote.isFullSend();
        // The full-send flag comes from the quote, not from the partition. A partial send that
        // leaves nothing to keep is rejected here.
        if (keepProofs.isEmpty() && !isFullSend) {
            throw new WalletPort.InvalidTokenException(
                    "Split would result in empty keep token. "
                            + "Reason: requested amount equals or exceeds total voucher value. "
                            + "Suggestion: request a smaller split amount to keep a portion, "
                            + "or send the full voucher instead.");
        }

        // 13. Build token structures
        String sendToken;
        String keepToken;
        try {
            sendToken = buildToken(mintUrl, unit, tokenKeySetId, sendProofs, memo);
            // For a full send no keep token is built, even if keepProofs were non-empty. keepToken
            // is then null.
            keepToken = isFullSend ? null :
                    buildToken(mintUrl, unit, tokenKeySetId, keepProofs, null);
        } catch (Exception e) {
            LOGGER.error("voucher_split_token_build_failed send_proofs={} keep_proofs={} error={}",
                    sendProofs.size(), keepProofs.size(), e.getMessage(), e);
            throw new WalletPort.WalletOperationException(
                    "Split token creation failed. Reason: " + e.getMessage()
                            + ". Suggestion: contact support with the error details.");
        }

        // 14. Verify signature on generated tokens (only when swap was performed
        //     and the token is not P2PK-locked).
        if (swapPerformed && lockedSecret == null) {
            // Reached only after a swap on an unlocked token. Without a swap, the original voucher
            // was already verified by extractSignedVoucher. For a P2PK_VOUCHER secret, the voucher
            // is rebuilt from tags and its issuer signature is checked through
            // VoucherSignatureService, so calling SignedVoucher.verify() on it is deliberately
            // avoided.
            verifyTokenSignature(sendToken, "send");
            if (keepToken != null) {
                verifyTokenSignature(keepToken, "keep");
            }
        }

        // 15. Calculate actual amounts from proofs
        long actualSendAmount = sendProofs.stream()
                .mapToLong(p -> p.getAmount() != null ? p.getAmount().intValue() : 0L)
                .sum();
        // Actual amounts come from the selected proofs, which can differ from the targets when the
        // greedy fallback ran.
        long actualKeepAmount = keepProofs.stream()
                .mapToLong(p -> p.getAmount() != null ? p.getAmount().intValue() : 0L)
                .sum();

        String issuerId = signedVoucher.getSecret().getIssuerId();
        UUID voucherUuid = signedVoucher.getSecret().getVoucherId();
        String originalVoucherId = voucherUuid != null ? voucherUuid.toString() : null;
        // The display id hashes the exact serialized send token string.
        String sentVoucherId = sha256Hex(sendToken);

        LOGGER.info("voucher_split_execute backing_strategy={} send_token_amount={} keep_token_amount={} "
                        + "swap_performed={} swap_fee={} is_full_send={} issuer_id={} voucher_id={} "
                        + "sent_voucher_id={} result=success",
                quote.backingStrategy(), actualSendAmount, actualKeepAmount, swapPerformed, swapFeePaid,
                isFullSend, issuerId, originalVoucherId, sentVoucherId);

        // Original denominations are reported only when a swap replaced them. They are null
        // otherwise, matching newDenominations.
        return new SplitResult(
                sendToken,
                keepToken,
                quote.sendFaceValue(),
                quote.keepFaceValue(),
                actualSendAmount,
                actualKeepAmount,
                quote.backingStrategy(),
                quote.faceUnit(),
                quote.faceDecimals(),
                quote.roundingModeUsed(),
                quote.roundingApplied(),
                swapPerformed,
                swapFeePaid,
                swapPerformed ? originalDenominations : null,
                newDenominations,
                isFullSend,
                issuerId,
                originalVoucherId,
                sentVoucherId
        );
    }

    /**
     * Resolve the keyset id to stamp on the split/swap output proofs.
     *
     * <p>The returned id is the mint's active keyset for the unit and is used
     * for BOTH the swap request and the keyset id stamped on the resulting
     * token proofs.</p>
     *
     * @param mintUrl the mint the inputs are being swapped at
     * @param unit token unit
     * @return the active keyset id — never {@code null}
     * @throws MintSwapService.MintUnavailableException if the mint returns no active keyset
     */
    private byte[] resolveOutputKeysetId(String mintUrl, String unit) {
        // A null or empty array is treated as "no active keyset". The method never returns such a
        // value.
        byte[] outputKeySetId = mintSwapService.getActiveKeysetId(mintUrl, unit);
        if (outputKeySetId != null && outputKeySetId.length != 0) {
            LOGGER.info("voucher_split_output_keyset mint_url={} unit={} output_keyset={}",
                    mintUrl, unit, Hex.toHexString(outputKeySetId));
            return outputKeySetId;
        }
        throw new MintSwapService.MintUnavailableException(
                mintUrl, "Mint returned no active keyset for unit " + unit);
    }

    /** Extract the keyset ID from the original token's token data list. */
    private byte[] extractKeysetId(TokenV4 token) {
        for (TokenV4.TokenData data : token.getTokenDataList()) {
            // The first non-null keyset id among the token data entries is returned. Later
            // entries' ids are not consulted.
            if (data.getKeySetId() != null) {
                return data.getKeySetId();
            }
        }
        throw new WalletPort.InvalidTokenException(
                "Voucher token missing keyset ID. Reason: no keyset ID found in token data. "
                        + "Suggestion: request a new voucher token.");
    }

    /** Collect all proofs from all TokenData entries in the token. */
    private List<TokenV4.TokenData.TokenProof> collectAllProofs(TokenV4 token) {
        List<TokenV4.TokenData.TokenProof> proofs = new ArrayList<>();
        for (TokenV4.TokenData data : token.getTokenDataList()) {
            if (data.getProofs() != null) {
                proofs.addAll(data.getProofs());
            }
        }
        return proofs;
    }

    /** Select proofs at the given indices from the proof list. */
    private List<TokenV4.TokenData.TokenProof> selectByIndices(
            List<TokenV4.TokenData.TokenProof> proofs, List<Integer> indices) {
        // Selection follows the order of the index list returned by the partition finder.
        List<TokenV4.TokenData.TokenProof> selected = new ArrayList<>();
        for (int idx : indices) {
            selected.add(proofs.get(idx));
        }
        return selected;
    }

    /** Get the proofs NOT selected (remainder) by indices. */
    private List<TokenV4.TokenData.TokenProof> remainder(
            List<TokenV4.TokenData.TokenProof> proofs, List<Integer> selectedIndices) {
        List<TokenV4.TokenData.TokenProof> remaining = new ArrayList<>();
        for (int i = 0; i < proofs.size(); i++) {
            // Preserves the original proof order for the keep side. Each proof lands on exactly
            // one side.
            if (!selectedIndices.contains(i)) {
                remaining.add(proofs.get(i));
            }
        }
        return remaining;
    }

    /**
     * Simple greedy partition fallback when no exact match is found.
     * Walks the proofs in list order, adding each to send while it still fits the target.
     */
    private PartitionResult greedyPartition(
            List<TokenV4.TokenData.TokenProof> proofs, long targetSend, byte[] signedVoucherBytes) {
        List<TokenV4.TokenData.TokenProof> sendProofs = new ArrayList<>();
        List<TokenV4.TokenData.TokenProof> keepProofs = new ArrayList<>();

        long accumulated = 0;
        for (TokenV4.TokenData.TokenProof proof : proofs) {
            long amount = proof.getAmount() != null ? proof.getAmount().intValue() : 0L;
            // A proof is taken only while the running total is below the target and the proof does
            // not push it past. A 0-amount proof found after the target is reached goes to keep.
            if (accumulated < targetSend && accumulated + amount <= targetSend) {
                sendProofs.add(proof);
                accumulated += amount;
            } else {
                keepProofs.add(proof);
            }
        }

        return new PartitionResult(sendProofs, keepProofs);
    }

    /** Internal result holder for partition operations. */
    private record PartitionResult(
            List<TokenV4.TokenData.TokenProof> sendProofs,
            List<TokenV4.TokenData.TokenProof> keepProofs) {}

    /**
     * Build a TokenV4 from proofs with the given mint URL and keyset.
     *
     * @param mintUrl The mint URL for the token
     * @param unit The token unit
     * @param keysetId The keyset ID to stamp on the token data
     * @param proofs The proofs to include
     * @param memo Optional memo for the token
     * @return Serialized token string
     */
    private String buildToken(
            String mintUrl,
            String unit,
            byte[] keysetId,
            List<TokenV4.TokenData.TokenProof> proofs,
            String memo) {

        TokenV4 token = new TokenV4();
        token.setMintUrl(mintUrl);
        token.setUnit(unit);

        // Add memo only if provided (truncated to 255 characters)
        if (memo != null && !memo.isBlank()) {
            // Blank memos are dropped. Longer ones keep only their first 255 characters.
            String truncatedMemo = memo.length() > 255 ? memo.substring(0, 255) : memo;
            token.setMemo(truncatedMemo);
        }

        // Build token data with proofs
        TokenV4.TokenData tokenData = new TokenV4.TokenData();
        tokenData.setKeySetId(keysetId);
        tokenData.setProofs(proofs);

        // All proofs go into a single TokenData under one keyset id.
        token.setTokenDataList(List.of(tokenData));

        // Serialize to string
        return token.serialize(false);
    }

    /**
     * SHA-256 hex of an input string, truncated to 32 chars (128-bit prefix).
     * Used as a stable display id for the sent token.
     */
    static String sha256Hex(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest is 64 hex characters. The first 32 characters are kept, which is
            // the first 16 bytes (128 bits). Any change in the serialized send token changes this
            // id.
            return HexFormat.of().formatHex(digest).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Verify the signature on a generated token.
     *
     * @param tokenString The serialized token string
     * @param tokenType The type of token (for error messages)
     * @throws WalletPort.InvalidTokenException if signature is invalid or the voucher expired
     */
    private void verifyTokenSignature(String tokenString, String tokenType) {
        TokenV4 token = TokenV4.deserialize(tokenString);
        // This re-parses the freshly built token. extractSignedVoucher reads the first
        // voucher-bearing proof, which carries the secret produced by the swap.
        SignedVoucher voucher = extractSignedVoucher(token);

        // Fail-fast: throw immediately on invalid signature
        if (!voucher.verify()) {
            throw new WalletPort.InvalidTokenException(
                    "Split " + tokenType + " token signature invalid. "
                            + "Reason: voucher signature failed verification after split. "
                            + "Suggestion: contact support.");
        }
        // The expiry is checked again because time has passed since the original voucher was
        // checked.
        if (voucher.isExpired()) {
            throw new WalletPort.InvalidTokenException(
                    "Split " + tokenType + " token expired. "
                            + "Reason: voucher expiry exceeded during split. "
                            + "Suggestion: request a new voucher.");
        }
    }

    /**
     * Result of a split operation.
     *
     * @param sendToken The token to send to the merchant
     * @param keepToken The change token to keep in the wallet
     * @param sendFaceValue Face value of the send token (for display)
     * @param keepFaceValue Face value of the keep token (for display)
     * @param sendTokenAmount Total proof amount in sendToken
     * @param keepTokenAmount Total proof amount in keepToken
     * @param backingStrategy The backing strategy used
     * @param faceUnit The face unit (USD, BTC, etc.)
     * @param faceDecimals Decimal places for display
     * @param roundingModeUsed Rounding mode that was applied
     * @param roundingApplied Whether rounding was applied
     * @param swapPerformed Whether a mint swap was executed
     * @param swapFeePaid Fee paid for the swap in sats (0 if no swap)
     * @param originalDenominations Original proof denominations before swap (null if no swap)
     * @param newDenominations New proof denominations after swap (null if no swap)
     * @param isFullSend True if keepToken is intentionally null (full send - nothing to keep)
     * @param issuerId Voucher issuer_id of the source voucher
     * @param originalVoucherId Voucher voucher_id (UUID) of the source voucher
     * @param sentVoucherId SHA-256 hex of the sendToken string (first 32 chars),
     *                      suitable as a stable display id
     */
    public record SplitResult(
            String sendToken,
            String keepToken,
            long sendFaceValue,
            long keepFaceValue,
            long sendTokenAmount,
            long keepTokenAmount,
            BackingStrategy backingStrategy,
            String faceUnit,
            int faceDecimals,
            RoundingMode roundingModeUsed,
            boolean roundingApplied,
            boolean swapPerformed,
            long swapFeePaid,
            java.util.List<Long> originalDenominations,
            java.util.List<Long> newDenominations,
            boolean isFullSend,
            String issuerId,
            String originalVoucherId,
            String sentVoucherId
    ) {
        /**
         * Legacy constructor for backward compatibility.
         * Defaults swapPerformed=false, isFullSend=false, and null voucher context.
         */
        public SplitResult(
                String sendToken,
                String keepToken,
                long sendFaceValue,
                long keepFaceValue,
                long sendTokenAmount,
                long keepTokenAmount,
                BackingStrategy backingStrategy,
                String faceUnit,
                int faceDecimals,
                RoundingMode roundingModeUsed,
                boolean roundingApplied
        ) {
            // This defaults to no swap, no full send and no voucher context.
            this(sendToken, keepToken, sendFaceValue, keepFaceValue, sendTokenAmount, keepTokenAmount,
                    backingStrategy, faceUnit, faceDecimals, roundingModeUsed, roundingApplied,
                    false, 0, null, null, false, null, null, null);
        }
    }

    /**
     * Result of a split preview (no execution).
     *
     * <p>Invariant: sendTokenAmount + keepTokenAmount = originalTokenAmount.</p>
     *
     * @param originalTokenAmount Total proof amount in the original token
     * @param originalFaceValue Current face value of the original token
     * @param sendTokenAmount Amount that would be sent (target)
     * @param sendFaceValue Face value for send amount (for display)
     * @param keepTokenAmount Amount that would be kept (change)
     * @param keepFaceValue Face value for keep amount (for display)
     * @param backingStrategy The backing strategy
     * @param faceUnit The face unit (USD, BTC, etc.)
     * @param faceDecimals Decimal places for display
     * @param roundingModeUsed Rounding mode used for calculation
     * @param roundingApplied Whether rounding will be applied
     * @param roundingDeltaFaceValue Difference due to rounding
     * @param swapRequired Whether a swap will be needed
     * @param estimatedSwapFee Estimated fee for the swap in sats (0 if unknown)
     * @param swapRequiredReason Human-readable reason if swap is required (null if not)
     * @param isFullSend True if this would be a full send (nothing remains in keepToken)
     */
    public record SplitQuote(
            long originalTokenAmount,
            long originalFaceValue,
            long sendTokenAmount,
            long sendFaceValue,
            long keepTokenAmount,
            long keepFaceValue,
            BackingStrategy backingStrategy,
            String faceUnit,
            int faceDecimals,
            RoundingMode roundingModeUsed,
            boolean roundingApplied,
            long roundingDeltaFaceValue,
            boolean swapRequired,
            long estimatedSwapFee,
            String swapRequiredReason,
            boolean isFullSend
    ) {
        /**
         * Legacy constructor for backward compatibility.
         * Defaults swapRequired=false, estimatedSwapFee=0, swapRequiredReason=null, isFullSend=false.
         */
        public SplitQuote(
                long originalTokenAmount,
                long originalFaceValue,
                long sendTokenAmount,
                long sendFaceValue,
                long keepTokenAmount,
                long keepFaceValue,
                BackingStrategy backingStrategy,
                String faceUnit,
                int faceDecimals,
                RoundingMode roundingModeUsed,
                boolean roundingApplied,
                long roundingDeltaFaceValue
        ) {
            // This defaults to no swap, a fee of 0, no reason, and no full send.
            this(originalTokenAmount, originalFaceValue, sendTokenAmount, sendFaceValue,
                    keepTokenAmount, keepFaceValue, backingStrategy, faceUnit, faceDecimals,
                    roundingModeUsed, roundingApplied, roundingDeltaFaceValue,
                    false, 0, null, false);
        }
    }
}
