package xyz.lanlevio.gateway.core.voucher;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.voucher.domain.SignedVoucher;

/**
 * Validator for checking that vouchers can be batched together in a single Nut-18 transfer.
 *
 * <p>Per Nut-18 protocol, all proofs in a transfer must be compatible. For vouchers,
 * compatibility means:</p>
 * <ul>
 *   <li>Same unit (proofs must use the same currency unit)</li>
 *   <li>Same issuanceWarrant (if present, must match across all vouchers being batched)</li>
 *   <li>Same issuanceRatio (wallets cannot batch vouchers with different ratios in a single Nut-18 transfer)</li>
 *   <li>Compatible backing strategies (MINIMAL and PROPORTIONAL can coexist; FIXED does not support splitting)</li>
 *   <li>Non-voucher proofs (standard Cashu tokens) are always compatible with vouchers</li>
 * </ul>
 *
 * <p>Proofs not carrying voucher metadata are treated as non-voucher Cashu proofs and can be
 * mixed with voucher proofs. Vouchers with different issuer IDs but the same unit, ratio,
 * and warrant are compatible - this is what enables splitting change vouchers across issuers.</p>
 *
 * @see SignedVoucher
 * @see IncompatibleProofsException
 */
public interface ProofCompatibilityValidator {

    /**
     * Validates that a list of proofs can be batched together in a single Nut-18 transfer.
     *
     * <p>This method extracts vouchers from their proof wrappers and checks compatibility
     * among all vouchers. Non-voucher proofs (standard Cashu tokens) are allowed to
     * coexist with any number of vouchers of any unit.</p>
     *
     * @param proofs the list of token proofs to validate
     * @throws IncompatibleProofsException if two or more vouchers are found that cannot
     *         be batched (different units, differing issuance ratios, different issuance
     *         warrants, or unsupported backing strategy combinations). The exception
     *         includes a suggestion for how to resolve the incompatibility.
     */
    void validateCompatible(List<TokenV4.TokenData.TokenProof> proofs) throws IncompatibleProofsException;

    /**
     * Extracts a SignedVoucher from a proof if the proof is a voucher.
     *
     * <p>Per Nut-18, vouchers are serialized as P2PK-locked proofs with the pubkey
     * set to {@code hex(CBOR(SignedVoucher))}. This method attempts to extract the
     * embedded SignedVoucher from such proofs.</p>
     *
     * @param proof the proof to check
     * @return an Optional containing the SignedVoucher if the proof is a voucher,
     *         or empty if it is a standard Cashu proof
     */
    Optional<SignedVoucher> extractVoucher(TokenV4.TokenData.TokenProof proof);

    /**
     * Groups proofs by their voucher compatibility identity.
     *
     * <p>This is useful for organizing proofs into batches that can be sent together
     * in Nut-18 transfers. Compatibility identity includes:</p>
     * <ul>
     *   <li>Unit (proofs must use the same currency unit)</li>
     *   <li>Issuance warrant (if present, must match across vouchers)</li>
     *   <li>Issuance ratio (vouchers with different ratios need separate transfers)</li>
     *   <li>Backing strategy (MINIMAL and PROPORTIONAL can batch together; FIXED is isolated)</li>
     * </ul>
     *
     * <p>Vouchers with the same unit, ratio, and warrant but different issuers CAN be
     * batched together - this enables splitting change vouchers across different issuers.</p>
     *
     * <p>Non-voucher proofs are grouped under a special "STANDARD" key and can be
     * included in any voucher batch.</p>
     *
     * @param proofs the list of proofs to group
     * @return a map from compatibility key to list of proofs. Voucher compatibility keys
     *         have the format "unit:warrant:ratio:strategy" (warrant is empty if absent)
     *         or "STANDARD" for non-voucher proofs.
     */
    Map<String, List<TokenV4.TokenData.TokenProof>> groupByVoucherIdentity(List<TokenV4.TokenData.TokenProof> proofs);

    /**
     * Checks if two vouchers are compatible for batching in a single Nut-18 transfer.
     *
     * <p>Compatibility requires:</p>
     * <ul>
     *   <li>Same unit</li>
     *   <li>Same issuanceWarrant (if present on either, must match)</li>
     *   <li>Same issuanceRatio (different ratios require separate transfers)</li>
     *   <li>Compatible backing strategies (MINIMAL and PROPORTIONAL can coexist;
     *       FIXED is not compatible with any other strategy)</li>
     * </ul>
     *
     * <p>Vouchers with different issuer IDs are compatible if all of the above are satisfied.
     * This enables splitting change vouchers across different issuers.</p>
     *
     * @param v1 first voucher
     * @param v2 second voucher
     * @return true if the vouchers can be batched together
     */
    boolean areCompatible(SignedVoucher v1, SignedVoucher v2);

    /**
     * Computes the compatibility key for a voucher.
     *
     * <p>The compatibility key is used to group vouchers that can be batched together.
     * It is composed of unit, issuanceWarrant (if present), issuanceRatio, and backing
     * strategy — vouchers with the same key can be combined in a single Nut-18 transfer.</p>
     *
     * @param voucher the voucher to compute key for
     * @return the compatibility key string in format "unit:warrant:ratio:strategy" or just "unit:ratio:strategy"
     */
    String computeVoucherIdentity(SignedVoucher voucher);
}
