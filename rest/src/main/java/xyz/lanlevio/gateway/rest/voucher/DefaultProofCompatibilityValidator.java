package xyz.lanlevio.gateway.rest.voucher;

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
import xyz.lanlevio.cashu.common.VoucherSecret;
import xyz.lanlevio.cashu.common.WellKnownSecret;
import xyz.lanlevio.cashu.common.util.JsonUtils;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;

/**
 * Default implementation of {@link ProofCompatibilityValidator}.
 *
 * <p>This implementation extracts {@link SignedVoucher} instances from proof
 * secrets and compares their {@link VoucherSecret} fields to determine
 * compatibility.
 *
 * <p>This implementation is thread-safe as it maintains no mutable state
 * beyond the injected codec.
 */
public class DefaultProofCompatibilityValidator implements ProofCompatibilityValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultProofCompatibilityValidator.class);

    /** Byte length of a voucher hash reference; a full SignedVoucher is longer. */
    private static final int HASH_SIZE = 32;

    private final SignedVoucherCodec signedVoucherCodec;

    /**
     * Creates a validator with default codec.
     */
    public DefaultProofCompatibilityValidator() {
        this.signedVoucherCodec = new SignedVoucherCodec();
    }

    /**
     * Creates a validator with a custom codec.
     *
     * @param signedVoucherCodec the codec for deserializing vouchers
     */
    public DefaultProofCompatibilityValidator(SignedVoucherCodec signedVoucherCodec) {
        this.signedVoucherCodec = signedVoucherCodec;
    }

    @Override
    public void validateCompatible(List<TokenV4.TokenData.TokenProof> proofs)
            throws IncompatibleProofsException {
        // With fewer than two proofs there is nothing to compare, so null, empty and single lists
        // pass.
        if (proofs == null || proofs.size() < 2) {
            // Single proof or empty list is trivially compatible
            return;
        }

        SignedVoucher reference = null;

        // First extractable voucher becomes the reference
        for (TokenV4.TokenData.TokenProof proof : proofs) {
            Optional<SignedVoucher> voucher = extractVoucher(proof);
            if (voucher.isPresent()) {
                reference = voucher.get();
                break;
            }
        }

        // If no proof carries an extractable voucher, the list passes without any field checks.
        if (reference == null) {
            LOGGER.debug("proof_compatibility_validator no_voucher_found proof_count={}", proofs.size());
            return;
        }

        VoucherSecret refSecret = reference.getSecret();

        // Every proof is extracted again, including the reference, which matches itself.
        for (TokenV4.TokenData.TokenProof proof : proofs) {
            Optional<SignedVoucher> voucher = extractVoucher(proof);

            // Proofs without vouchers are never compared, so they can sit alongside voucher-backed
            // proofs.
            if (voucher.isEmpty()) {
                // Skip proofs without extractable vouchers
                continue;
            }

            // Compare against reference
            SignedVoucher current = voucher.get();
            // Fields are checked in a fixed order: issuer, ratio, expiry, unit, decimals. The
            // exception reports only the first mismatch found.
            VoucherSecret curSecret = current.getSecret();

            // Check issuer
            if (!Objects.equals(refSecret.getIssuerId(), curSecret.getIssuerId())) {
                throw IncompatibleProofsException.forIssuerMismatch(
                        refSecret.getIssuerId(), curSecret.getIssuerId());
            }

            // Check ratio
            if (Math.abs(refSecret.getIssuanceRatio() - curSecret.getIssuanceRatio()) > 0.0001) {
                throw IncompatibleProofsException.forRatioMismatch(
                        refSecret.getIssuanceRatio(), curSecret.getIssuanceRatio());
            }

            // Check expiry
            if (!Objects.equals(refSecret.getExpiresAt(), curSecret.getExpiresAt())) {
                throw IncompatibleProofsException.forExpiryMismatch(
                        refSecret.getExpiresAt(), curSecret.getExpiresAt());
            }

            // Check unit
            if (!Objects.equals(refSecret.getUnit(), curSecret.getUnit())) {
                throw IncompatibleProofsException.forUnitMismatch(
                        refSecret.getUnit(), curSecret.getUnit());
            }

            // Check decimals
            if (refSecret.getFaceDecimals() != curSecret.getFaceDecimals()) {
                throw IncompatibleProofsException.forDecimalsMismatch(
                        refSecret.getFaceDecimals(), curSecret.getFaceDecimals());
            }
        }

        LOGGER.debug("proof_compatibility_validator validated_compatible proof_count={} issuer={}",
                proofs.size(), refSecret.getIssuerId());
    }

    @Override
    public Optional<SignedVoucher> extractVoucher(TokenV4.TokenData.TokenProof proof) {
        if (proof == null) {
            return Optional.empty();
        }

        String secretString = proof.getSecret();
        if (secretString == null || secretString.isBlank()) {
            return Optional.empty();
        }

        try {
            // The secret is typically base64-encoded
            // Try to determine if it's a WellKnownSecret (starts with [ when JSON-encoded)
            if (secretString.startsWith("[")) {
                // WellKnownSecret format: ["v", base64_data]
                WellKnownSecret wellKnownSecret = JsonUtils.JSON_MAPPER.readValue(secretString, WellKnownSecret.class);

                // Other kinds, or empty data, fall through to the base64 step. The same string
                // still starts with "[", so decoding throws and the result is empty.
                if (wellKnownSecret.getKind() == WellKnownSecret.Kind.VOUCHER) {
                    byte[] voucherData = wellKnownSecret.getData();
                    if (voucherData != null && voucherData.length > 0) {
                        // Check if it's a full voucher or just a hash
                        if (voucherData.length == HASH_SIZE) {
                            // This is just a hash reference - we can't fully deserialize
                            // The voucher data may be stored separately
                            LOGGER.trace("proof_compatibility_validator skipping_hash_reference");
                            // 32 bytes is treated as a hash reference. The proof then counts as
                            // voucher-less.
                            return Optional.empty();
                        }

                        // Try to deserialize as full SignedVoucher
                        SignedVoucher voucher = signedVoucherCodec.deserialize(voucherData);
                        return Optional.of(voucher);
                    }
                }
            }

            // Raw base64 - try to decode and deserialize
            byte[] secretBytes = Base64.getDecoder().decode(secretString);

            // Decoded data of 32 bytes or fewer is never treated as a voucher.
            if (secretBytes.length > HASH_SIZE) {
                // Likely a full voucher
                SignedVoucher voucher = signedVoucherCodec.deserialize(secretBytes);
                return Optional.of(voucher);
            }
            // If it's just a hash or short data, it's not a voucher
        } catch (Exception e) {
            // Failures are logged at trace level only. The caller just sees empty.
            LOGGER.trace("proof_compatibility_validator extraction_failed error={}", e.getMessage());
        }

        return Optional.empty();
    }

    @Override
    public Map<String, List<TokenV4.TokenData.TokenProof>> groupByVoucherIdentity(
            List<TokenV4.TokenData.TokenProof> proofs) {
        // Returns a mutable HashMap, empty for null or empty input.
        Map<String, List<TokenV4.TokenData.TokenProof>> groups = new HashMap<>();

        if (proofs == null || proofs.isEmpty()) {
            return groups;
        }

        for (TokenV4.TokenData.TokenProof proof : proofs) {
            Optional<SignedVoucher> voucherOpt = extractVoucher(proof);

            String identity;
            // Keys come from computeVoucherIdentity. Every proof without a voucher shares the
            // single "unknown" group.
            if (voucherOpt.isPresent()) {
                identity = computeVoucherIdentity(voucherOpt.get());
            } else {
                // Proofs without vouchers go into a special group
                identity = "unknown";
            }

            groups.computeIfAbsent(identity, k -> new ArrayList<>()).add(proof);
        }

        LOGGER.debug("proof_compatibility_validator grouped_proofs group_count={} total_proofs={}",
                groups.size(), proofs.size());

        return groups;
    }

    @Override
    public boolean areCompatible(SignedVoucher v1, SignedVoucher v2) {
        // A null voucher is never compatible, even with another null.
        if (v1 == null || v2 == null) {
            return false;
        }

        VoucherSecret s1 = v1.getSecret();
        VoucherSecret s2 = v2.getSecret();

        return Objects.equals(s1.getIssuerId(), s2.getIssuerId())
                && Math.abs(s1.getIssuanceRatio() - s2.getIssuanceRatio()) < 0.0001
                && Objects.equals(s1.getExpiresAt(), s2.getExpiresAt())
                && Objects.equals(s1.getUnit(), s2.getUnit())
                && s1.getFaceDecimals() == s2.getFaceDecimals();
    }

    @Override
    public String computeVoucherIdentity(SignedVoucher voucher) {
        if (voucher == null) {
            // A null voucher gets the key "null".
            return "null";
        }

        // Compute a stable identity key from key voucher fields
        VoucherSecret secret = voucher.getSecret();
        // Key layout is issuer|ratio|expiry|unit|decimals, with the ratio printed to four
        // decimals. For example, ratios 2.0 and 2.00001 both print "2.0000" and share a key.
        return String.format("%s|%.4f|%s|%s|%d",
                secret.getIssuerId(),
                secret.getIssuanceRatio(),
                secret.getExpiresAt(),
                secret.getUnit(),
                secret.getFaceDecimals());
    }
}
