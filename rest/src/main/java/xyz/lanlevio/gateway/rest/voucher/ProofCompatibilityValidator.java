package xyz.lanlevio.gateway.rest.voucher;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;

/**
 * Validates that proofs being combined are compatible.
 *
 * <p>Proofs from different vouchers cannot be combined in split or swap
 * operations because they represent different value semantics.
 *
 * <p>Compatibility requires all proofs share:
 * <ul>
 *   <li>Same issuer ID</li>
 *   <li>Same issuance ratio</li>
 *   <li>Same expiry date</li>
 *   <li>Same unit</li>
 *   <li>Same decimals</li>
 * </ul>
 *
 * <p>Implementations should be thread-safe.
 */
public interface ProofCompatibilityValidator {

    /**
     * Validate that all provided proofs are compatible for combined operations.
     *
     * <p>Extracts the voucher from each proof and verifies compatibility.
     * Proofs without an extractable voucher are skipped.
     *
     * @param proofs list of proofs to validate
     * @throws IncompatibleProofsException if proofs have different vouchers
     */
    void validateCompatible(List<TokenV4.TokenData.TokenProof> proofs)
            throws IncompatibleProofsException;

    /**
     * Extract the signed voucher from a proof if present.
     *
     * <p>The signed voucher is stored in the proof's secret field when
     * the proof was created from a voucher redemption.
     *
     * @param proof the proof to extract from
     * @return the signed voucher, or empty if proof is not voucher-backed
     */
    Optional<SignedVoucher> extractVoucher(TokenV4.TokenData.TokenProof proof);

    /**
     * Group proofs by their voucher identity.
     *
     * <p>Proofs with the same voucher identity can be combined together.
     * This is useful for operations that need to partition proofs.
     *
     * @param proofs proofs to group
     * @return map from voucher identity key to list of proofs
     */
    Map<String, List<TokenV4.TokenData.TokenProof>> groupByVoucherIdentity(
            List<TokenV4.TokenData.TokenProof> proofs);

    /**
     * Check if two vouchers are compatible for combined operations.
     *
     * <p>Vouchers are compatible if all key properties match:
     * issuer, ratio, expiry, unit, and decimals.
     *
     * @param v1 first voucher
     * @param v2 second voucher
     * @return true if compatible
     */
    boolean areCompatible(SignedVoucher v1, SignedVoucher v2);

    /**
     * Compute a stable identity key for a voucher.
     *
     * <p>Two vouchers with the same identity key are compatible.
     *
     * @param voucher the voucher
     * @return stable identity string
     */
    String computeVoucherIdentity(SignedVoucher voucher);
}
