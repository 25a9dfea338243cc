package xyz.lanlevio.gateway.rest.voucher;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.common.VoucherSecret;
import xyz.lanlevio.cashu.common.VoucherWellKnownSecret;
import xyz.lanlevio.cashu.common.WellKnownSecret;
import xyz.lanlevio.cashu.common.util.JsonUtils;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.api.service.voucher.TokenBackingCalculator;
import xyz.lanlevio.gateway.api.service.voucher.VoucherBackingConfig;
import xyz.lanlevio.gateway.rest.swap.MintSwapService;

/**
 * Calculator for voucher token splitting.
 *
 * <p>Allows splitting tokens into arbitrary amounts up to the total voucher face
 * value, with token-sat adjustment based on the issuance ratio.</p>
 *
 * <p>Supports hybrid fallback with mint swap:</p>
 * <ul>
 *   <li>Attempts deterministic denomination splitting first</li>
 *   <li>Falls back to mint swap when partitioning is impossible</li>
 *   <li>Configurable allow/reject policy via request parameter</li>
 * </ul>
 */
public class VoucherSplitCalculator {
    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherSplitCalculator.class);

    private final TokenBackingCalculator tokenBackingCalculator;
    private final SignedVoucherCodec signedVoucherCodec;
    private final DenominationCalculator denominationCalculator;
    private final ProofCompatibilityValidator proofCompatibilityValidator;
    private final SatAmountCalculator satAmountCalculator;
    private final MintSwapService mintSwapService;

    /**
     * Full constructor with all dependencies.
     *
     * @param tokenBackingCalculator Calculator for token-sat amounts
     * @param signedVoucherCodec Codec for voucher encoding/decoding
     * @param denominationCalculator Calculator for optimal denominations
     * @param proofCompatibilityValidator Validator for proof compatibility
     * @param satAmountCalculator Calculator for accurate sat amounts
     * @param mintSwapService Service for mint swap fallback
     */
    public VoucherSplitCalculator(
            TokenBackingCalculator tokenBackingCalculator,
            SignedVoucherCodec signedVoucherCodec,
            DenominationCalculator denominationCalculator,
            ProofCompatibilityValidator proofCompatibilityValidator,
            SatAmountCalculator satAmountCalculator,
            MintSwapService mintSwapService) {
        this.tokenBackingCalculator = Objects.requireNonNull(tokenBackingCalculator, "tokenBackingCalculator");
        this.signedVoucherCodec = Objects.requireNonNull(signedVoucherCodec, "signedVoucherCodec");
        this.denominationCalculator = Objects.requireNonNull(denominationCalculator, "denominationCalculator");
        this.proofCompatibilityValidator = Objects.requireNonNull(proofCompatibilityValidator, "proofCompatibilityValidator");
        this.satAmountCalculator = Objects.requireNonNull(satAmountCalculator, "satAmountCalculator");
        // Null disables the swap fallback. previewSplit then reports no fee, and applySplit
        // rejects splits that need a swap.
        this.mintSwapService = mintSwapService; // Nullable - swap fallback may not be configured
    }

    /**
     * Legacy constructor for backwards compatibility.
     * Deprecated: Use full constructor with MintSwapService.
     */
    @Deprecated
    public VoucherSplitCalculator(TokenBackingCalculator tokenBackingCalculator,
                                   SignedVoucherCodec signedVoucherCodec) {
        // Passes a null swap service, so this instance can only perform splits that partition the
        // existing proofs exactly.
        this(tokenBackingCalculator,
             signedVoucherCodec,
             new DefaultDenominationCalculator(),
             new DefaultProofCompatibilityValidator(signedVoucherCodec),
             new DefaultSatAmountCalculator(),
             null); // No swap service in legacy constructor
    }

    /**
     * Holder for split preview quote.
     *
     * @param swapRequired True when per-proof split is impossible and includes swap
     * @param estimatedSwapFee Estimated mint swap fee (if swap required)
     * @param swapRequiredReason Reason for swap requirement
     * @param isFullSend True if this is a full-send (exact voucher amount, no keep)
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
            VoucherBackingConfig.RoundingMode roundingModeUsed,
            boolean roundingApplied,
            long roundingDeltaFaceValue,
            boolean swapRequired,
            long estimatedSwapFee,
            String swapRequiredReason,
            boolean isFullSend
    ) {
        /**
         * Constructor for backwards compatibility (no swap info).
         */
        public SplitQuote(long originalTokenAmount, long originalFaceValue,
                          long sendTokenAmount, long sendFaceValue,
                          long keepTokenAmount, long keepFaceValue,
                          BackingStrategy backingStrategy, String faceUnit, int faceDecimals,
                          VoucherBackingConfig.RoundingMode roundingModeUsed,
                          boolean roundingApplied, long roundingDeltaFaceValue) {
            // Defaults the swap fields to no swap, zero fee and no reason, and marks the quote as
            // not a full send.
            this(originalTokenAmount, originalFaceValue, sendTokenAmount, sendFaceValue,
                 keepTokenAmount, keepFaceValue, backingStrategy, faceUnit, faceDecimals,
                 roundingModeUsed, roundingApplied, roundingDeltaFaceValue,
                 false, 0L, null, false);
        }
    }

    /**
     * Holder for split result with minted tokens.
     *
     * @param swapPerformed True if mint swap was required and executed
     * @param swapFeePaid Mint swap fee paid (0 if no swap)
     * @param originalDenominations Original token denominations before swap
     * @param newDenominations New denominations after swap
     * @param isFullSend True if this was a full-send (entire token, no keep token)
     * @param issuerId Issuer ID from the voucher metadata
     * @param originalVoucherId Original voucher ID from before split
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
            VoucherBackingConfig.RoundingMode roundingModeUsed,
            boolean roundingApplied,
            boolean swapPerformed,
            long swapFeePaid,
            List<Long> originalDenominations,
            List<Long> newDenominations,
            boolean isFullSend,
            String issuerId,
            String originalVoucherId
    ) {
        /**
         * Constructor for backwards compatibility (no swap info).
         */
        public SplitResult(String sendToken, String keepToken,
                           long sendFaceValue, long keepFaceValue,
                           long sendTokenAmount, long keepTokenAmount,
                           BackingStrategy backingStrategy, String faceUnit, int faceDecimals,
                           VoucherBackingConfig.RoundingMode roundingModeUsed,
                           boolean roundingApplied) {
            // Defaults to no swap, zero fee, null denomination lists, not a full send, and null
            // issuer and voucher IDs.
            this(sendToken, keepToken, sendFaceValue, keepFaceValue,
                 sendTokenAmount, keepTokenAmount, backingStrategy, faceUnit, faceDecimals,
                 roundingModeUsed, roundingApplied, false, 0L, null, null, false, null, null);
        }
    }

    /**
     * Preview a voucher split operation.
     *
     * @param tokenString Voucher token to split
     * @param requestedFaceValue Requested send amount in face units
     * @param roundingOverride Optional rounding mode override
     * @return Split quote with detailed amounts
     * @throws WalletPort.InvalidTokenException if token invalid or split unsafe
     */
    public SplitQuote previewSplit(String tokenString, long requestedFaceValue,
                                    VoucherBackingConfig.RoundingMode roundingOverride) {
        // Zero and negative amounts are rejected before the token is parsed.
        if (requestedFaceValue <= 0) {
            throw new WalletPort.InvalidTokenException(
                    "Requested split value invalid. Reason: requestedFaceValue must be positive. "
                            + "Suggestion: retry with a value greater than zero.");
        }

        // Deserialize and extract voucher
        TokenV4 token = TokenV4.deserialize(tokenString);
        // The voucher must be extracted first, since the backing strategy and issuance ratio come
        // from its secret.
        SignedVoucher signedVoucher = extractSignedVoucher(token);
        VoucherSecret secret = signedVoucher.getSecret();

        // Reject backing strategies that cannot be split
        BackingStrategy backingStrategy = BackingStrategy.valueOf(secret.getBackingStrategy());
        // valueOf throws IllegalArgumentException for an unknown strategy name. In applySplit that
        // is caught by the generic handler and reported as a WalletOperationException.
        if (!backingStrategy.isSplittable()) {
            throw new UnsplittableVoucherException(backingStrategy);
        }

        // Get total available token amount
        List<Long> proofAmounts = token.getTokenDataList().stream()
                .filter(td -> td.getProofs() != null)
                .flatMap(td -> td.getProofs().stream())
                .filter(p -> p.getAmount() != null)
                .map(p -> (long) p.getAmount().intValue())
                .toList();
        long availableTokenAmount = proofAmounts.stream().mapToLong(Long::longValue).sum();

        // Calculate original face value
        double issuanceRatio = secret.getIssuanceRatio();
        // Face value is sats times ratio, rounded to the nearest unit. For example, 100 sats at
        // ratio 1.5 gives 150.
        long originalFaceValue = Math.round(availableTokenAmount * issuanceRatio);

        // Calculate ideal token amount to send (before rounding)
        // sendSats = requestedFaceValue / issuanceRatio
        double idealSats = requestedFaceValue / issuanceRatio;

        // Apply rounding mode
        VoucherBackingConfig.RoundingMode rounding = roundingOverride != null ? roundingOverride : tokenBackingCalculator.getRoundingMode();
        long satsToSend = applyRounding(idealSats, rounding);

        // Validate sufficient balance
        if (satsToSend > availableTokenAmount) {
            // Same value as originalFaceValue; it is reported in face units so the error compares
            // like with like.
            long availableFaceValue = Math.round(availableTokenAmount * issuanceRatio);
            throw new WalletPort.InsufficientBalanceException(requestedFaceValue, availableFaceValue);
        }

        // Full-send semantics: when requested amount equals (or rounds to) total available,
        // send entire token with no keep output.
        boolean isFullSend = satsToSend >= availableTokenAmount;
        if (isFullSend) {
            satsToSend = availableTokenAmount;
        }

        // Calculate keep amount (remainder)
        long keepTokenAmount = availableTokenAmount - satsToSend;

        // Calculate actual face values
        long sendFaceValue = tokenBackingCalculator.calculateFaceValue(satsToSend, issuanceRatio);
        long keepFaceValue = tokenBackingCalculator.calculateFaceValue(keepTokenAmount, issuanceRatio);

        // Calculate rounding delta
        long roundingDelta = requestedFaceValue - sendFaceValue;
        boolean roundingApplied = (roundingDelta != 0);

        // Check if exact partition is possible
        // If not, swap will be required
        boolean canPartition = denominationCalculator.canPartitionExactly(proofAmounts, satsToSend);
        boolean swapRequired = !canPartition;
        long estimatedSwapFee = 0;
        String swapReason = null;

        if (swapRequired) {
            swapReason = String.format(
                    "Proofs %s cannot be partitioned to exactly %d sats",
                    proofAmounts, satsToSend);

            // Query swap fee if mint swap service is available
            if (mintSwapService != null) {
                try {
                    // Sized on the whole token because a swap consumes all proofs.
                    estimatedSwapFee = mintSwapService.getSwapFee(token.getMintUrl(), availableTokenAmount);
                } catch (Exception e) {
                    // A failed fee query leaves estimatedSwapFee at 0, so a zero fee with
                    // swapRequired true can mean the fee is unknown.
                    LOGGER.warn("voucher_split_preview swap_fee_query_failed mint_url={} error={}",
                            token.getMintUrl(), e.getMessage());
                    // Swap fee is informational - don't fail preview
                }
            }

            LOGGER.debug("voucher_split_preview swap_required target_sats={} proof_amounts={} reason={}",
                    satsToSend, proofAmounts, swapReason);
        }

        return new SplitQuote(
                availableTokenAmount,
                originalFaceValue,
                satsToSend,
                sendFaceValue,
                keepTokenAmount,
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
     * Extracts SignedVoucher from TokenV4 proofs.
     * <p>
     * Handles two secret formats:
     * <ul>
     *   <li>NUT-10 format: {@code ["VOUCHER", {"data": "base64(signedVoucherBytes)", ...}]}</li>
     *   <li>Legacy format: Base64 encoded binary data</li>
     * </ul>
     * </p>
     *
     * @return The first valid SignedVoucher found
     * @throws WalletPort.InvalidTokenException if no valid voucher found
     */
    private SignedVoucher extractSignedVoucher(TokenV4 token) {
        // This guard also ensures getTokenDataList is non-null for the later loops in
        // extractKeysetId and collectAllProofs.
        if (token.getTokenDataList() == null || token.getTokenDataList().isEmpty()) {
            throw new WalletPort.InvalidTokenException(
                    "Voucher token is invalid. Reason: token contains no proofs. "
                            + "Suggestion: request a new voucher token.");
        }

        int proofCount = 0;
        for (TokenV4.TokenData tokenData : token.getTokenDataList()) {
            if (tokenData.getProofs() == null) {
                continue;
            }
            for (TokenV4.TokenData.TokenProof proof : tokenData.getProofs()) {
                proofCount++;
                String secretString = proof.getSecret();
                if (secretString == null || secretString.isBlank()) {
                    // proofCount is 1-based and counts every proof seen, including skipped ones.
                    LOGGER.warn("voucher_split_calculator proof_has_empty_secret proof_index={}", proofCount);
                    continue;
                }

                // Log the secret format for debugging
                String secretPreview = secretString.length() > 100 ? secretString.substring(0, 100) + "..." : secretString;
                LOGGER.debug("voucher_split_calculator checking_proof proof_index={} secret_length={} secret_preview={}",
                        proofCount, secretString.length(), secretPreview);

                // The first proof whose secret yields a voucher decides the outcome. A failed
                // signature or an expired voucher throws at once, and later proofs are never
                // tried. Only an IllegalArgumentException, which Base64 decoding raises on
                // malformed input, moves on to the next proof.
                try {
                    // Try NUT-10 JSON format first: ["VOUCHER", {...}]
                    SignedVoucher signedVoucher = tryExtractFromNut10Secret(secretString);
                    if (signedVoucher != null) {
                        if (!signedVoucher.verify()) {
                            throw new WalletPort.InvalidTokenException(
                                    "Voucher token signature invalid. Reason: voucher signature failed verification. "
                                            + "Suggestion: request a new voucher from the issuer.");
                        }
                        if (signedVoucher.isExpired()) {
                            throw new WalletPort.InvalidTokenException(
                                    "Voucher token expired. Reason: voucher expiry exceeded. "
                                            + "Suggestion: request a new voucher.");
                        }
                        LOGGER.debug("voucher_split_calculator extracted_voucher_from_nut10_secret");
                        return signedVoucher;
                    }

                    // Fallback: try legacy Base64 binary format
                    byte[] secretBytes = Base64.getDecoder().decode(secretString);
                    signedVoucher = signedVoucherCodec.deserialize(secretBytes);
                    if (!signedVoucher.verify()) {
                        throw new WalletPort.InvalidTokenException(
                                "Voucher token signature invalid. Reason: voucher signature failed verification. "
                                        + "Suggestion: request a new voucher from the issuer.");
                    }
                    if (signedVoucher.isExpired()) {
                        throw new WalletPort.InvalidTokenException(
                                "Voucher token expired. Reason: voucher expiry exceeded. "
                                        + "Suggestion: request a new voucher.");
                    }
                    return signedVoucher;
                } catch (IllegalArgumentException e) {
                    LOGGER.debug("voucher_split_calculator proof_parse_failed proof_index={} error={}",
                            proofCount, e.getMessage());
                    // Try next proof
                }
            }
        }

        LOGGER.error("voucher_split_calculator no_voucher_metadata_found proof_count={}", proofCount);
        throw new WalletPort.InvalidTokenException(
                "Voucher token missing voucher metadata. Reason: no SignedVoucher found in "
                        + proofCount + " proof(s). Suggestion: use a voucher issued after backing strategy rollout.");
    }

    /**
     * Attempts to extract a SignedVoucher from a NUT-10 JSON secret.
     * <p>
     * NUT-10 voucher secrets have the format:
     * {@code ["VOUCHER", {"data": "base64EncodedSignedVoucher"}]}
     * </p>
     *
     * @return The extracted SignedVoucher, or null if this isn't a NUT-10 voucher secret
     */
    private SignedVoucher tryExtractFromNut10Secret(String secretString) {
        // Every failure here returns null, so a malformed JSON secret is not an error by itself.
        // It falls through to the Base64 path in extractSignedVoucher.
        try {
            // Secrets that do not start with '[' skip the JSON parse and go straight to the legacy
            // format.
            if (!secretString.startsWith("[")) {
                return null;
            }

            WellKnownSecret wellKnownSecret = JsonUtils.JSON_MAPPER
                    .readValue(secretString, WellKnownSecret.class);

            if (wellKnownSecret.getKind() != WellKnownSecret.Kind.VOUCHER) {
                return null;
            }

            byte[] voucherData = wellKnownSecret.getData();
            if (voucherData == null || voucherData.length == 0) {
                return null;
            }

            // 32-byte data is a hash reference, not an embedded voucher
            if (voucherData.length == 32) {
                LOGGER.debug("voucher_split_calculator skipping_hash_reference data_length=32");
                return null;
            }

            return signedVoucherCodec.deserialize(voucherData);
        } catch (Exception e) {
            LOGGER.debug("voucher_split_calculator nut10_parse_failed reason={}", e.getMessage());
            return null;
        }
    }

    /**
     * Applies rounding to ideal sat amount.
     */
    private long applyRounding(double idealSats, VoucherBackingConfig.RoundingMode rounding) {
        return switch (rounding) {
            case FLOOR -> (long) Math.floor(idealSats);
            case CEIL -> (long) Math.ceil(idealSats);
            case ROUND -> Math.round(idealSats);
        };
    }

    /**
     * Apply a voucher split operation, allowing mint swap fallback.
     *
     * @param tokenString Original voucher token to split
     * @param requestedFaceValue Requested send amount in face units
     * @param roundingOverride Optional rounding mode override
     * @param memo Optional memo for the send token
     * @return Split result with both send and keep tokens
     * @throws WalletPort.InvalidTokenException if token invalid or split unsafe
     * @throws WalletPort.WalletOperationException if mint operation fails
     */
    public SplitResult applySplit(String tokenString, long requestedFaceValue,
                                   VoucherBackingConfig.RoundingMode roundingOverride,
                                   String memo) {
        return applySplit(tokenString, requestedFaceValue, roundingOverride, memo, true);
    }

    /**
     * Apply a voucher split operation.
     *
     * <p>Implements hybrid fallback with mint swap:</p>
     * <ol>
     *   <li>Calculate send/keep amounts using ratio logic</li>
     *   <li>Try deterministic partitioning of original proofs</li>
     *   <li>If partition impossible and allowSwap=true, perform mint swap</li>
     *   <li>If partition impossible and allowSwap=false, reject with error</li>
     * </ol>
     *
     * @param tokenString Original voucher token to split
     * @param requestedFaceValue Requested send amount in face units
     * @param roundingOverride Optional rounding mode override
     * @param memo Optional memo for the send token
     * @param allowSwap Whether to allow mint swap fallback for non-partitionable proofs
     * @return Split result with both send and keep tokens
     * @throws WalletPort.InvalidTokenException if token invalid or split unsafe
     * @throws WalletPort.WalletOperationException if mint operation fails
     */
    public SplitResult applySplit(String tokenString, long requestedFaceValue,
                                   VoucherBackingConfig.RoundingMode roundingOverride,
                                   String memo, boolean allowSwap) {
        // Step 1: Preview to determine amounts
        SplitQuote quote;
        try {
            // Preview runs first so that invalid amounts, unsplittable strategies and bad vouchers
            // fail before anything reaches the mint.
            quote = previewSplit(tokenString, requestedFaceValue, roundingOverride);
        } catch (WalletPort.InvalidTokenException | UnsplittableVoucherException | WalletPort.InsufficientBalanceException e) {
            // Propagate known application exceptions
            throw e;
        } catch (Exception e) {
            LOGGER.error("voucher_split_preview_failed requested_face_value={} error={}",
                    requestedFaceValue, e.getMessage(), e);
            throw new WalletPort.WalletOperationException(
                    "Split preview failed. Reason: " + e.getMessage() + ". "
                            + "Suggestion: verify the token is valid and contains voucher metadata.");
        }

        // Step 2: Extract original token components
        TokenV4 originalToken;
        try {
            // The token is parsed a second time because the quote holds only amounts, not the
            // proofs and keyset needed to build outputs.
            originalToken = TokenV4.deserialize(tokenString);
        } catch (Exception e) {
            LOGGER.error("voucher_split_token_deserialize_failed error={}", e.getMessage(), e);
            throw new WalletPort.InvalidTokenException(
                    "Token deserialization failed. Reason: " + e.getMessage() + ". "
                            + "Suggestion: verify the token format is valid.");
        }

        SignedVoucher signedVoucher;
        try {
            // The voucher is extracted again to serialize it into swapped proofs and to read the
            // issuer and voucher IDs.
            signedVoucher = extractSignedVoucher(originalToken);
        } catch (WalletPort.InvalidTokenException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("voucher_split_extract_voucher_failed error={}", e.getMessage(), e);
            throw new WalletPort.InvalidTokenException(
                    "Voucher extraction failed. Reason: " + e.getMessage() + ". "
                            + "Suggestion: verify the token contains valid voucher metadata.");
        }

        String mintUrl = originalToken.getMintUrl();
        String unit = originalToken.getUnit();

        // Get keyset ID from first token data that has one
        byte[] keySetId = extractKeysetId(originalToken);

        // Collect all original proofs and denominations
        List<TokenV4.TokenData.TokenProof> originalProofs = collectAllProofs(originalToken);
        // Kept to report the pre-swap denominations; the result carries them only when a swap was
        // performed.
        List<Long> originalDenominations = originalProofs.stream()
                .map(p -> p.getAmount() != null ? (long) p.getAmount().intValue() : 0L)
                .toList();

        long targetSendAmount = quote.sendTokenAmount();
        long targetKeepAmount = quote.keepTokenAmount();

        // Get the voucher bytes for attaching to all proofs
        byte[] signedVoucherBytes = signedVoucherCodec.serialize(signedVoucher);

        boolean swapPerformed = false;
        long swapFeePaid = 0;
        List<Long> newDenominations = null;
        List<TokenV4.TokenData.TokenProof> allProofs;

        // Step 3: Check if swap is required
        if (quote.swapRequired()) {
            // Respect allowSwap setting
            if (!allowSwap) {
                // A non-partitionable split with allowSwap false is rejected before any mint call,
                // so the original proofs stay untouched.
                throw new WalletPort.InvalidTokenException(
                        "Split requires mint swap but swap is disabled in request. "
                                + "Reason: proofs cannot be partitioned to exactly " + targetSendAmount + " sats. "
                                + "Suggestion: set allow_swap=true or use a different split amount.");
            }

            // Instances built with the deprecated two-argument constructor have no swap service.
            // Any split needing a swap always ends here for them.
            if (mintSwapService == null) {
                throw new WalletPort.InvalidTokenException(
                        "Split requires mint swap but swap service is not configured. "
                                + "Reason: proofs cannot be partitioned to exactly " + targetSendAmount + " sats. "
                                + "Suggestion: configure mint swap service or use a different split amount.");
            }

            LOGGER.info("voucher_split_execute performing_swap mint_url={} send_sats={} keep_sats={}",
                    mintUrl, targetSendAmount, targetKeepAmount);

            // Calculate optimal target denominations for the new proofs
            List<Long> sendDenoms = denominationCalculator.calculateOptimal(targetSendAmount);
            List<Long> keepDenoms = denominationCalculator.calculateOptimal(targetKeepAmount);
            // Send denominations come first and keep denominations follow, so the swapped proofs
            // hold a subset summing exactly to targetSendAmount. This lets findExactPartition
            // below succeed in the normal case.
            List<Long> allDenoms = new ArrayList<>();
            allDenoms.addAll(sendDenoms);
            allDenoms.addAll(keepDenoms);

            // Secret generator that attaches voucher to every proof
            Function<Long, String> secretGenerator = amount -> {
                VoucherWellKnownSecret nut10Secret = new VoucherWellKnownSecret(signedVoucherBytes);
                return nut10Secret.toString();
            };

            try {
                // The reported fee is this pre-swap quote; it is not read from the swap's result.
                swapFeePaid = mintSwapService.getSwapFee(mintUrl, quote.originalTokenAmount());

                // The swap consumes every original proof, not only the ones being sent. That is
                // why the fee is quoted against the whole originalTokenAmount.
                allProofs = mintSwapService.swap(
                        mintUrl,
                        originalProofs,
                        allDenoms,
                        keySetId,
                        secretGenerator);

            } catch (MintSwapService.MintUnavailableException e) {
                LOGGER.error("voucher_split_swap_mint_unavailable mint_url={} error={}", mintUrl, e.getMessage(), e);
                throw new WalletPort.WalletOperationException(
                        "Split swap failed. Reason: mint unavailable (" + e.getMessage() + "). "
                                + "Suggestion: try again later or contact the mint operator.");
            } catch (MintSwapService.SwapRejectedException e) {
                LOGGER.error("voucher_split_swap_rejected mint_url={} error={}", mintUrl, e.getMessage(), e);
                throw new WalletPort.WalletOperationException(
                        "Split swap rejected. Reason: " + e.getMessage() + ". "
                                + "Suggestion: verify proofs are valid and not already spent.");
            } catch (Exception e) {
                LOGGER.error("voucher_split_swap_failed mint_url={} error={}", mintUrl, e.getMessage(), e);
                throw new WalletPort.WalletOperationException(
                        "Split swap failed. Reason: " + e.getMessage() + ". "
                                + "Suggestion: check mint connectivity and try again.");
            }

            swapPerformed = true;
            // Read from the mint's returned proofs rather than from allDenoms, so the result
            // reflects what was actually issued.
            newDenominations = allProofs.stream()
                    .map(p -> p.getAmount() != null ? (long) p.getAmount().intValue() : 0L)
                    .toList();
            LOGGER.info("voucher_split_execute swap_completed new_proof_count={} new_denominations={}",
                    allProofs.size(), newDenominations);
        } else {
            // Use original proofs if no swap needed
            allProofs = new ArrayList<>(originalProofs);
        }

        // Step 4: Partition proofs (send/keep)
        List<Long> proofAmounts = allProofs.stream()
                .map(p -> p.getAmount() != null ? (long) p.getAmount().intValue() : 0L)
                .toList();

        Optional<List<Integer>> sendIndicesOpt = denominationCalculator.findExactPartition(
                proofAmounts, targetSendAmount);

        List<TokenV4.TokenData.TokenProof> sendProofs;
        List<TokenV4.TokenData.TokenProof> keepProofs;

        // Indices point into allProofs. A proof's position in the list, not its amount, decides
        // where it goes.
        if (sendIndicesOpt.isPresent()) {
            List<Integer> sendIndices = sendIndicesOpt.get();
            sendProofs = selectByIndices(allProofs, sendIndices);
            keepProofs = remainder(allProofs, sendIndices);
        } else {
            // Fallback when no exact partition exists
            LOGGER.warn("voucher_split_execute partition_fallback expected_partition_after_swap");

            PartitionResult partition = greedyPartition(allProofs, targetSendAmount, signedVoucherBytes);
            sendProofs = partition.sendProofs;
            keepProofs = partition.keepProofs;
        }

        // Can happen when rounding leaves a target of 0 sats, or when the greedy fallback finds no
        // proof small enough to fit.
        if (sendProofs.isEmpty()) {
            throw new WalletPort.InvalidTokenException(
                    "Split would result in empty send token. "
                            + "Reason: requested amount too small for available denominations. "
                            + "Suggestion: request a larger split amount or use the full voucher.");
        }

        // Full-send split results in an empty keep token — this is valid, not an error.
        // Only throw if keepProofs is empty AND we didn't intend a full-send.
        boolean isFullSend = quote.isFullSend();
        // Only a full send may leave nothing to keep; any other split must return change to the
        // holder.
        if (keepProofs.isEmpty() && !isFullSend) {
            throw new WalletPort.InvalidTokenException(
                    "Split would result in empty keep token. "
                            + "Reason: requested amount equals or exceeds total voucher value. "
                            + "Suggestion: request a smaller split amount to keep a portion, "
                            + "or send the full voucher instead.");
        }

        // Step 5: Build output tokens
        // Full-send: keep token is null — only build the send token.
        String sendToken;
        String keepToken;
        try {
            sendToken = buildToken(mintUrl, unit, keySetId, sendProofs, memo);
            // A full send returns a null keep token, whatever keepProofs contains.
            keepToken = isFullSend ? null : buildToken(mintUrl, unit, keySetId, keepProofs, null);
        } catch (Exception e) {
            LOGGER.error("voucher_split_token_build_failed send_proofs={} keep_proofs={} error={}",
                    sendProofs.size(), keepProofs.size(), e.getMessage(), e);
            throw new WalletPort.WalletOperationException(
                    "Split token creation failed. Reason: " + e.getMessage() + ". "
                            + "Suggestion: contact support with the error details.");
        }

        // Step 6: Verify signatures on minted tokens after swap
        if (swapPerformed) {
            // extractSignedVoucher checks only the first voucher-bearing proof in the token, not
            // every proof.
            verifyTokenSignature(sendToken, "send");
            if (keepToken != null) {
                verifyTokenSignature(keepToken, "keep");
            }
        }

        // Calculate actual token amounts from partition, not from the quote
        long actualSendAmount = sendProofs.stream()
                .mapToLong(p -> p.getAmount() != null ? p.getAmount().intValue() : 0L)
                .sum();
        long actualKeepAmount = keepProofs.stream()
                .mapToLong(p -> p.getAmount() != null ? p.getAmount().intValue() : 0L)
                .sum();

        // Log split operation summary
        String issuerId = signedVoucher.getSecret().getIssuerId();
        UUID voucherUuid = signedVoucher.getSecret().getVoucherId();
        String originalVoucherId = voucherUuid != null ? voucherUuid.toString() : null;
        LOGGER.info(
                "voucher_split_execute backing_strategy={} send_token_amount={} keep_token_amount={} "
                        + "swap_performed={} swap_fee={} is_full_send={} issuer_id={} voucher_id={} result=success",
                quote.backingStrategy(),
                actualSendAmount,
                actualKeepAmount,
                swapPerformed,
                swapFeePaid,
                isFullSend,
                issuerId,
                originalVoucherId);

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
                originalVoucherId
        );
    }

    /**
     * Extracts keyset ID from token data.
     */
    private byte[] extractKeysetId(TokenV4 token) {
        // The first non-null keyset ID is used for both outputs, even if the source token had
        // several token data entries.
        for (TokenV4.TokenData data : token.getTokenDataList()) {
            if (data.getKeySetId() != null) {
                return data.getKeySetId();
            }
        }
        throw new WalletPort.InvalidTokenException(
                "Voucher token missing keyset ID. Reason: no keyset ID found in token data. "
                        + "Suggestion: request a new voucher token.");
    }

    /**
     * Collects all proofs from all token data entries.
     */
    private List<TokenV4.TokenData.TokenProof> collectAllProofs(TokenV4 token) {
        List<TokenV4.TokenData.TokenProof> proofs = new ArrayList<>();
        for (TokenV4.TokenData data : token.getTokenDataList()) {
            if (data.getProofs() != null) {
                proofs.addAll(data.getProofs());
            }
        }
        return proofs;
    }

    /**
     * Selects proofs by index.
     */
    private List<TokenV4.TokenData.TokenProof> selectByIndices(
            List<TokenV4.TokenData.TokenProof> proofs, List<Integer> indices) {
        List<TokenV4.TokenData.TokenProof> selected = new ArrayList<>();
        // Indices must be valid positions in proofs; an out-of-range index throws
        // IndexOutOfBoundsException.
        for (int idx : indices) {
            selected.add(proofs.get(idx));
        }
        return selected;
    }

    /**
     * Returns remainder proofs (not in selected indices).
     */
    private List<TokenV4.TokenData.TokenProof> remainder(
            List<TokenV4.TokenData.TokenProof> proofs, List<Integer> selectedIndices) {
        List<TokenV4.TokenData.TokenProof> remaining = new ArrayList<>();
        for (int i = 0; i < proofs.size(); i++) {
            // An index missing from selectedIndices puts the proof in keep; duplicate indices do
            // not change the result here.
            if (!selectedIndices.contains(i)) {
                remaining.add(proofs.get(i));
            }
        }
        return remaining;
    }

    /**
     * Simple greedy partition when exact denomination match isn't possible.
     * Takes proofs in their given order while they still fit the target.
     *
     * @param proofs Proofs to partition
     * @param targetSend Target send amount
     * @param signedVoucherBytes Voucher bytes for all proofs
     * @return Partition result with send and keep proofs
     */
    private PartitionResult greedyPartition(
            List<TokenV4.TokenData.TokenProof> proofs,
            long targetSend,
            byte[] signedVoucherBytes) {

        List<TokenV4.TokenData.TokenProof> sendProofs = new ArrayList<>();
        List<TokenV4.TokenData.TokenProof> keepProofs = new ArrayList<>();
        long accumulated = 0;

        for (TokenV4.TokenData.TokenProof proof : proofs) {
            long amount = proof.getAmount() != null ? proof.getAmount().intValue() : 0L;

            // A proof joins send only while the running total stays at or under the target, so the
            // send total never exceeds targetSend but can fall short of it. With proofs [4, 2, 1]
            // and a target of 5 it takes 4, skips 2 and takes 1, giving 5. In the order [2, 4, 1]
            // it takes 2 and 1 and stops at 3. Once the target is reached, even zero-amount proofs
            // go to keep.
            if (accumulated < targetSend && accumulated + amount <= targetSend) {
                sendProofs.add(proof);
                accumulated += amount;
            } else {
                keepProofs.add(proof);
            }
        }

        return new PartitionResult(sendProofs, keepProofs);
    }

    /**
     * Result of greedy partition.
     */
    private record PartitionResult(
            List<TokenV4.TokenData.TokenProof> sendProofs,
            List<TokenV4.TokenData.TokenProof> keepProofs
    ) {}

    /**
     * Builds a TokenV4 string from proofs.
     *
     * @param mintUrl Mint URL
     * @param unit Currency unit
     * @param keySetId Keyset ID
     * @param proofs Proofs to include
     * @param memo Optional memo (truncated to 255 chars)
     * @return Serialized token string
     */
    private String buildToken(String mintUrl, String unit, byte[] keySetId,
                               List<TokenV4.TokenData.TokenProof> proofs, String memo) {
        TokenV4 token = new TokenV4();
        token.setMintUrl(mintUrl);
        token.setUnit(unit);
        if (memo != null && !memo.isBlank()) {
            // Memo is limited to 255 characters
            String truncatedMemo = memo.length() > 255 ? memo.substring(0, 255) : memo;
            token.setMemo(truncatedMemo);
        }

        TokenV4.TokenData tokenData = new TokenV4.TokenData();
        tokenData.setKeySetId(keySetId);
        tokenData.setProofs(proofs);

        // All proofs go into a single token data entry under one keyset ID.
        token.setTokenDataList(List.of(tokenData));

        return token.serialize(false);
    }

    /**
     * Verifies that a minted token has a valid voucher signature.
     * <p>
     * Validates that tokens produced after mint swap
     * contain valid signed vouchers with correct signatures and metadata.
     * </p>
     *
     * @param tokenString Serialized token to verify
     * @param tokenType Type of token ("send" or "keep") for error messages
     * @throws WalletPort.InvalidTokenException if voucher is invalid or signature verification fails
     */
    private void verifyTokenSignature(String tokenString, String tokenType) {
        // Extract voucher from the token
        TokenV4 token = TokenV4.deserialize(tokenString);
        // Extraction already verifies and checks expiry, so its own exceptions come first. The
        // checks below repeat them with messages that name the send or keep token.
        SignedVoucher voucher = extractSignedVoucher(token);

        // Verify signature
        if (!voucher.verify()) {
            throw new WalletPort.InvalidTokenException(
                    "Split " + tokenType + " token signature invalid. "
                            + "Reason: voucher signature failed verification after split. "
                            + "Suggestion: contact support.");
        }

        // Verify expiry (voucher could have expired between operations)
        if (voucher.isExpired()) {
            throw new WalletPort.InvalidTokenException(
                    "Split " + tokenType + " token expired. "
                            + "Reason: voucher expiry exceeded during split. "
                            + "Suggestion: request a new voucher.");
        }
    }
}
