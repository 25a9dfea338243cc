package xyz.lanlevio.gateway.core.swap;

/**
 * Thrown when the mint rejects a swap because one or more source
 * proofs are not unspent.
 *
 * <p>Callers that only need the generic rejection can still match on
 * the parent {@link MintSwapService.SwapRejectedException}.</p>
 */
public class SourceProofsNotUnspentException
        extends MintSwapService.SwapRejectedException {

    /**
     * This keeps the parent's SWAP_REJECTED code and its non-retryable flag. The parent builds the
     * message from mintUrl and the reason.
     */
    public SourceProofsNotUnspentException(String mintUrl, String rejectReason) {
        super(mintUrl, rejectReason);
    }

    public SourceProofsNotUnspentException(String mintUrl, String rejectReason,
                                            Throwable cause) {
        super(mintUrl, rejectReason, cause);
    }
}
