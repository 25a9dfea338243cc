package xyz.lanlevio.gateway.core.swap;

import java.util.List;
import java.util.Map;

import xyz.lanlevio.cashu.common.TokenV4.TokenData.TokenProof;

/**
 * Service for swapping Cashu tokens at the mint (NUT-03).
 *
 * <p>The swap operation allows a wallet to exchange proofs for new blind signatures
 * at the mint, effectively "reissuing" tokens for privacy or to change denominations.
 *
 * <p>This service handles:
 * <ul>
 *   <li>Building swap requests</li>
 *   <li>Executing swaps at the mint</li>
 *   <li>Processing responses</li>
 *   <li>Error handling for mint outages and rejections</li>
 * </ul>
 */
public interface MintSwapService {

    /**
     * Swaps input proofs for new output proofs at the mint.
     *
     * <p>Contract:
     * <ul>
     *   <li>Builds swap request (via SwapRequestBuilder)</li>
     *   <li>Submits to mint (via MintApi)</li>
     *   <li>Returns new proofs if accepted (via SwapResponseHandler)</li>
     *   <li>Throws SwapRejectedException if mint rejects, MintUnavailableException if unreachable</li>
     * </ul>
     *
     * @param mintUrl the mint to swap at
     * @param inputProofs the proofs to spend (must sum to >= output sum)
     * @param outputAmounts the desired output token amounts
     * @param keysetId the keyset for blind signatures
     * @param secretGenerator function to generate secrets for each denomination
     * @return list of new proofs from the mint
     * @throws SwapRejectedException if the mint rejects the swap or the response cannot be processed
     * @throws MintUnavailableException if mint cannot be reached
     */
    List<TokenProof> swap(String mintUrl,
                          List<TokenProof> inputProofs,
                          List<Long> outputAmounts,
                          byte[] keysetId,
                          java.util.function.Function<Long, String> secretGenerator);

    /**
     * Swaps input proofs for new output proofs at the mint with pre-swap persistence.
     *
     * <p>Same as {@link #swap} but invokes {@code preSwapHook} with the prepared
     * {@link SwapRequestBuilder.SwapRequestData} BEFORE the mint is called. If the
     * hook THROWS, the exception is converted to a {@link SwapAbortedException}
     * (except {@link PriorSwapSignedException}, which is rethrown) and the mint
     * call is NOT attempted.
     *
     * @param preSwapHook  hook invoked before the mint call; null = no persistence
     * @throws SwapAbortedException if the hook throws (mint never touched)
     */
    List<TokenProof> swap(String mintUrl,
                          List<TokenProof> inputProofs,
                          List<Long> outputAmounts,
                          byte[] keysetId,
                          java.util.function.Function<Long, String> secretGenerator,
                          PreSwapPersistenceHook preSwapHook);

    /**
     * Swaps inputs at the mint with an EXPLICIT input keyset, producing outputs under a
     * (possibly different) output keyset.
     *
     * <p>Semantics and guards mirror {@link #swap(String, List, List, byte[], java.util.function.Function)}:
     * <ul>
     *   <li>{@code inputKeysetId} — keyset of the proofs being spent (may differ from {@code keysetId})</li>
     *   <li>{@code keysetId} — target keyset for the minted outputs</li>
     * </ul>
     *
     * <p>Validates {@code Σinputs ≥ Σoutputs}.
     */
    List<TokenProof> swap(String mintUrl,
                          List<TokenProof> inputProofs,
                          byte[] inputKeysetId,
                          List<Long> outputAmounts,
                          byte[] keysetId,
                          java.util.function.Function<Long, String> secretGenerator,
                          PreSwapPersistenceHook preSwapHook);

    /**
     * Fetches the ACTIVE keyset id for a mint+unit.
     *
     * @param unit the target unit ("sat" when null or blank); when the mint exposes several
     *             active keysets for the unit, the implementation picks the highest version prefix
     * @return the active keyset id as raw bytes (never null)
     * @throws MintUnavailableException if the mint cannot report an active keyset
     */
    byte[] getActiveKeysetId(String mintUrl, String unit);

    /**
     * Gets the set of available token denominations for a keyset.
     *
     * <p>Useful for optimizing coin selection before swapping.
     *
     * @param mintUrl the mint URL
     * @param keysetId the keyset ID
     * @return list of available denominations (e.g., [1, 2, 4, 8, 16, ...])
     * @throws MintUnavailableException if mint cannot be reached
     */
    List<Long> getAvailableDenominations(String mintUrl, byte[] keysetId);

    /**
     * Gets the swap fee charged by the mint, if any.
     *
     * @param mintUrl the mint URL
     * @param inputAmount the total input amount
     * @return the fee amount (0 if no fee)
     */
    long getSwapFee(String mintUrl, long inputAmount);

