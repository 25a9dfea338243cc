/*
 * Runtime exception carrying the requested issuer, which the global handler logs before answering
 * 403.
 */
package xyz.lanlevio.gateway.customer.rest.exception;

public class IssuerNotPermittedException extends RuntimeException {

    private final String requestedIssuer;

    public IssuerNotPermittedException(String message, String requestedIssuer) {
        super(message);
        this.requestedIssuer = requestedIssuer;
    }

    public String getRequestedIssuer() {
        return requestedIssuer;
    }
}
