package xyz.lanlevio.gateway.rest.exception;

/**
 * Exception thrown when a client attempts to access a quote they don't own.
 */
public class QuoteAccessDeniedException extends RuntimeException {

    private final String quoteId;

    /**
     * Creates a new quote access denied exception.
     *
     * @param quoteId the quote ID that access was denied to
     */
    public QuoteAccessDeniedException(String quoteId) {
        super("Access denied to quote: " + quoteId);
        this.quoteId = quoteId;
    }

    /**
     * Returns the quote ID that access was denied to.
     *
     * @return the quote ID
     */
    public String getQuoteId() {
        return quoteId;
    }
}
