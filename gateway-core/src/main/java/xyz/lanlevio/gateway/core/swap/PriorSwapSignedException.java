package xyz.lanlevio.gateway.core.swap;

/**
 * Raised by the pre-swap persistence hook in
 * {@link MintSwapService#swap(String, java.util.List, java.util.List, byte[], java.util.function.Function, MintSwapService.PreSwapPersistenceHook)}
 * when the send already has prior pre-swap blinding rows AND the mint signed
 * some of them — proving a previous swap took effect.
 *
 * <p>The swap service rethrows it unchanged; the existing pre-swap rows are
 * kept for recovery.
 */
public class PriorSwapSignedException extends RuntimeException {
    private final String sendId;
    private final int signed;

    /**
     * prior appears only in the message. Only sendId and signed are kept for callers.
     */
    public PriorSwapSignedException(String sendId, int prior, int signed) {
        super("Send " + sendId + " has " + prior
            + " pre-swap blinding row(s) and the mint signed " + signed
            + " of them; the previous swap took effect. Keeping the rows for recovery.");
        this.sendId = sendId;
        this.signed = signed;
    }

    public String getSendId() {
        return sendId;
    }

    public int getSigned() {
        return signed;
    }
}
