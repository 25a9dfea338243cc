package xyz.lanlevio.gateway.core.voucher;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.common.nut10.WellKnownSecret;
import xyz.lanlevio.cashu.common.nut18.VoucherSecret;
import xyz.lanlevio.cashu.common.util.JsonUtils;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;

/**
 * Default implementation of {@link ProofCompatibilityValidator}.
 *
 * <h2>Voucher Extraction</h2>
 * <p>Extracts vouchers from proof secrets with the following strategies:
 * <ol>
 *   <li>Parse secret as a JSON well-known secret of kind voucher</li>
 *   <li>If data is 32-byte hash reference, skip (not inline)</li>
 *   <li>Otherwise, deserialize the data to SignedVoucher</li>
 *   <li>Failing that, base64-decode the raw secret and deserialize it if longer than 32 bytes</li>
 * </ol>
 *
 */
public class DefaultProofCompatibilityValidator implements ProofCompatibilityValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultProofCompatibilityValidator.class);

    /** Size of a hash reference, as opposed to inline voucher data */
    private static final int HASH_SIZE = 32;

    private final SignedVoucherCodec signedVoucherCodec;

    /**
     * Creates a validator with default dependencies.
     */
    public DefaultProofCompatibilityValidator() {
        this.signedVoucherCodec = new SignedVoucherCodec();
    }

    /**
     * Creates a validator with custom dependencies.
     *
     * @param signedVoucherCodec Codec for voucher deserialization
     */
    public DefaultProofCompatibilityValidator(SignedVoucherCodec signedVoucherCodec) {
        this.signedVoucherCodec = signedVoucherCodec;
    }

    @Override
    public void validateCompatible(List<TokenV4.TokenData.TokenProof> proofs)
            throws IncompatibleProofsException {

        // With fewer than two proofs there is nothing to compare.
        if (proofs == null || proofs.size() < 2) {
            // Single proof or empty list is always compatible
            return;
        }


        // The first proof that yields a voucher becomes the reference, and every exception reports
        // its values as "expected". Proofs without an extractable voucher never fail the check,
        // even when mixed with vouchers.
        SignedVoucher reference = null;

        // Find first voucher as reference (skip non-voucher proofs)
        for (TokenV4.TokenData.TokenProof proof : proofs) {
            Optional<SignedVoucher> voucher = extractVoucher(proof);
            if (voucher.isPresent()) {
                reference = voucher.get();
                break;
            }
        }

        if (reference == null) {
            // No vouchers found - non-voucher proofs, skip validation
            LOGGER.debug("proof_compatibility_validator no_voucher_found proof_count={}", proofs.size());
            return;
        }

        VoucherSecret refSecret = reference.getSecret();

        // Each proof is extracted and deserialized again here, including the reference itself,
        // which always matches.
        for (TokenV4.TokenData.TokenProof proof : proofs) {
            Optional<SignedVoucher> voucherOpt = extractVoucher(proof);
            if (voucherOpt.isEmpty()) {
                continue; // Skip non-voucher proofs
            }

            SignedVoucher voucher = voucherOpt.get();
            VoucherSecret secret = voucher.getSecret();

            // Check issuer
            if (!Objects.equals(refSecret.getIssuerId(), secret.getIssuerId())) {
                throw IncompatibleProofsException.forIssuerMismatch(
                        refSecret.getIssuerId(), secret.getIssuerId());
            }

            // Check issuance ratio (with epsilon for floating-point)
            if (Math.abs(refSecret.getIssuanceRatio() - secret.getIssuanceRatio()) > 0.0001) {
                // Ratios within 0.0001 of each other pass, e.g. 1.0 and 1.00005.
                throw IncompatibleProofsException.forRatioMismatch(
                        refSecret.getIssuanceRatio(), secret.getIssuanceRatio());
            }

            // Check expiry (null and 0 both mean no expiry)
            if (!expiryEquals(refSecret.getExpiresAt(), secret.getExpiresAt())) {
                throw IncompatibleProofsException.forExpiryMismatch(
                        refSecret.getExpiresAt(), secret.getExpiresAt());
            }

            // Check unit (NUT-18)
            if (!Objects.equals(refSecret.getUnit(), secret.getUnit())) {
                throw IncompatibleProofsException.forUnitMismatch(
                        refSecret.getUnit(), secret.getUnit());
            }

            // Check decimals (NUT-18)
            if (refSecret.getFaceDecimals() != secret.getFaceDecimals()) {
                throw IncompatibleProofsException.forDecimalsMismatch(
                        refSecret.getFaceDecimals(), secret.getFaceDecimals());
            }
        }

        LOGGER.debug("proof_compatibility_validator validated_compatible proof_count={} issuer={}",
                proofs.size(), refSecret.getIssuerId());
    }

    /**
     * Compares two expiry values, treating null and 0 as equivalent (no expiry).
     */
    private static boolean expiryEquals(Long a, Long b) {
        // Only null is mapped onto 0. Any other value is compared exactly, so null and 5 differ.
        long normalizedA = (a == null || a == 0L) ? 0L : a;
        long normalizedB = (b == null || b == 0L) ? 0L : b;
        return normalizedA == normalizedB;
    }

    @Override
    public Optional<SignedVoucher> extractVoucher(TokenV4.TokenData.TokenProof proof) {
        if (proof == null) {
            return Optional.empty();
        }

        String secretString = proof.getSecret();
        // A blank secret cannot hold a voucher, so it returns empty without parsing.
        if (secretString == null || secretString.isBlank()) {
            return Optional.empty();
        }

        try {
            // Try to parse as well-known secret format
            if (secretString.startsWith("[")) {
                // A secret starting with "[" that fails to parse as JSON throws into the catch
                // below and returns empty. The base64 path is not tried for it.
                WellKnownSecret wellKnownSecret = JsonUtils.JSON_MAPPER.readValue(
                        secretString, WellKnownSecret.class);

                // Check if it's a voucher secret
                if (wellKnownSecret.getKind() == WellKnownSecret.Kind.VOUCHER) {
                    byte[] voucherData = wellKnownSecret.getData();

                    if (voucherData != null && voucherData.length > 0) {
                        // Check if it's a 32-byte hash reference (not inline data)
                        if (voucherData.length == HASH_SIZE) {
                            // This is a hash reference, not inline voucher data
                            // We can't extract the voucher without fetching from issuer
                            LOGGER.trace("proof_compatibility_validator skipping_hash_reference");
                            // Proofs with 32-byte data count as non-voucher here. That makes them
                            // skipped by validateCompatible and grouped under "unknown".
                            return Optional.empty();
                        }

                        // A codec failure is caught below and reported as empty, like any
                        // non-voucher secret.
                        SignedVoucher voucher = signedVoucherCodec.deserialize(voucherData);
                        return Optional.of(voucher);
                    }
                }
            }

            // Try raw base64 decode
            // Some implementations may store the raw voucher in the secret
            byte[] secretBytes = Base64.getDecoder().decode(secretString);

            // If this is longer than 32 bytes, try deserialization
            if (secretBytes.length > HASH_SIZE) {
                // Secrets that decode to 32 bytes or fewer are never deserialized.
                SignedVoucher voucher = signedVoucherCodec.deserialize(secretBytes);
                return Optional.of(voucher);
            }

        } catch (Exception e) {
            // Not a voucher or cannot be parsed - this is expected for non-voucher proofs
            LOGGER.trace("proof_compatibility_validator extraction_failed error={}", e.getMessage());
        }

        // Reached for non-voucher kinds, empty data, short decoded secrets and every caught
        // failure, so malformed voucher data looks the same as a plain proof.
        return Optional.empty();
    }

    @Override
    public Map<String, List<TokenV4.TokenData.TokenProof>> groupByVoucherIdentity(
            List<TokenV4.TokenData.TokenProof> proofs) {

        Map<String, List<TokenV4.TokenData.TokenProof>> groups = new HashMap<>();

        // The returned map is a new mutable HashMap, empty for null or empty input.
        if (proofs == null || proofs.isEmpty()) {
            return groups;
        }

        for (TokenV4.TokenData.TokenProof proof : proofs) {
            Optional<SignedVoucher> voucherOpt = extractVoucher(proof);

            String identity;
            // A computed identity always contains "|" separators, so it never equals "unknown" or
            // "null".
            if (voucherOpt.isPresent()) {
                identity = computeVoucherIdentity(voucherOpt.get());
            } else {
                // Non-voucher proofs get an "unknown" identity
                identity = "unknown";
            }

            // Within a group, proofs keep their input order.
            groups.computeIfAbsent(identity, k -> new ArrayList<>()).add(proof);
        }

        LOGGER.debug("proof_compatibility_validator grouped_proofs group_count={} total_proofs={}",
                groups.size(), proofs.size());

        return groups;
    }

    @Override
    public boolean areCompatible(SignedVoucher v1, SignedVoucher v2) {
        if (v1 == null || v2 == null) {
            return false;
        }

        VoucherSecret s1 = v1.getSecret();
        VoucherSecret s2 = v2.getSecret();

        // These are the same fields checked by validateCompatible. A null argument gives false
        // instead of an exception.
        return Objects.equals(s1.getIssuerId(), s2.getIssuerId())
                && Math.abs(s1.getIssuanceRatio() - s2.getIssuanceRatio()) < 0.0001
                && expiryEquals(s1.getExpiresAt(), s2.getExpiresAt())
                && Objects.equals(s1.getUnit(), s2.getUnit())
                && s1.getFaceDecimals() == s2.getFaceDecimals();
    }

    @Override
    public String computeVoucherIdentity(SignedVoucher voucher) {
        if (voucher == null) {
            return "null";
        }

        VoucherSecret secret = voucher.getSecret();
        // The ratio is formatted to four places, so ratios that agree to four decimals share a
        // key, e.g. 0.75 becomes "0.7500".
        return String.format("%s|%.4f|%s|%s|%d",
                secret.getIssuerId(),
                secret.getIssuanceRatio(),
                secret.getExpiresAt() == null ? 0L : secret.getExpiresAt(),
                secret.getUnit(),
                secret.getFaceDecimals());
    }
}
