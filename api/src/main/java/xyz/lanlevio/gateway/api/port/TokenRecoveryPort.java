/*
 * Declares asynchronous account token recovery that starts from a NIP-05 identifier and a public
 * key. Recovery then proceeds through one of two challenge kinds, a Lightning payment or a
 * signature. Each kind has a create method and a verify method. Both verify methods take the same
 * inputs: a challenge id, a proof and the new public key to install. Failures are reported through
 * TokenRecoveryException, whose ErrorCode separates lookup, rate limiting, challenge lifecycle and
 * proof errors.
 */
package xyz.lanlevio.gateway.api.port;

import java.util.concurrent.CompletableFuture;

import xyz.lanlevio.gateway.api.dto.recovery.LightningChallengeResponse;
import xyz.lanlevio.gateway.api.dto.recovery.RecoveryInitResponse;
import xyz.lanlevio.gateway.api.dto.recovery.SignatureChallengeResponse;
import xyz.lanlevio.gateway.api.dto.recovery.TokenRecoveryResponse;

public interface TokenRecoveryPort {
    CompletableFuture<RecoveryInitResponse> initiateRecovery(String nip05, String publicKey);

    /**
     * Unlike createSignatureChallenge, this takes an existing challenge id plus a secret rather
     * than the NIP-05 identifier and key.
     */
    CompletableFuture<LightningChallengeResponse> createLightningChallenge(String challengeId, String secret);

    CompletableFuture<SignatureChallengeResponse> createSignatureChallenge(String nip05, String publicKey);

    /**
     * The proof string is read by challenge kind; INVALID_PREIMAGE and INVALID_SIGNATURE are
     * separate codes for the two kinds.
     */
    CompletableFuture<TokenRecoveryResponse> verifyLightningPayment(String challengeId, String proof, String newPublicKey);

    CompletableFuture<TokenRecoveryResponse> verifySignature(String challengeId, String proof, String newPublicKey);

    // -------------------------------------------------------------------------
    // Exception
    // -------------------------------------------------------------------------

    class TokenRecoveryException extends RuntimeException {
        /**
         * Set once by either constructor and never null-checked.
         */
        private final ErrorCode errorCode;

        public TokenRecoveryException(ErrorCode code, String message) {
            super(message);
            this.errorCode = code;
        }

        public TokenRecoveryException(ErrorCode code, String message, Throwable cause) {
            super(message, cause);
            this.errorCode = code;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        /**
         * Three codes track a challenge's state: CHALLENGE_NOT_FOUND, CHALLENGE_EXPIRED and
         * CHALLENGE_ALREADY_USED. INTERNAL_ERROR is the catch-all.
         */
        public enum ErrorCode {
            NIP05_NOT_FOUND,
            RATE_LIMITED,
            NO_LIGHTNING_ADDRESS,
            CHALLENGE_NOT_FOUND,
            CHALLENGE_EXPIRED,
            CHALLENGE_ALREADY_USED,
            INVALID_PREIMAGE,
            INVALID_SIGNATURE,
            TOO_MANY_ATTEMPTS,
            INTERNAL_ERROR
        }
    }
}
