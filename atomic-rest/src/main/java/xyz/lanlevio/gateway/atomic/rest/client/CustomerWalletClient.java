/*
 * Sends voucher create, revoke and split requests to the customer wallet service over HTTP with a
 * RestTemplate. Each request carries a JSON content type, an idempotency key and any tracing
 * headers found on the inbound servlet request. Each public mutation builds its URL from the base
 * URL, then calls mutationHeaders, which starts from propagatedHeaders and adds the key. Create
 * and split return the decoded body and let errors surface as RestClientException, while revoke
 * catches those errors and reports them as false.
 */
package xyz.lanlevio.gateway.atomic.rest.client;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.RevokeVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitResponse;

/**
 * HTTP client for calling customer-wallet-service REST API.
 *
 * <p>Provides wallet voucher operations (create, revoke, split) via REST.</p>
 */
@Component
public class CustomerWalletClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerWalletClient.class);

    /**
     * A private RestTemplate with default settings, separate from the lnbitsRestTemplate bean; its
     * default error handler throws on 4xx and 5xx responses.
     */
    private final RestTemplate restTemplate;
    private final String baseUrl;

    /**
     * Builds the client with the configured customer-wallet-service base URL.
     */
    public CustomerWalletClient(@Value("${gateway.customer-wallet.base-url:http://localhost:8082}") String baseUrl) {
        this.restTemplate = new RestTemplate();
        this.baseUrl = baseUrl;
        LOGGER.info("customer_wallet_client_initialized base_url={}", baseUrl);
    }

    /**
     * Returns the configured base URL for customer-wallet-service.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    // ========================================================================
    // Wallet Voucher Operations (used directly by WalletPortAdapter)
    // ========================================================================

    /**
     * Creates a single voucher.
     */
    public VoucherResponse createVoucher(CreateVoucherRequest request, String idempotencyKey) {
        String url = baseUrl + "/api/v1/wallet/vouchers";

        HttpEntity<CreateVoucherRequest> entity = new HttpEntity<>(request, mutationHeaders(idempotencyKey));
        // A 4xx or 5xx reply or a transport failure is thrown from here as a RestClientException
        // subtype and is not caught in this method.
        ResponseEntity<VoucherResponse> response = restTemplate.exchange(
                url,
                HttpMethod.POST,
                entity,
                VoucherResponse.class);

        if (response.getBody() != null) {
            return response.getBody();
        }
        // An empty 2xx body is turned into the same exception type, so callers handle one failure
        // type for both cases.
        throw new RestClientException("createVoucher returned null body from " + url);
    }

    /**
     * Revokes a voucher with a specific reason.
     */
    public boolean voidVoucher(String voucherId, String idempotencyKey, String reason) {
        // The id is placed in the path without encoding and is also sent in the body.
        String url = baseUrl + "/api/v1/wallet/vouchers/" + voucherId + "/revoke";

        RevokeVoucherRequest body = new RevokeVoucherRequest(voucherId, reason);
        try {
            HttpEntity<RevokeVoucherRequest> entity = new HttpEntity<>(body, mutationHeaders(idempotencyKey));
            ResponseEntity<VoucherResponse> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    entity,
                    VoucherResponse.class);
            boolean success = response.getStatusCode().is2xxSuccessful();
            LOGGER.info("customer_wallet_revoke_voucher voucher_id={} success={}", voucherId, success);
            return success;
        } catch (RestClientException exception) {
            LOGGER.error("customer_wallet_revoke_voucher_failed voucher_id={} reason={}", voucherId, exception.getMessage());
            return false;
        }
    }

    /**
     * Revokes a voucher.
     */
    public boolean voidVoucher(String voucherId, String idempotencyKey) {
        return voidVoucher(voucherId, idempotencyKey, null);
    }

    /**
     * Executes a voucher split.
     */
    public VoucherSplitResponse executeVoucherSplit(VoucherSplitRequest request, String idempotencyKey) {
        String url = baseUrl + "/api/v1/wallet/vouchers/split";

        HttpEntity<VoucherSplitRequest> entity = new HttpEntity<>(request, mutationHeaders(idempotencyKey));
        ResponseEntity<VoucherSplitResponse> response = restTemplate.exchange(
                url,
                HttpMethod.POST,
                entity,
                VoucherSplitResponse.class);

        if (response.getBody() != null) {
            return response.getBody();
        }
        throw new RestClientException("executeVoucherSplit returned null body from " + url);
    }

    /**
     * Content type is set after the propagated headers are copied; a null or blank key leaves both
     * idempotency headers out, so the request is sent without one.
     */
    private HttpHeaders mutationHeaders(String idempotencyKey) {
        HttpHeaders headers = propagatedHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            headers.set("Idempotency-Key", idempotencyKey);
            headers.set("X-Idempotency-Key", idempotencyKey);
        }
        return headers;
    }

    private HttpHeaders propagatedHeaders() {
        HttpHeaders headers = new HttpHeaders();
        // RequestContextHolder returns null on threads not bound to a web request, such as
        // scheduled tasks, and then only the mutation headers are sent.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (requestAttributes == null) {
            return headers;
        }
        HttpServletRequest request = requestAttributes.getRequest();
        // Carries the W3C trace context and the request id forward, so the wallet service's traces
        // and logs line up with the inbound call.
        propagateHeader(request, headers, "traceparent");
        propagateHeader(request, headers, "tracestate");
        propagateHeader(request, headers, "X-Request-ID");
        return headers;
    }

    private void propagateHeader(HttpServletRequest request, HttpHeaders headers, String headerName) {
        String value = request.getHeader(headerName);
        // Absent or blank values are skipped rather than sent empty.
        if (value != null && !value.isBlank()) {
            headers.set(headerName, value);
        }
    }
}
