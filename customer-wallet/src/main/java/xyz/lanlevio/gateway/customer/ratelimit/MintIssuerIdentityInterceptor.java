package xyz.lanlevio.gateway.customer.ratelimit;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Forwards the acting issuer's identity on an outbound request. It reads the issuer from
 * {@link IssuerIdentityContext} — set by the caller that knows it — and attaches it under the configured
 * header name. With no issuer in context it adds nothing.
 */
public class MintIssuerIdentityInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(MintIssuerIdentityInterceptor.class);

    private final String headerName;

    /**
     * @param headerName the header the issuer id is sent under
     */
    public MintIssuerIdentityInterceptor(String headerName) {
        this.headerName = headerName;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        // This reads the calling thread's value. A request executed on another thread sees no
        // issuer and goes out without the header.
        String issuer = IssuerIdentityContext.current();
        if (issuer != null && !issuer.isBlank()) {
            // set replaces any value already under this header, so the context issuer wins over
            // one the caller added.
            request.getHeaders().set(headerName, issuer);
            // Only the header name and path are logged, never the issuer id.
            LOGGER.debug("mint_issuer_identity attached header={} target={}", headerName, request.getURI().getPath());
        }
        return execution.execute(request, body);
    }
}
