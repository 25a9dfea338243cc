/*
 * Swaps Cashu proofs at a mint and answers keyset queries for callers. swap validates its
 * arguments and fetches the output keyset's public keys. It then has SwapRequestBuilder build the
 * request, sets the input keyset id on every input, and runs the optional pre-swap hook. Only
 * after that does it post the request through MintApi and pass the signatures, blinding data and
 * keys to SwapResponseHandler. Failures leave as IllegalArgumentException, SwapAbortedException,
 * PriorSwapSignedException, SwapRejectedException or MintUnavailableException. The key lookups
 * share fetchMintPublicKeys with swap, and the only state is the three collaborators fixed at
 * construction.
 */
package xyz.lanlevio.gateway.core.swap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.ActiveKeySet;
import xyz.lanlevio.cashu.common.KeySet;
import xyz.lanlevio.cashu.common.TokenV4.TokenData.TokenProof;
import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.nut03.PostSwapResponse;
import xyz.lanlevio.wallet.core.api.MintApi;

/**
 * Default implementation of {@link MintSwapService}.
 *
 * <p>This implementation orchestrates the swap flow by:
 * <ol>
 *   <li>Validating input parameters</li>
 *   <li>Querying mint for current public keys</li>
 *   <li>Building the swap request</li>
 *   <li>Executing the swap via MintApi</li>
 *   <li>Processing the response</li>
 * </ol>
 *
 * <p>Delegates to specialized components:
 * <ul>
 *   <li>{@link SwapRequestBuilder} - request building</li>
 *   <li>{@link SwapResponseHandler} - response processing</li>
 * </ul>
 */
