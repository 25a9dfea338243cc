package xyz.lanlevio.gateway.core.swap;

import java.util.List;
import java.util.Map;

import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.entities.rest.nut03.PostSwapResponse;

/**
 * Handles swap responses from the mint.
 *
 * <p>This interface processes the blind signatures returned by a mint
 * and unblinds them using the blinding factors to create valid token proofs.</p>
 *
 * <h3>Responsibilities</h3>
 * <ul>
 * <li>Validate swap response</li>
 * <li>Extract blind signatures</li>
 * <li>Unblind signatures to produce token proofs</li>
 * </ul>
 */
public interface SwapResponseHandler {

    /**
     * Processes a swap response from the mint.
     *
     * <p>Unblinds the signatures using the provided blinding data and
     * mint public keys to create valid token proofs.</p>
     *
     * @param response the swap response from the mint
     * @param blindingData the blinding data used in the request
     * @param mintPublicKeys the mint's public keys for each amount
     * @param keysetId the keyset ID used
     * @return list of token proofs created from unblinded signatures
     * @throws SwapResponseException if processing fails
     */
    List<TokenV4.TokenData.TokenProof> processResponse(
        PostSwapResponse response,
        List<SwapRequestBuilder.BlindingData> blindingData,
        Map<Long, byte[]> mintPublicKeys,
        byte[] keysetId
    );

    /**
     * Exception thrown when swap response processing fails.
     */
    class SwapResponseException extends RuntimeException {
        private static final String ERROR_CODE = "SWAP_RESPONSE_ERROR";
        /**
         * Every instance reports SWAP_RESPONSE_ERROR, whatever the cause, so callers must read the
         * message to tell failures apart.
         */
        private final String errorCode = ERROR_CODE;
        /**
         * The flag is fixed at construction. Only the boolean constructor can set it to true, and
         * all three factories below produce non-retryable exceptions.
         */
        private final boolean retryable;

        public SwapResponseException(String message) {
            super(message);
            this.retryable = false;
        }

        public SwapResponseException(String message, Throwable cause) {
            super(message, cause);
            this.retryable = false;
        }

        /**
         * This is the only constructor that can mark a failure as retryable, and it takes no
         * cause.
         */
        public SwapResponseException(String message, boolean retryable) {
            super(message);
            this.retryable = retryable;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public boolean isRetryable() {
            return retryable;
        }

        /**
         * The message reports the count of blinding entries sent and the count of signatures
         * returned, for example "expected 4 signatures but got 3".
         */
        public static SwapResponseException forSizeMismatch(int expected, int actual) {
            return new SwapResponseException(
                String.format("Response size mismatch: expected %d signatures but got %d", expected, actual)
            );
        }

        public static SwapResponseException forMissingPublicKey(long amount) {
            return new SwapResponseException(
                String.format("Missing mint public key for amount %d", amount)
            );
        }

        /**
         * The crypto error is kept as the cause, while the message names only the amount that
         * failed.
         */
        public static SwapResponseException forUnblindingFailure(long amount, Throwable cause) {
            return new SwapResponseException(
                String.format("Failed to unblind signature for amount %d", amount),
                cause
            );
        }
    }
}
