package xyz.lanlevio.gateway.customer.rest.exception;

/**
 * Exception thrown when access to a quote is denied.
 */
public class QuoteAccessDeniedException extends RuntimeException {

    private final String quoteId;

    /**
     * The id goes into the message and stays readable via getQuoteId; the 403 body omits both.
     */
    public QuoteAccessDeniedException(String quoteId) {
        super("Access denied to quote: " + quoteId);
        this.quoteId = quoteId;
    }

    public String getQuoteId() {
        return quoteId;
    }
}