public class DefaultMintSwapService implements MintSwapService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMintSwapService.class);

    /**
     * Set once in the constructor and never reassigned; every mint call in this class goes through
     * this client.
     */
    private final MintApi mintApi;
    private final SwapRequestBuilder requestBuilder;
    private final SwapResponseHandler responseHandler;

    /**
     * Creates a new DefaultMintSwapService.
     *
     * @param mintApi the Cashu mint API client
     * @param requestBuilder the swap request builder
     * @param responseHandler the swap response handler
     */
    public DefaultMintSwapService(MintApi mintApi,
                                   SwapRequestBuilder requestBuilder,
                                   SwapResponseHandler responseHandler) {
        this.mintApi = mintApi;
        this.requestBuilder = requestBuilder;
        this.responseHandler = responseHandler;
    }

    @Override
    public List<TokenProof> swap(String mintUrl,
                                  List<TokenProof> inputProofs,
                                  List<Long> outputAmounts,
                                  byte[] keysetId,
                                  Function<Long, String> secretGenerator) {
        // Passes a null hook, so the persistence step is skipped and the request goes straight to
        // the mint after it is built.
        return swap(mintUrl, inputProofs, outputAmounts, keysetId, secretGenerator, null);
    }

    @Override
    public List<TokenProof> swap(String mintUrl,
                                  List<TokenProof> inputProofs,
                                  List<Long> outputAmounts,
                                  byte[] keysetId,
                                  Function<Long, String> secretGenerator,
                                  PreSwapPersistenceHook preSwapHook) {
        // Same-keyset swap (input and output under keysetId).
        return swap(mintUrl, inputProofs, keysetId, outputAmounts, keysetId, secretGenerator, preSwapHook);
    }

    @Override
    public List<TokenProof> swap(String mintUrl,
                                  List<TokenProof> inputProofs,
                                  byte[] inputKeysetId,
                                  List<Long> outputAmounts,
                                  byte[] keysetId,
                                  Function<Long, String> secretGenerator,
                                  PreSwapPersistenceHook preSwapHook) {
        // Runs before the try block, so argument errors surface as plain IllegalArgumentException
        // and are not wrapped into MintUnavailableException. Validation order means a blank URL is
        // reported before a missing input keyset id.
        validateInputs(mintUrl, inputProofs, outputAmounts, keysetId);

        // Validate input keyset
        if (inputKeysetId == null || inputKeysetId.length == 0) {
            throw new IllegalArgumentException("Input keyset ID cannot be null or empty");
        }

        String keysetIdHex = Hex.toHexString(keysetId);
        String inputKeysetIdHex = Hex.toHexString(inputKeysetId);
        // These sums are only logged here; validateInputs has already computed and checked the
        // same totals.
        long inputSum = inputProofs.stream().mapToLong(p -> p.getAmount().intValue()).sum();
        long outputSum = outputAmounts.stream().mapToLong(Long::longValue).sum();
        LOGGER.debug("mint_swap_service starting_swap mint_url={} input_keyset={} output_keyset={} input_count={} output_count={} input_sum={} output_sum={} hook={}",
                mintUrl, inputKeysetIdHex, keysetIdHex, inputProofs.size(), outputAmounts.size(),
                inputSum, outputSum, preSwapHook != null ? "present" : "absent");

        // Catch order matters. The service's own exceptions pass through untouched,
        // SwapResponseException becomes a non-retryable SwapRejectedException, and anything else
        // becomes a retryable MintUnavailableException. Keys are fetched first, so an unreachable
        // mint or unknown keyset fails before secrets are generated or the hook runs.
        try {
            // 1. Query mint public keys
            Map<Long, byte[]> mintPublicKeys = fetchMintPublicKeys(mintUrl, keysetIdHex);

            // 2. Build swap request, then set input.keySetId to inputKeysetId.
            SwapRequestBuilder.SwapRequestData requestData = requestBuilder.build(
                inputProofs, outputAmounts, keysetId, secretGenerator);
            // Runs after build and before the hook, so any keyset id the builder put on the inputs
            // is overwritten. The hook therefore persists the request with the input keyset
            // already set.
            stampInputKeyset(requestData, inputKeysetIdHex);

            // 3. Pre-swap persistence. A failing hook throws SwapAbortedException
            //    and the mint call never fires.
            if (preSwapHook != null) {
                // A hook failure stops the flow here, so the mint never sees the request and no
                // signatures exist for the persisted blinding data.
                try {
                    preSwapHook.persist(requestData);
                    LOGGER.debug("mint_swap_service pre_swap_hook_ok mint_url={} outputs={}",
                            mintUrl, requestData.blindingData().size());
                } catch (PriorSwapSignedException priorSig) {
                    // A previous swap took effect; propagate unchanged.
                    throw priorSig;
                } catch (Exception ex) {
                    // Any other hook failure, checked or runtime, becomes SwapAbortedException.
                    // The outer multi-catch then passes it on unchanged.
                    LOGGER.error("mint_swap_service pre_swap_hook_failed_aborting_swap " +
                            "mint_url={} error={}", mintUrl, ex.getMessage(), ex);
                    throw new SwapAbortedException(
                            mintUrl,
                            "Pre-swap persistence hook failed; swap aborted before mint call: "
                                    + ex.getMessage(),
                            ex);
                }
            }

            // 4. Execute swap
            PostSwapResponse response = executeSwap(mintUrl, requestData);

            // 5. Process response
            List<TokenProof> newProofs = responseHandler.processResponse(
                response,
                requestData.blindingData(),
                mintPublicKeys,
                keysetId
            );

            // The total is summed with mapToInt over the proof amounts, unlike the long sums used
            // for validation.
            LOGGER.info("mint_swap_service swap_completed mint_url={} proof_count={} total_amount={}",
                    mintUrl, newProofs.size(),
                    newProofs.stream().mapToInt(TokenProof::getAmount).sum());

            return newProofs;

        } catch (MintUnavailableException | SwapRejectedException | SwapAbortedException
                | PriorSwapSignedException e) {
            // Re-throw mint-related exceptions as-is
            throw e;
        } catch (SwapResponseHandler.SwapResponseException e) {
            // This branch is reached after the mint has answered, so the mint has already
            // processed the swap by the time the failure is reported as a rejection.
            LOGGER.error("mint_swap_service response_processing_failed mint_url={} error={}",
                    mintUrl, e.getMessage(), e);
            throw new SwapRejectedException(
                mintUrl,
                "Response processing failed: " + e.getMessage(),
                e
            );
        } catch (Exception e) {
            LOGGER.error("mint_swap_service swap_failed mint_url={} error={}",
                    mintUrl, e.getMessage(), e);
            // Also catches failures from requestBuilder.build or the secret generator, which are
            // reported as a retryable mint outage.
            throw new MintUnavailableException(
                mintUrl,
                "Swap failed: " + e.getMessage(),
                e
            );
        }
    }

    @Override
    public byte[] getActiveKeysetId(String mintUrl, String unit) {
        if (mintUrl == null || mintUrl.isBlank()) {
            throw new IllegalArgumentException("Mint URL cannot be null or blank");
        }

        // A null or blank unit defaults to "sat", and unit matching below ignores case.
        final String wanted = (unit == null || unit.isBlank()) ? "sat" : unit;

        GetActiveKeySetsResponse response;
        try {
            // Any client failure, including a runtime one, is wrapped so that callers only see
            // MintUnavailableException from the fetch.
            response = mintApi.activeKeysets(mintUrl);
        } catch (Exception e) {
            throw new MintUnavailableException(mintUrl,
                    "Failed to fetch active keysets: " + e.getMessage(), e);
        }
        if (response == null || response.getActiveKeySets() == null) {
            throw new MintUnavailableException(mintUrl, "Mint returned no keysets");
        }

        // Keeps active keysets of the wanted unit, drops ids shorter than two characters
        // (substring would throw on them), and lowercases ids before distinct so case variants
        // collapse. The sort orders ids by their first two characters, descending, then by full
        // id, ascending. For example, ["00ff", "01bb", "01aa"] sorts to ["01aa", "01bb", "00ff"],
        // and "01aa" is chosen.
        List<String> candidates = response.getActiveKeySets().stream()
                .filter(ActiveKeySet::isActive)
                .filter(k -> wanted.equalsIgnoreCase(k.getUnit()))
                .map(ActiveKeySet::getId)
                .filter(i -> i != null && i.length() >= 2)
                .map(String::toLowerCase)
                .distinct()
                // Highest version prefix first, then by id.
                .sorted(java.util.Comparator
                        .comparing((String i) -> i.substring(0, 2)).reversed()
                        .thenComparing(java.util.Comparator.naturalOrder()))
                .toList();

        if (candidates.isEmpty()) {
            throw new MintUnavailableException(mintUrl,
                    "Mint has no active keyset for unit " + wanted);
        }
        String id = candidates.get(0);
        // Several matches are not an error; the first in sort order wins and the others are only
        // logged.
        if (candidates.size() > 1) {
            LOGGER.warn("mint_swap_service multiple_active_keysets mint_url={} unit={} " +
                    "candidates={} chosen={}", mintUrl, wanted, candidates, id);
        }
        LOGGER.debug("mint_swap_service active_keyset mint_url={} unit={} keyset={}",
                mintUrl, wanted, id);
        return Hex.decode(id);
    }

    /**
     * Sets the input proofs' keyset id to {@code inputKeysetIdHex}. On a
     * cross-keyset swap the input keyset differs from the output keyset.
     */
    private static void stampInputKeyset(SwapRequestBuilder.SwapRequestData requestData, String inputKeysetIdHex) {
        // Nothing to stamp, so this returns quietly instead of failing; a request without inputs
        // is left as built.
        if (requestData == null || requestData.request() == null
                || requestData.request().getInputs() == null) {
            return;
        }
        // Mutates the input objects held by the request in place.
        requestData.request().getInputs().forEach(p -> p.setKeySetId(inputKeysetIdHex));
    }

    @Override
    public List<Long> getAvailableDenominations(String mintUrl, byte[] keysetId) {
        if (mintUrl == null || mintUrl.isBlank()) {
            throw new IllegalArgumentException("Mint URL cannot be null or blank");
        }
        if (keysetId == null || keysetId.length == 0) {
            throw new IllegalArgumentException("Keyset ID cannot be null or empty");
        }

        String keysetIdHex = Hex.toHexString(keysetId);
        Map<Long, byte[]> publicKeys = fetchMintPublicKeys(mintUrl, keysetIdHex);

        // Denominations are the key map's amounts in ascending order; for example, keys for 8, 1,
        // 4 and 2 give [1, 2, 4, 8]. A keyset returned without keys yields an empty list, not an
        // error.
        List<Long> denominations = publicKeys.keySet().stream()
            .sorted()
            .toList();

        LOGGER.debug("mint_swap_service available_denominations mint_url={} keyset={} denominations={}",
                mintUrl, keysetIdHex, denominations);

        return denominations;
    }

    @Override
    public long getSwapFee(String mintUrl, long inputAmount) {
        // Always 0; fees are not queried from the mint.
        LOGGER.trace("mint_swap_service get_swap_fee mint_url={} input_amount={} fee=0",
                mintUrl, inputAmount);
        // Returns 0 for any mint and amount; nothing is sent to the mint.
        return 0;
    }

    @Override
    public Map<Long, byte[]> getMintPublicKeys(String mintUrl, byte[] keysetId) {
        if (mintUrl == null || mintUrl.isBlank()) {
            throw new IllegalArgumentException("Mint URL cannot be null or blank");
        }
        if (keysetId == null || keysetId.length == 0) {
            throw new IllegalArgumentException("Keyset ID cannot be null or empty");
        }

        String keysetIdHex = Hex.toHexString(keysetId);
        // Each call fetches from the mint and returns a freshly built map.
        return fetchMintPublicKeys(mintUrl, keysetIdHex);
    }

    /**
     * Fetches public keys from mint for a specific keyset.
     *
     * @param mintUrl the mint URL
     * @param keysetIdHex the keyset ID as hex string
     * @return map of denomination to public key bytes
     */
    private Map<Long, byte[]> fetchMintPublicKeys(String mintUrl, String keysetIdHex) {
        try {
            // The id sent and the id compared below are both the lowercase hex string from
            // Hex.toHexString.
            GetKeySetsResponse response = mintApi.keyset(mintUrl, keysetIdHex);

            if (response == null || response.getKeySets() == null || response.getKeySets().isEmpty()) {
                throw new MintUnavailableException(
                    mintUrl,
                    "Mint returned empty keyset for " + keysetIdHex
                );
            }

            // Find the keyset matching our ID
            KeySet keyset = response.getKeySets().stream()
                .filter(k -> keysetIdHex.equals(k.getId()))
                .findFirst()
                .orElseThrow(() -> new MintUnavailableException(
                    mintUrl,
                    "Keyset not found: " + keysetIdHex
                ));

            // Extract public keys by amount
            Map<Long, byte[]> pubByAmount = new HashMap<>();
            // Missing keys leave the map empty rather than throwing, so swap would hand an empty
            // key map to the response handler.
            if (keyset.getKeys() != null && keyset.getKeys().getValues() != null) {
                keyset.getKeys().getValues().forEach((amount, key) ->
                    pubByAmount.put(amount.longValue(), key.toBytes()));
            }

            LOGGER.debug("mint_swap_service fetched_public_keys mint_url={} keyset={} key_count={}",
                    mintUrl, keysetIdHex, pubByAmount.size());

            return pubByAmount;

        } catch (MintUnavailableException e) {
            throw e;
        } catch (Exception e) {
            throw new MintUnavailableException(
                mintUrl,
                "Failed to fetch mint public keys: " + e.getMessage(),
                e
            );
        }
    }

    /**
     * Executes the swap request against the mint.
     *
     * @param mintUrl the mint URL
     * @param requestData the prepared request data
     * @return the mint's response
     */
    private PostSwapResponse executeSwap(String mintUrl, SwapRequestBuilder.SwapRequestData requestData) {
        try {
            // Both a null response and one without blind signatures are treated as rejections,
            // which are not retryable, not as outages.
            PostSwapResponse response = mintApi.swap(mintUrl, requestData.request());

            if (response == null) {
                throw new SwapRejectedException(
                    mintUrl,
                    "Mint returned null response"
                );
            }

            if (response.getBlindSignatures() == null || response.getBlindSignatures().isEmpty()) {
                throw new SwapRejectedException(
                    mintUrl,
                    "Mint returned empty signatures"
                );
            }

            LOGGER.debug("mint_swap_service swap_executed mint_url={} signature_count={}",
                    mintUrl, response.getBlindSignatures().size());

            return response;

        } catch (SwapRejectedException e) {
            throw e;
        } catch (Exception e) {
            // Messages that look like a rejection become SwapRejectedException
            String message = e.getMessage();
            // Classifies failures by case-sensitive substring of the message. For example, "HTTP
            // 400 Bad Request" becomes SwapRejectedException, while "Connection refused" or a null
            // message becomes MintUnavailableException.
            if (message != null && (
                    message.contains("invalid") ||
                    message.contains("spent") ||
                    message.contains("reject") ||
                    message.contains("400"))) {
                throw new SwapRejectedException(mintUrl, message, e);
            }

            throw new MintUnavailableException(
                mintUrl,
                "Swap request failed: " + message,
                e
            );
        }
    }

    /**
     * Validates input parameters.
     */
    private void validateInputs(String mintUrl,
                                 List<TokenProof> inputProofs,
                                 List<Long> outputAmounts,
                                 byte[] keysetId) {
        // Checks run in this order, and the first failing one decides the message.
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

        // Validate amounts balance
        long inputSum = inputProofs.stream().mapToLong(p -> p.getAmount().intValue()).sum();
        long outputSum = outputAmounts.stream().mapToLong(Long::longValue).sum();

        if (inputSum < outputSum) {
            throw new IllegalArgumentException(
                String.format("Input sum (%d) must be >= output sum (%d)", inputSum, outputSum)
            );
        }
    }
}