    /**
     * Gets the mint's public keys for blind signature verification.
     *
     * <p>These keys are passed to {@link SwapResponseHandler} when processing
     * swap responses.
     *
     * @param mintUrl the mint URL
     * @param keysetId the keyset ID
     * @return map of denomination amount to public key bytes
     * @throws MintUnavailableException if mint cannot be reached
     */
    Map<Long, byte[]> getMintPublicKeys(String mintUrl, byte[] keysetId);

    /**
     * Hook invoked between output prep completion and the mint send. Implementations
     * persist blinding state.
     *
     * <p>If {@code persist} throws, the swap aborts BEFORE the mint call — no signatures
     * are ever requested.
     */
    @FunctionalInterface
    interface PreSwapPersistenceHook {
        /**
         * Persist the prepared swap state.
         *
         * @throws Exception on any failure; the swap aborts and the mint is never called
         */
        void persist(SwapRequestBuilder.SwapRequestData requestData) throws Exception;
    }

    /**
     * Exception thrown when a swap is aborted before the mint call.
     */
    class SwapAbortedException extends RuntimeException {
        /**
         * Thrown when the pre-swap hook fails. The error code is fixed and every instance reports
         * itself as retryable.
         */
        private static final String ERROR_CODE = "SWAP_ABORTED";

        private final String errorCode;
        private final String mintUrl;

        public SwapAbortedException(String mintUrl, String message, Throwable cause) {
            super(message, cause);
            this.errorCode = ERROR_CODE;
            this.mintUrl = mintUrl;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getMintUrl() {
            return mintUrl;
        }

        /**
         * Gets whether this error is retryable.
         *
         * @return true (always retryable)
         */
        public boolean isRetryable() {
            // Always true. The service throws this only before the mint call is made.
            return true;
        }
    }

    /**
     * Exception thrown when the mint is unreachable or unavailable.
     */
    class MintUnavailableException extends RuntimeException {
        private static final String ERROR_CODE = "MINT_UNAVAILABLE";
        private final String errorCode;
        private final boolean retryable;
        private final String mintUrl;

        public MintUnavailableException(String mintUrl, String message) {
            super(message);
            this.errorCode = ERROR_CODE;
            // Both constructors mark the error retryable; no constructor can make it otherwise.
            this.retryable = true;
            this.mintUrl = mintUrl;
        }

        public MintUnavailableException(String mintUrl, String message, Throwable cause) {
            super(message, cause);
            this.errorCode = ERROR_CODE;
            this.retryable = true;
            this.mintUrl = mintUrl;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public boolean isRetryable() {
            return retryable;
        }

        public String getMintUrl() {
            return mintUrl;
        }
    }

    /**
     * Exception thrown when the mint rejects the swap request.
     */
    class SwapRejectedException extends RuntimeException {
        private static final String ERROR_CODE = "SWAP_REJECTED";
        private final String errorCode;
        private final boolean retryable;
        private final String mintUrl;
        private final String rejectReason;

        public SwapRejectedException(String mintUrl, String rejectReason) {
            // The message embeds the mint URL and the reason. getRejectReason returns the reason
            // alone, for example the text starting "Response processing failed: ...".
            super(buildMessage(mintUrl, rejectReason));
            this.errorCode = ERROR_CODE;
            // Rejections are never retryable, whichever constructor is used.
            this.retryable = false;
            this.mintUrl = mintUrl;
            this.rejectReason = rejectReason;
        }

        public SwapRejectedException(String mintUrl, String rejectReason, Throwable cause) {
            super(buildMessage(mintUrl, rejectReason), cause);
            this.errorCode = ERROR_CODE;
            this.retryable = false;
            this.mintUrl = mintUrl;
            this.rejectReason = rejectReason;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public boolean isRetryable() {
            return retryable;
        }

        public String getMintUrl() {
            return mintUrl;
        }

        public String getRejectReason() {
            return rejectReason;
        }

        /**
         * String.format renders a null mintUrl or reason as "null", so building the message never
         * throws on null.
         */
        private static String buildMessage(String mintUrl, String reason) {
            return String.format("Mint %s rejected swap: %s", mintUrl, reason);
        }

        /**
         * Factory method for invalid proofs rejection.
         *
         * @param mintUrl the mint URL
         * @return a SwapRejectedException for invalid proofs
         */
        public static SwapRejectedException forInvalidProofs(String mintUrl) {
            // Fixed reason without a cause.
            return new SwapRejectedException(
                mintUrl,
                "One or more input proofs are invalid or already spent"
            );
        }

        /**
         * Factory method for amount mismatch rejection.
         *
         * @param mintUrl the mint URL
         * @param inputSum the sum of input amounts
         * @param outputSum the sum of output amounts
         * @return a SwapRejectedException for amount mismatch
         */
        public static SwapRejectedException forAmountMismatch(String mintUrl, long inputSum, long outputSum) {
            // The message says the sums do not match. The service's own check allows inputSum to
            // exceed outputSum and rejects only a shortfall.
            return new SwapRejectedException(
                mintUrl,
                String.format("Input sum (%d) does not match output sum (%d)", inputSum, outputSum)
            );
        }
    }
}
