/*
 * Groups three unchecked exceptions for cash invoice failures as static nested classes. Each one
 * stores the invoice reference it concerns, so a handler can read it through getRef without
 * parsing the message.
 */
package xyz.lanlevio.gateway.api.exception;

/**
 * Exception types for the cash invoice system.
 */
public class CashInvoiceException {

    /**
     * The private constructor stops the holder class from being instantiated, so only its nested
     * exception types are used.
     */
    private CashInvoiceException() {}

    public static class InvoiceNotFoundException extends RuntimeException {
        private final String ref;

        public InvoiceNotFoundException(String ref) {
            super("Invoice not found: " + ref);
            this.ref = ref;
        }

        public String getRef() { return ref; }
    }

    /**
     * The caller supplies the message, and the invoice status at the time of the conflict is kept
     * apart for handlers to report.
     */
    public static class InvoiceStateConflictException extends RuntimeException {
        private final String ref;
        private final String currentStatus;

        public InvoiceStateConflictException(String ref, String currentStatus, String message) {
            super(message);
            this.ref = ref;
            this.currentStatus = currentStatus;
        }

        public String getRef() { return ref; }
        public String getCurrentStatus() { return currentStatus; }
    }

    /**
     * The message comes from the caller, while the reference is stored separately.
     */
    public static class InvoiceAuthorizationException extends RuntimeException {
        private final String ref;

        public InvoiceAuthorizationException(String ref, String message) {
            super(message);
            this.ref = ref;
        }

        public String getRef() { return ref; }
    }
}
