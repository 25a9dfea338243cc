package xyz.lanlevio.gateway.rest.swap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.PostSwapResponse;
import xyz.lanlevio.wallet.core.api.MintApi;

/**
 * Default implementation of {@link MintSwapService}.
 *
 * <p>
 * Orchestrates the complete swap workflow:
 * </p>
 * <ol>
 *   <li>Validates inputs</li>
 *   <li>Fetches mint's public keys for proof verification</li>
 *   <li>Builds swap request via {@link SwapRequestBuilder}</li>
 *   <li>Sends request to mint via {@link MintApi}</li>
 *   <li>Processes response via {@link SwapResponseHandler}</li>
 * </ol>
 *
 * @see MintSwapService
 * @see SwapRequestBuilder
 * @see SwapResponseHandler
 */
public class DefaultMintSwapService implements MintSwapService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMintSwapService.class);

    private final MintApi mintApi;
    private final SwapRequestBuilder requestBuilder;
    private final SwapResponseHandler responseHandler;

    /**
     * Constructs a new MintSwapService.
     *
     * @param mintApi         MintApi for communication with the mint
     * @param requestBuilder  SwapRequestBuilder for creating blinded messages
     * @param responseHandler SwapResponseHandler for unblinding signatures
     */
    public DefaultMintSwapService(MintApi mintApi,
                                  SwapRequestBuilder requestBuilder,
                                  SwapResponseHandler responseHandler) {
        this.mintApi = mintApi;
        this.requestBuilder = requestBuilder;
        this.responseHandler = responseHandler;
    }

    @Override
    public List<TokenV4.TokenData.TokenProof> swap(String mintUrl,
                                 List<TokenV4.TokenData.TokenProof> inputProofs,
                                 List<Long> outputAmounts,
                                 byte[] keysetId,
                                 Function<Long, String> secretGenerator) {
        // Validate inputs
        validateInputs(mintUrl, inputProofs, outputAmounts, keysetId);

        // The lowercase hex form from Hex.toHexString is used both for logging and to match the
        // keyset ID returned by the mint.
        String keysetIdHex = Hex.toHexString(keysetId);
        long inputSum = inputProofs.stream().mapToLong(p -> p.getAmount().intValue()).sum();
        long outputSum = outputAmounts.stream().mapToLong(Long::longValue).sum();

        LOGGER.debug("mint_swap_service starting_swap" +
                        " mint_url={} keyset={} input_count={} output_count={}" +
                        " input_sum={} output_sum={}",
                mintUrl, keysetIdHex, inputProofs.size(), outputAmounts.size(),
                inputSum, outputSum);

        // Keys are fetched before the request is built. An unreachable mint or unknown keyset
        // therefore fails before secretGenerator is called or any blinding is done.
        try {
            // 1. Get mint's public keys for proof verification
            Map<Long, byte[]> mintPublicKeys = fetchMintPublicKeys(mintUrl, keysetIdHex);

            // 2. Build swap request with blinded messages
            SwapRequestBuilder.SwapRequestData requestData = requestBuilder.build(
                    inputProofs, outputAmounts, keysetId, secretGenerator);

            // 3. Execute swap with mint
            PostSwapResponse response = executeSwap(mintUrl, requestData);

            // 4. Process response and unblind signatures
            List<TokenV4.TokenData.TokenProof> newProofs = responseHandler.processResponse(
                    response,
                    requestData.blindingData(),
                    mintPublicKeys,
                    keysetId);

            // The total is summed as int over the new proof amounts.
            LOGGER.info("mint_swap_service swap_completed" +
                            " mint_url={} proof_count={} total_amount={}",
                    mintUrl, newProofs.size(),
                    newProofs.stream().mapToInt(TokenV4.TokenData.TokenProof::getAmount).sum());

            // Equal input and output sums are accepted. Any surplus, for example 64 in and 56 out,
            // is not returned as a proof here.
            return newProofs;

        } catch (MintUnavailableException | SwapRejectedException e) {
            // Re-throw specific exceptions
            throw e;
        } catch (SwapResponseHandler.SwapResponseException e) {
            LOGGER.error("mint_swap_service response_processing_failed" +
                            " mint_url={} error={}",
                    mintUrl, e.getMessage(), e);
            // A response that cannot be unblinded counts as a rejection, not an outage, so callers
            // can tell it apart from connectivity problems.
            throw new SwapRejectedException(mintUrl,
                    "Response processing failed: " + e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.error("mint_swap_service swap_failed" +
                            " mint_url={} error={}",
                    mintUrl, e.getMessage(), e);
            // Everything not classified above, including exceptions thrown by the request builder,
            // reaches callers as MintUnavailableException.
            throw new MintUnavailableException(mintUrl,
                    "Swap failed: " + e.getMessage(), e);
        }
    }

    @Override
    public long getSwapFee(String mintUrl, long inputAmount) {
        // No fee is charged; always returns 0
        LOGGER.trace("mint_swap_service get_swap_fee mint_url={} input_amount={} fee=0",
                mintUrl, inputAmount);
        // The caller's inputAmount is only logged; the fee is always 0 regardless of mint or
        // amount.
        return 0;
    }

    /**
     * Fetches the mint's public keys for a specific keyset.
     *
     * <p>
     * These keys are required to verify the unblinded signatures.
     * </p>
     *
     * @param mintUrl    Mint URL
     * @param keysetIdHex Hex-encoded keyset ID
     * @return Map of amount to public key bytes
     * @throws MintUnavailableException if keys cannot be fetched
     */
    private Map<Long, byte[]> fetchMintPublicKeys(String mintUrl, String keysetIdHex) {
        try {
            GetKeySetsResponse response = mintApi.keyset(mintUrl, keysetIdHex);

            // An empty or absent keyset list is treated as the mint being unavailable, not as a
            // rejection.
            if (response == null || response.getKeySets() == null ||
                response.getKeySets().isEmpty()) {
                throw new MintUnavailableException(mintUrl,
                        "Mint returned empty keyset for " + keysetIdHex);
            }

            // Find the matching keyset
            KeySet keyset = response.getKeySets().stream()
                    .filter(ks -> keysetIdHex.equals(ks.getId()))
                    .findFirst()
                    .orElseThrow(() -> new MintUnavailableException(mintUrl,
                            "Keyset not found: " + keysetIdHex));

            // Build map of amount -> public key bytes
            Map<Long, byte[]> publicKeys = new HashMap<>();
            // Missing keys yield an empty map instead of an error. The response handler then
            // receives no public keys to check against.
            if (keyset.getKeys() != null && keyset.getKeys().getValues() != null) {
                keyset.getKeys().getValues().forEach((amountUnit, publicKey) ->
                        publicKeys.put(
                                amountUnit.longValue(),
                                publicKey.toBytes()));
            }

            LOGGER.debug("mint_swap_service fetched_public_keys" +
                            " mint_url={} keyset={} key_count={}",
                    mintUrl, keysetIdHex, publicKeys.size());

            return publicKeys;

        } catch (MintUnavailableException e) {
            // This is re-thrown unchanged so the generic handler below does not wrap it a second
            // time.
            throw e;
        } catch (Exception e) {
            throw new MintUnavailableException(mintUrl,
                    "Failed to fetch mint public keys: " + e.getMessage(), e);
        }
    }

    /**
     * Executes the swap request with the mint.
     *
     * @param mintUrl     Mint URL
     * @param requestData Swap request and blinding data
     * @return PostSwapResponse from mint
     * @throws SwapRejectedException    if mint rejects the swap
     * @throws MintUnavailableException if mint is unreachable
     */
    private PostSwapResponse executeSwap(String mintUrl,
                                         SwapRequestBuilder.SwapRequestData requestData) {
        try {
            PostSwapResponse response = mintApi.swap(mintUrl, requestData.request());

            if (response == null) {
                throw new SwapRejectedException(mintUrl, "Mint returned null response");
            }

            // A response with no blind signatures cannot produce any new proofs, so it is treated
            // as a rejection.
            if (response.getBlindSignatures() == null || response.getBlindSignatures().isEmpty()) {
                throw new SwapRejectedException(mintUrl, "Mint returned empty signatures");
            }

            LOGGER.debug("mint_swap_service swap_executed" +
                            " mint_url={} signature_count={}",
                    mintUrl, response.getBlindSignatures().size());

            return response;

        } catch (SwapRejectedException e) {
            throw e;
        } catch (Exception e) {
            // Classify the failure as a rejection or an availability problem by its message
            String message = e.getMessage();
            // The match is a case-sensitive substring test on the exception message. For example,
            // "Token already spent" becomes a rejection, while "Connection refused" or a null
            // message becomes an availability failure.
            if (message != null && (message.contains("invalid") ||
                                    message.contains("spent") ||
                                    message.contains("reject") ||
                                    message.contains("400"))) {
                throw new SwapRejectedException(mintUrl, message, e);
            }
            throw new MintUnavailableException(mintUrl,
                    "Swap request failed: " + message, e);
        }
    }

    /**
     * Validates swap inputs.
     *
     * @param mintUrl       Mint URL
     * @param inputProofs   Input proofs
     * @param outputAmounts Output amounts
     * @param keysetId      Keyset ID
     * @throws IllegalArgumentException if validation fails
     */
    private void validateInputs(String mintUrl,
                                List<TokenV4.TokenData.TokenProof> inputProofs,
                                List<Long> outputAmounts,
                                byte[] keysetId) {
        if (mintUrl == null || mintUrl.isBlank()) {
            throw new IllegalArgumentException("Mint URL cannot be null or blank");
        }
        if (inputProofs == null || inputProofs.isEmpty()) {
            throw new IllegalArgumentException("Input proofs cannot be null or empty");
        }
        if (outputAmounts == null || outputAmounts.isEmpty()) {
            throw new IllegalArgumentException("Output amounts cannot be null or empty");
        }
        if (keysetId == null || keysetId.length == 0) {
            throw new IllegalArgumentException("Keyset ID cannot be null or empty");
        }

        long inputSum = inputProofs.stream().mapToLong(p -> p.getAmount().intValue()).sum();
        long outputSum = outputAmounts.stream().mapToLong(Long::longValue).sum();

        // Both sums must be computed over the same amounts the builder validates. Equal sums pass,
        // and a surplus of inputs is allowed.
        if (inputSum < outputSum) {
            throw new IllegalArgumentException(
                    String.format("Input sum (%d) must be >= output sum (%d)", inputSum, outputSum));
        }
    }
}
