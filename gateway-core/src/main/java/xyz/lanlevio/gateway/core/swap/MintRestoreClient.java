package xyz.lanlevio.gateway.core.swap;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreRequest;
import xyz.lanlevio.cashu.entities.rest.nut09.PostRestoreResponse;

/**
 * Forwards opaque NUT-09 restore requests to the mint's {@code /v1/restore}
 * endpoint and returns the mint's response verbatim.
 *
 * <ul>
 *   <li>This component {@code POST}s the opaque {@code PostRestoreRequest} and
 *       returns whatever the mint sends back. No filtering, no inspection.</li>
 *   <li>Failures surface as a typed {@link MintRestoreException} carrying the
 *       {@code MINT_RESTORE_FAILED} error code.</li>
 * </ul>
 */
@Component
public class MintRestoreClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(MintRestoreClient.class);

    private final RestTemplate restTemplate;

    /**
     * The qualifier selects the RestTemplate bean named mintRestTemplate.
     */
    public MintRestoreClient(@Qualifier("mintRestTemplate") RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Call mint's {@code /v1/restore} with the request body verbatim.
     *
     * @param mintUrl mint base URL (a trailing slash is removed)
     * @param request opaque NUT-09 request built by the wallet
     * @return mint's response — passed through unchanged, or an empty response if the body is missing
     * @throws MintRestoreException when the mint returns a non-2xx or the call
     *         fails for transport reasons
     */
    public PostRestoreResponse restore(String mintUrl, PostRestoreRequest request) {
        if (mintUrl == null || mintUrl.isBlank()) {
            throw new IllegalArgumentException("mintUrl required");
        }
        // A request with no outputs is rejected before any network call is made.
        if (request == null || request.getBlindedMessages() == null || request.getBlindedMessages().isEmpty()) {
            throw new IllegalArgumentException("restore request must include outputs");
        }
        // Only one trailing slash is removed: "m/" becomes "m/v1/restore", but "m//" becomes
        // "m//v1/restore".
        String url = normalizeMintUrl(mintUrl) + "/v1/restore";

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        HttpEntity<PostRestoreRequest> entity = new HttpEntity<>(request, headers);
        try {
            ResponseEntity<PostRestoreResponse> response = restTemplate.exchange(
                    URI.create(url),
                    HttpMethod.POST,
                    entity,
                    PostRestoreResponse.class);
            // This covers status codes that the template's error handler lets through without
            // throwing.
            if (!response.getStatusCode().is2xxSuccessful()) {
                // This exception is not a RestClientException, so the catch below lets it through
                // unchanged.
                throw new MintRestoreException(
                        mintUrl,
                        "Mint returned non-2xx for /v1/restore: " + response.getStatusCode());
            }
            PostRestoreResponse body = response.getBody();
            // These counts are used only for logging. A null body or a null list counts as zero.
            int outputs = body != null && body.getBlindedMessages() != null ? body.getBlindedMessages().size() : 0;
            int sigs = body != null && body.getBlindSignatures() != null ? body.getBlindSignatures().size() : 0;
            LOGGER.info(
                    "mint_restore_response mint_url={} requested={} returned_outputs={} returned_signatures={}",
                    mintUrl,
                    request.getBlindedMessages().size(),
                    outputs,
                    sigs);
            // A missing body becomes an empty response, so callers never receive null.
            return body != null ? body : new PostRestoreResponse(List.of(), List.of());
        } catch (RestClientException e) {
            LOGGER.error("mint_restore_failed mint_url={} error={}", mintUrl, e.getMessage(), e);
            throw new MintRestoreException(mintUrl, "Mint /v1/restore call failed: " + e.getMessage(), e);
        }
    }

    private static String normalizeMintUrl(String mintUrl) {
        return mintUrl.endsWith("/") ? mintUrl.substring(0, mintUrl.length() - 1) : mintUrl;
    }

    /**
     * Typed wrapper for /v1/restore failures with the stable
     * {@code MINT_RESTORE_FAILED} error code.
     */
    public static class MintRestoreException extends RuntimeException {
        private static final String ERROR_CODE = "MINT_RESTORE_FAILED";
        private final String mintUrl;

        public MintRestoreException(String mintUrl, String message) {
            super(message);
            this.mintUrl = mintUrl;
        }

        public MintRestoreException(String mintUrl, String message, Throwable cause) {
            super(message, cause);
            this.mintUrl = mintUrl;
        }

        public String getErrorCode() { return ERROR_CODE; }
        public String getMintUrl() { return mintUrl; }
        /**
         * Every restore failure is reported as retryable, including non-2xx responses.
         */
        public boolean isRetryable() { return true; }
    }
}
