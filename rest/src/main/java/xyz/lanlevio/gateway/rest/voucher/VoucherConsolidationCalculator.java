package xyz.lanlevio.gateway.rest.voucher;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.common.VoucherSecret;
import xyz.lanlevio.cashu.common.WellKnownSecret;
import xyz.lanlevio.cashu.common.util.JsonUtils;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;
import xyz.lanlevio.cashu.voucher.domain.VoucherSignatureService;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.port.WalletPort;

/**
 * Service for consolidating multiple vouchers into one.
 *
 * <p>Executes voucher consolidation by:</p>
 * <ul>
 *   <li>Validating all vouchers have compatible parameters</li>
 *   <li>Recalculating issuance ratio for consolidated backing</li>
 *   <li>Signing a new consolidated voucher</li>
 * </ul>
 *
 * @see xyz.lanlevio.cashu.common.TokenV4
 */
public class VoucherConsolidationCalculator {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherConsolidationCalculator.class);

    private final SignedVoucherCodec signedVoucherCodec;

    /**
     * Creates a new VoucherConsolidationCalculator.
     *
     * @param signedVoucherCodec Codec for deserializing SignedVoucher from proof secrets
     */
    public VoucherConsolidationCalculator(SignedVoucherCodec signedVoucherCodec) {
        // The codec both decodes vouchers found in proof secrets and encodes the newly signed
        // voucher.
        this.signedVoucherCodec = Objects.requireNonNull(signedVoucherCodec, "signedVoucherCodec");
    }

    /**
     * Previews consolidation of multiple vouchers into one.
     *
     * @param tokens List of TokenV4 strings to consolidate
     * @return ConsolidationPreview with metadata for user confirmation
     * @throws WalletPort.VoucherConsolidationException if vouchers are incompatible
     */
    public ConsolidationPreview previewConsolidation(List<String> tokens) {
        // A null list or one with fewer than two tokens is rejected before any parsing.
        if (tokens == null || tokens.size() < 2) {
            throw new WalletPort.VoucherConsolidationException(
                    "Consolidation failed. Reason: at least 2 tokens required. "
                            + "Suggestion: provide multiple vouchers to consolidate."
            );
        }

        // Parse and validate each token
        List<VoucherData> voucherDataList = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            String tokenString = tokens.get(i);
            if (tokenString == null || tokenString.isBlank()) {
                throw new WalletPort.InvalidTokenException(
                        "Consolidation failed. Reason: token at index " + i + " is blank. "
                                + "Suggestion: provide valid tokens."
                );
            }

            try {
                TokenV4 token = TokenV4.deserialize(tokenString);
                SignedVoucher signedVoucher = extractSignedVoucher(token);

                // Calculate token amount (sum of all proofs)
                long tokenAmount = calculateTokenAmount(token);

                voucherDataList.add(new VoucherData(token, signedVoucher, tokenAmount, token.getMintUrl(), token.getUnit()));
            } catch (WalletPort.InvalidTokenException e) {
                // Validation errors from extractSignedVoucher keep their own message. Any other
                // parse failure is wrapped with the token's index.
                throw e; // Re-throw validation errors
            } catch (Exception e) {
                throw new WalletPort.InvalidTokenException(
                        "Consolidation failed. Reason: failed to parse token at index " + i + ": " + e.getMessage()
                );
            }
        }

        // Validate all vouchers are compatible
        validateCompatibility(voucherDataList);

        // Calculate consolidated values
        VoucherData first = voucherDataList.get(0);
        VoucherSecret firstSecret = first.signedVoucher().getSecret();

        // Example: face values 1000 and 500 backed by 400 and 100 sats give totals 1500 and 500.
        // The new ratio is then 1500 / 500 = 3.0.
        long totalFaceValue = 0;
        long totalTokenAmount = 0;
        for (VoucherData data : voucherDataList) {
            VoucherSecret secret = data.signedVoucher().getSecret();
            totalFaceValue += secret.getFaceValue();
            totalTokenAmount += data.tokenAmount();
        }

        // New issuance ratio from the totals; falls back to the first voucher's ratio
        // when the tokens carry no amount
        double newIssuanceRatio = totalTokenAmount > 0
                ? (double) totalFaceValue / totalTokenAmount
                : firstSecret.getIssuanceRatio();

        // Apart from the totals and ratio, every field comes from voucher 0. Unit, faceDecimals,
        // issuer, key and expiry were checked equal, but backingStrategy and merchantMetadata are
        // never compared. BackingStrategy.valueOf throws if the stored name is not a constant.
        return new ConsolidationPreview(
                voucherDataList,
                totalFaceValue,
                totalTokenAmount,
                newIssuanceRatio,
                firstSecret.getUnit(),
                firstSecret.getFaceDecimals(),
                BackingStrategy.valueOf(firstSecret.getBackingStrategy()),
                firstSecret.getIssuerId(),
                first.signedVoucher().getIssuerPublicKey(),
                firstSecret.getExpiresAt(),
                firstSecret.getMerchantMetadata()
        );
    }

    /**
     * Applies the consolidation to produce a new consolidated voucher.
     *
     * @param tokens          List of TokenV4 strings to consolidate
     * @param issuerPrivkeyHex Issuer's private key for signing new voucher
     * @param issuerPubkeyHex  Issuer's public key
     * @return ConsolidationResult with new voucher ID, signed voucher bytes, and tokens
     * @throws WalletPort.VoucherConsolidationException if consolidation fails
     */
    public ConsolidationResult applyConsolidation(List<String> tokens, String issuerPrivkeyHex, String issuerPubkeyHex) {
        // Get preview first for validation
        ConsolidationPreview preview = previewConsolidation(tokens);

        // Every voucher must have been signed with the key of the issuer re-signing it
        for (int i = 0; i < preview.voucherDataList().size(); i++) {
            // The preview only checks that the keys match each other. This loop ties them to the
            // caller's key, compared case-insensitively as hex.
            String voucherPublicKey = preview.voucherDataList().get(i).signedVoucher().getIssuerPublicKey();
            if (voucherPublicKey == null || !voucherPublicKey.equalsIgnoreCase(issuerPubkeyHex)) {
                throw new WalletPort.VoucherConsolidationException(
                        "Consolidation failed. Reason: voucher at index " + i
                                + " was not signed by the consolidating issuer key. "
                                + "Suggestion: only consolidate vouchers issued by this merchant."
                );
            }
        }

        // Generate new voucher ID
        UUID newVoucherUuid = UUID.randomUUID();
        // The new voucher gets a fresh random ID, unrelated to the IDs of the source vouchers.
        String newVoucherId = newVoucherUuid.toString();

        // Create new VoucherSecret with consolidated values
        VoucherSecret firstSecret = preview.voucherDataList().get(0).signedVoucher().getSecret();

        // The face value is the sum of the source vouchers. The memo is fixed, and the remaining
        // fields are copied from voucher 0.
        VoucherSecret newSecret = VoucherSecret.builder()
                .voucherId(newVoucherUuid)
                .issuerId(firstSecret.getIssuerId())
                .unit(firstSecret.getUnit())
                .faceValue(preview.totalFaceValue())
                .faceDecimals(firstSecret.getFaceDecimals())
                .expiresAt(firstSecret.getExpiresAt())
                .memo("Consolidated voucher")
                .backingStrategy(firstSecret.getBackingStrategy())
                .issuanceRatio(preview.newIssuanceRatio())
                .merchantMetadata(firstSecret.getMerchantMetadata())
                .build();

        // Sign the new voucher
        SignedVoucher newSignedVoucher = VoucherSignatureService.createSigned(
                newSecret, issuerPrivkeyHex, issuerPubkeyHex
        );

        // Serialize for storage
        byte[] signedVoucherBytes = signedVoucherCodec.serialize(newSignedVoucher);

        List<String> tokenStrings = new ArrayList<>();
        // The mint URL comes from the first token only, because all tokens were checked to share
        // the same mint.
        String mintUrl = preview.voucherDataList().get(0).mintUrl();

        // Pass the original tokens through unchanged
        for (VoucherData data : preview.voucherDataList()) {
            // The source tokens are returned as they are, with no proofs swapped. The new voucher
            // only describes them.
            tokenStrings.add(data.token().serialize(false));
        }

        LOGGER.info("voucher_consolidation_execute voucher_count={} total_face_value={} total_token_amount={} new_ratio={} result=success",
                preview.voucherDataList().size(),
                preview.totalFaceValue(),
                preview.totalTokenAmount(),
                preview.newIssuanceRatio());

        return new ConsolidationResult(
                newVoucherId,
                signedVoucherBytes,
                tokenStrings,
                mintUrl,
                preview.totalFaceValue(),
                preview.totalTokenAmount(),
                preview.newIssuanceRatio(),
                preview.faceUnit(),
                preview.faceDecimals(),
                preview.backingStrategy(),
                preview.issuerId(),
                issuerPubkeyHex,
                preview.expiresAt(),
                preview.merchantMetadata(),
                preview.voucherDataList().size()
        );
    }

    /**
     * Validates that all vouchers have compatible parameters for consolidation.
     *
     * @param voucherDataList List of voucher metadata
     * @throws WalletPort.VoucherConsolidationException if vouchers are incompatible
     */
    private void validateCompatibility(List<VoucherData> voucherDataList) {
        // The caller guarantees at least two entries.
        VoucherData first = voucherDataList.get(0);
        VoucherSecret firstSecret = first.signedVoucher().getSecret();

        String firstUnit = firstSecret.getUnit();
        String firstIssuerId = firstSecret.getIssuerId();
        String firstIssuerPublicKey = first.signedVoucher().getIssuerPublicKey();
        Long firstExpiresAt = firstSecret.getExpiresAt();

        // Each voucher is compared with voucher 0, which makes the listed fields equal across all
        // of them.
        for (int i = 1; i < voucherDataList.size(); i++) {
            VoucherData data = voucherDataList.get(i);
            VoucherSecret secret = data.signedVoucher().getSecret();

            // Check unit compatibility
            if (!Objects.equals(firstUnit, secret.getUnit())) {
                throw new WalletPort.VoucherConsolidationException(
                        "Consolidation failed. Reason: unit mismatch - voucher 0 has '" + firstUnit
                                + "' but voucher " + i + " has '" + secret.getUnit() + "'. "
                                + "Suggestion: only consolidate vouchers with the same currency."
                );
            }

            // Check token unit and mint compatibility
            if (!Objects.equals(first.tokenUnit(), data.tokenUnit())
                    || !Objects.equals(first.mintUrl(), data.mintUrl())) {
                throw new WalletPort.VoucherConsolidationException(
                        "Consolidation failed. Reason: token unit or mint mismatch - voucher " + i
                                + " differs from voucher 0. "
                                + "Suggestion: only consolidate tokens from the same mint and unit."
                );
            }

            // Check face decimals compatibility
            if (!Objects.equals(firstSecret.getFaceDecimals(), secret.getFaceDecimals())) {
                throw new WalletPort.VoucherConsolidationException(
                        "Consolidation failed. Reason: face decimals mismatch - voucher " + i
                                + " differs from voucher 0. "
                                + "Suggestion: only consolidate vouchers with the same face decimals."
                );
            }

            // Check issuer compatibility
            if (!Objects.equals(firstIssuerId, secret.getIssuerId())) {
                throw new WalletPort.VoucherConsolidationException(
                        "Consolidation failed. Reason: issuer mismatch - voucher 0 has '" + firstIssuerId
                                + "' but voucher " + i + " has '" + secret.getIssuerId() + "'. "
                                + "Suggestion: only consolidate vouchers from the same merchant."
                );
            }

            // Check issuer public key compatibility
            String issuerPublicKey = data.signedVoucher().getIssuerPublicKey();
            // A null key on either side counts as a mismatch.
            if (firstIssuerPublicKey == null || issuerPublicKey == null
                    || !firstIssuerPublicKey.equalsIgnoreCase(issuerPublicKey)) {
                throw new WalletPort.VoucherConsolidationException(
                        "Consolidation failed. Reason: issuer key mismatch - voucher " + i
                                + " was signed with a different issuer key than voucher 0. "
                                + "Suggestion: only consolidate vouchers from the same merchant."
                );
            }

            // Check expiry compatibility
            if (!Objects.equals(firstExpiresAt, secret.getExpiresAt())) {
                // Two vouchers without expiry (both null) count as matching.
                throw new WalletPort.VoucherConsolidationException(
                        "Consolidation failed. Reason: expiry mismatch - vouchers have different "
                                + "expiration dates. "
                                + "Suggestion: only consolidate vouchers with the same expiry date."
                );
            }

            // Check that vouchers are not expired
            if (data.signedVoucher().isExpired()) {
                // Expiry is checked per index after that voucher's compatibility checks. A
                // mismatch at a later index is therefore reported even when voucher 0 is expired.
                throw new WalletPort.InvalidTokenException(
                        "Consolidation failed. Reason: voucher at index " + i + " is expired. "
                                + "Suggestion: only consolidate non-expired vouchers."
                );
            }
        }

        // A proof secret may appear in only one token, so no token is counted twice.
        Set<String> seenSecrets = new HashSet<>();
        for (int i = 0; i < voucherDataList.size(); i++) {
            Set<String> tokenSecrets = new HashSet<>();
            for (TokenV4.TokenData td : voucherDataList.get(i).token().getTokenDataList()) {
                if (td.getProofs() == null) continue;
                for (TokenV4.TokenData.TokenProof proof : td.getProofs()) {
                    if (proof.getSecret() != null) {
                        tokenSecrets.add(proof.getSecret());
                    }
                }
            }
            for (String proofSecret : tokenSecrets) {
                if (!seenSecrets.add(proofSecret)) {
                    throw new WalletPort.VoucherConsolidationException(
                            "Consolidation failed. Reason: token at index " + i
                                    + " repeats proofs of an earlier token. "
                                    + "Suggestion: provide each voucher only once."
                    );
                }
            }
        }

        // Also check first voucher is not expired
        if (first.signedVoucher().isExpired()) {
            throw new WalletPort.InvalidTokenException(
                    "Consolidation failed. Reason: voucher at index 0 is expired. "
                            + "Suggestion: only consolidate non-expired vouchers."
            );
        }
    }

    /**
     * Extracts SignedVoucher from token proofs.
     */
    private SignedVoucher extractSignedVoucher(TokenV4 token) {
        // A token with no token data cannot hold a voucher.
        if (token.getTokenDataList() == null || token.getTokenDataList().isEmpty()) {
            throw new WalletPort.InvalidTokenException(
                    "Voucher token is invalid. Reason: token contains no proofs."
            );
        }

        // Try to extract from NUT-10 secrets in any token data
        for (TokenV4.TokenData data : token.getTokenDataList()) {
            // The first proof that yields a voucher wins, and later proofs are not inspected.
            if (data.getProofs() == null) continue;

            for (TokenV4.TokenData.TokenProof proof : data.getProofs()) {
                String secretString = proof.getSecret();
                if (secretString == null || secretString.isBlank()) {
                    continue;
                }

                try {
                    // The NUT-10 JSON form is tried first, then base64-encoded CBOR.
                    SignedVoucher signedVoucher = tryExtractFromNut10Secret(secretString);
                    if (signedVoucher != null) {
                        // Verify signature
                        if (!signedVoucher.verify()) {
                            // A voucher that is found but fails verification ends the search
                            // instead of falling through to other proofs.
                            throw new WalletPort.InvalidTokenException(
                                    "Voucher signature invalid. Reason: verification failed."
                            );
                        }
                        return signedVoucher;
                    }

                    // Try base64-encoded CBOR
                    byte[] secretBytes = Base64.getDecoder().decode(secretString);
                    signedVoucher = signedVoucherCodec.deserialize(secretBytes);
                    if (!signedVoucher.verify()) {
                        throw new WalletPort.InvalidTokenException(
                                "Voucher signature invalid. Reason: verification failed."
                        );
                    }
                    return signedVoucher;
                } catch (WalletPort.InvalidTokenException e) {
                    // This catch sits ahead of the IllegalArgumentException catch, so a failed
                    // signature check is reported rather than skipped.
                    throw e;
                } catch (IllegalArgumentException e) {
                    // Not a voucher proof, continue
                }
            }
        }

        // Reached when no proof in any token data decodes to a voucher.
        throw new WalletPort.InvalidTokenException(
                "Voucher token missing metadata. Reason: no SignedVoucher found in proof secrets."
        );
    }

    /**
     * Attempts to extract SignedVoucher from NUT-10 WellKnownSecret.
     */
    private SignedVoucher tryExtractFromNut10Secret(String secretString) {
        try {
            // NUT-10 secrets are JSON arrays, so other secrets are skipped without a parse
            // attempt.
            if (!secretString.startsWith("[")) {
                return null;
            }

            WellKnownSecret wellKnownSecret = JsonUtils.JSON_MAPPER.readValue(
                    secretString,
                    WellKnownSecret.class
            );

            if (wellKnownSecret.getKind() != WellKnownSecret.Kind.VOUCHER) {
                return null;
            }

            byte[] voucherData = wellKnownSecret.getData();
            if (voucherData == null || voucherData.length == 0) {
                return null;
            }

            // 32 bytes of data is treated as a plain secret rather than an encoded voucher.
            if (voucherData.length == 32) {
                // Raw 32-byte secret, not a SignedVoucher
                return null;
            }

            // Try CBOR deserialization
            return signedVoucherCodec.deserialize(voucherData);
        } catch (Exception e) {
            // Any failure returns null so the caller can try the base64 form. It is logged only at
            // debug level.
            LOGGER.debug("voucher_consolidation_calculator nut10_parse_failed reason={}", e.getMessage());
            return null;
        }
    }

    /**
     * Calculates total amount from all proofs in a token.
     */
    private long calculateTokenAmount(TokenV4 token) {
        // Null proof lists and null amounts are skipped. A token with no amounts sums to 0, which
        // makes the preview fall back to voucher 0's ratio.
        return token.getTokenDataList().stream()
                .filter(td -> td.getProofs() != null)
                .flatMap(td -> td.getProofs().stream())
                .filter(p -> p.getAmount() != null)
                .mapToLong(TokenV4.TokenData.TokenProof::getAmount)
                .sum();
    }

    /**
     * Holds voucher data and its parsed token.
     */
    public record VoucherData(
            TokenV4 token,
            SignedVoucher signedVoucher,
            long tokenAmount,
            String mintUrl,
            String tokenUnit
    ) {}

    /**
     * Preview of consolidation before applying.
     */
    public record ConsolidationPreview(
            List<VoucherData> voucherDataList,
            long totalFaceValue,
            long totalTokenAmount,
            double newIssuanceRatio,
            String faceUnit,
            int faceDecimals,
            BackingStrategy backingStrategy,
            String issuerId,
            String issuerPublicKey,
            Long expiresAt,
            String merchantMetadata
    ) {}

    /**
     * Result of applying consolidation.
     */
    public record ConsolidationResult(
            String voucherId,
            byte[] signedVoucherBytes,
            List<String> tokenStrings,
            String mintUrl,
            long totalFaceValue,
            long totalTokenAmount,
            double issuanceRatio,
            String faceUnit,
            int faceDecimals,
            BackingStrategy backingStrategy,
            String issuerId,
            String issuerPublicKey,
            Long expiresAt,
            String merchantMetadata,
            int consolidatedCount
    ) {}
}
