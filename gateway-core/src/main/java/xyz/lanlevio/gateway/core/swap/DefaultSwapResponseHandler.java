package xyz.lanlevio.gateway.core.swap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.entities.rest.nut03.PostSwapResponse;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;

/**
 * Default implementation of {@link SwapResponseHandler}.
 *
 * <p>Processes mint swap responses by:</p>
 * <ol>
 * <li>Validating response integrity</li>
 * <li>Looking up the mint public key for each amount</li>
 * <li>Unblinding Blind Signatures to produce Token Proofs</li>
 * </ol>
 *
 * @see SwapResponseHandler
 * @see CryptoAdapter
 */
public class DefaultSwapResponseHandler implements SwapResponseHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSwapResponseHandler.class);

    private final CryptoAdapter crypto;

    /**
     * Creates a new DefaultSwapResponseHandler with the specified crypto adapter.
     *
     * @param crypto the crypto adapter for unblinding operations
     */
    public DefaultSwapResponseHandler(CryptoAdapter crypto) {
        this.crypto = crypto;
    }

    /**
     * Signatures and blinding data are paired by list index. The check in validateResponse
     * guarantees both lists have the same length and the same amount at each index, so get(i) on
     * either list stays in range. keysetId is not read here.
     */
    @Override
    public List<TokenV4.TokenData.TokenProof> processResponse(
            PostSwapResponse response,
            List<SwapRequestBuilder.BlindingData> blindingData,
            Map<Long, byte[]> mintPublicKeys,
            byte[] keysetId
    ) {
        // Validate inputs
        validateResponse(response, blindingData);

        List<BlindSignature> signatures = response.getBlindSignatures();
        List<TokenV4.TokenData.TokenProof> proofs = new ArrayList<>();

        // Process each signature/blinding data pair
        for (int i = 0; i < signatures.size(); i++) {
            BlindSignature blindSig = signatures.get(i);
            SwapRequestBuilder.BlindingData bd = blindingData.get(i);

            // Get mint public key for this amount
            long amount = bd.amount();
            // The key is looked up by the blinding data's amount, which was already checked to
            // equal the signature's amount. A missing key fails the whole batch, and no partial
            // proof list is returned.
            byte[] mintPubKey = mintPublicKeys.get(amount);
            if (mintPubKey == null) {
                throw SwapResponseException.forMissingPublicKey(amount);
            }

            // Unblind the signature to get the token proof
            byte[] unblindedSig = unblindSignature(blindSig, bd, mintPubKey);

            // Create token proof
            TokenV4.TokenData.TokenProof proof = createProof(bd, unblindedSig);
            proofs.add(proof);

            LOGGER.trace("swap_response_handler unblinded_proof index={} amount={} signature_length={}",
                       i, amount, unblindedSig.length);
        }

        // The logged total is an int sum of the proof amounts. It is computed only for this log
        // line.
        LOGGER.debug("swap_response_handler processed_response proof_count={} total_amount={}",
                   proofs.size(), proofs.stream().mapToInt(TokenV4.TokenData.TokenProof::getAmount).sum());

        return proofs;
    }

    /**
     * Unblinds a signature to produce the final token proof signature.
     *
     * @param blindSig the blinded signature from the mint
     * @param blindingData the blinding data used during blinding
     * @param mintPubKey the mint's public key for this amount
     * @return the unblinded signature bytes
     * @throws SwapResponseException if unblinding fails
     */
    private byte[] unblindSignature(
            BlindSignature blindSig,
            SwapRequestBuilder.BlindingData blindingData,
            byte[] mintPubKey
    ) {
        // Every exception raised in this block is rewrapped with the amount, including the
        // IllegalStateException thrown below for a null or empty result.
        try {
            byte[] blindedSigBytes = blindSig.getBlindedSignature().getBytes();
            byte[] blindingFactor = blindingData.blindingFactorBytes();


            LOGGER.trace("swap_response_handler unblinding amount={} blinded_sig_len={} blinding_factor_len={} mint_pubkey_len={}",
                    blindingData.amount(), blindedSigBytes.length, blindingFactor.length, mintPubKey.length);

            byte[] unblinded = crypto.unblindSignature(blindedSigBytes, blindingFactor, mintPubKey);

            // An empty result is treated as a failure, so no proof is ever built without a
            // signature.
            if (unblinded == null || unblinded.length == 0) {
                throw new IllegalStateException("Unblinded signature is null or empty");
            }

            return unblinded;

        } catch (Exception e) {
            throw SwapResponseException.forUnblindingFailure(blindingData.amount(), e);
        }
    }

    /**
     * Creates a TokenProof from blinding data and unblinded signature.
     *
     * @param blindingData the blinding data
     * @param signature the unblinded signature
     * @return the token proof
     */
    private TokenV4.TokenData.TokenProof createProof(
            SwapRequestBuilder.BlindingData blindingData,
            byte[] signature
    ) {
        TokenV4.TokenData.TokenProof proof = new TokenV4.TokenData.TokenProof();
        // The narrowing cast keeps only the low 32 bits, so the amount must fit in an int.
        proof.setAmount((int) blindingData.amount());
        proof.setSecret(blindingData.secret());
        proof.setSignature(signature);
        return proof;
    }

    /**
     * Validates the swap response against blinding data.
     *
     * @param response the swap response
     * @param blindingData the original blinding data
     * @throws SwapResponseException if validation fails
     */
    private void validateResponse(
            PostSwapResponse response,
            List<SwapRequestBuilder.BlindingData> blindingData
    ) {
        if (response == null) {
            throw new SwapResponseException("Swap response is null");
        }

        if (response.getBlindSignatures() == null) {
            throw new SwapResponseException("Swap response has null signatures");
        }

        // An empty blinding list is rejected even when the response is also empty. An empty swap
        // therefore fails instead of returning an empty list.
        if (blindingData == null || blindingData.isEmpty()) {
            throw new SwapResponseException("Blinding data is null or empty");
        }

        int expectedCount = blindingData.size();
        int actualCount = response.getBlindSignatures().size();

        // The count check must run before the amount loop below, which indexes both lists with the
        // same i.
        if (expectedCount != actualCount) {
            throw SwapResponseException.forSizeMismatch(expectedCount, actualCount);
        }

        // Validate amounts match
        for (int i = 0; i < expectedCount; i++) {
            long expectedAmount = blindingData.get(i).amount();
            // The int amount widens to long for the comparison. For example, an expected amount of
            // 8 matches a signature amount of 8.
            int actualAmount = response.getBlindSignatures().get(i).getAmount();

            if (expectedAmount != actualAmount) {
                throw new SwapResponseException(
                        String.format("Amount mismatch at index %d: expected %d but got %d",
                                      i, expectedAmount, actualAmount)
                );
            }
        }

        LOGGER.trace("swap_response_handler validated_response signature_count={}", actualCount);
    }
}
