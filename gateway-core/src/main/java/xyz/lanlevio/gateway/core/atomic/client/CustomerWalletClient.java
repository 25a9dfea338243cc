package xyz.lanlevio.gateway.core.atomic.client;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.RevokeVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitResponse;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveRequest;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveResponse;

/**
 * HTTP client for Customer Wallet voucher and wallet operations.
 *
 * This is the low-level HTTP bridge to Customer Wallet APIs.
 * Higher-level callers use {@link WalletPortAdapter}.
 */
@Component
public class CustomerWalletClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerWalletClient.class);

    private final RestTemplate restTemplate;
    private final String baseUrl;
    private final String serviceId;
    private final String serviceToken;

    /**
     * A blank service token means no service credentials are sent on mutations. The service id
     * alone is never sent.
     */
    public CustomerWalletClient(
            @Value("${gateway.customer-wallet.base-url:http://localhost:8082}") String baseUrl,
            @Value("${gateway.customer-wallet.service-id:atomic-ops}") String serviceId,
            @Value("${gateway.customer-wallet.service-token:}") String serviceToken) {
        this.restTemplate = new RestTemplate();
        this.baseUrl = baseUrl;
        this.serviceId = serviceId;
        this.serviceToken = serviceToken;
        // Only a flag is logged for the token, so its value never reaches the logs.
        LOGGER.info("customer_wallet_client_initialized base_url={} service_id={} credentialled={}",
                baseUrl,
                serviceId,
                !serviceToken.isBlank());
    }

    // ==================== Voucher Operations ====================

    /**
     * Issue a new voucher from the customer wallet.
     *
     * @param request the voucher creation request
     * @param idempotencyKey unique key for idempotency
     * @return voucher response
     */
    public VoucherResponse createVoucher(CreateVoucherRequest request, String idempotencyKey) {
        String url = baseUrl + "/internal/v1/wallet/vouchers";

        // The default RestTemplate error handler throws on 4xx and 5xx, so those errors propagate
        // to the caller instead of returning.
        ResponseEntity<VoucherResponse> response = restTemplate.exchange(
                url,
                HttpMethod.POST,
                new HttpEntity<>(request, mutationHeaders(idempotencyKey)),
                VoucherResponse.class
        );

        // A successful response with no body becomes an exception, so callers never receive null.
        if (response.getBody() != null) {
            return response.getBody();
        }
        throw new RestClientException("createVoucher returned null body from " + url);
    }

    /**
     * Get a voucher by ID.
     *
     * @param voucherId the voucher ID
     * @return voucher response if found
     */
    public Optional<VoucherResponse> getVoucher(String voucherId) {
        // Reads send an Accept header and the service credentials: no trace headers or
        // idempotency key.
        String url = baseUrl + "/internal/v1/wallet/vouchers/" + voucherId;

        try {
            ResponseEntity<VoucherResponse> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(readHeaders()),
                    VoucherResponse.class
            );
            // A 2xx response with an empty body also yields an empty Optional.
            return Optional.ofNullable(response.getBody());
        } catch (HttpClientErrorException.NotFound e) {
            // Only 404 maps to empty. Other client and server errors still propagate.
            return Optional.empty();
        }
    }

    private HttpHeaders readHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        if (!serviceToken.isBlank()) {
            headers.set("X-Service-Id", serviceId);
            headers.set("X-Service-Token", serviceToken);
        }
        return headers;
    }

    /**
     * Void/revoke a voucher.
     *
     * @param voucherId the voucher ID to void
     * @param idempotencyKey unique key for idempotency
     * @param reason revocation reason (optional)
     * @return true if successful
     */
    public boolean voidVoucher(String voucherId, String idempotencyKey, String reason) {
        String url = baseUrl + "/internal/v1/wallet/vouchers/" + voucherId + "/revoke";

        RevokeVoucherRequest body = new RevokeVoucherRequest(voucherId, reason);
        // Any RestClientException, whether an HTTP error status or an I/O failure, is logged and
        // turned into false rather than thrown.
        try {
            ResponseEntity<VoucherResponse> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    new HttpEntity<>(body, mutationHeaders(idempotencyKey)),
                    VoucherResponse.class
            );
            // Statuses that the error handler does not throw on, such as 3xx, reach this line and
            // count as failure.
            boolean success = response.getStatusCode().is2xxSuccessful();
            LOGGER.info("customer_wallet_revoke_voucher voucher_id={} success={}", voucherId, success);
            return success;
        } catch (RestClientException exception) {
            LOGGER.error("customer_wallet_revoke_voucher_failed voucher_id={} reason={}",
                    voucherId, exception.getMessage());
            return false;
        }
    }

    /**
     * Void/revoke a voucher without a reason.
     *
     * @param voucherId the voucher ID to void
     * @param idempotencyKey unique key for idempotency
     * @return true if successful
     */
    public boolean voidVoucher(String voucherId, String idempotencyKey) {
        return voidVoucher(voucherId, idempotencyKey, null);
    }

    /**
     * Execute a voucher split operation via the Customer Wallet.
     *
     * @param request the voucher split request
     * @param idempotencyKey unique key for idempotency
     * @return voucher split response
     */
    public VoucherSplitResponse executeVoucherSplit(VoucherSplitRequest request, String idempotencyKey) {
        String url = baseUrl + "/api/v1/wallet/vouchers/split";

        ResponseEntity<VoucherSplitResponse> response = restTemplate.exchange(
                url,
                HttpMethod.POST,
                new HttpEntity<>(request, mutationHeaders(idempotencyKey)),
                VoucherSplitResponse.class
        );

        if (response.getBody() != null) {
            return response.getBody();
        }
        throw new RestClientException("executeVoucherSplit returned null body from " + url);
    }

    /**
     * Receive (swap) a Cashu token into the customer wallet.
     *
     * @param request the token and its mint
     * @param idempotencyKey unique key for idempotency
     * @return receive response
     */
    public ReceiveResponse receive(ReceiveRequest request, String idempotencyKey) {
        String url = baseUrl + "/internal/v1/wallet/swap";

        ResponseEntity<ReceiveResponse> response = restTemplate.exchange(
                url,
                HttpMethod.POST,
                new HttpEntity<>(request, mutationHeaders(idempotencyKey)),
                ReceiveResponse.class
        );

        if (response.getBody() != null) {
            return response.getBody();
        }
        throw new RestClientException("receive returned null body from " + url);
    }

    private HttpHeaders mutationHeaders(String idempotencyKey) {
        // Propagated trace headers are collected first, and content type, credentials and
        // idempotency headers are added on top.
        HttpHeaders headers = propagatedHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The id and the token are sent together or not at all.
        if (!serviceToken.isBlank()) {
            headers.set("X-Service-Id", serviceId);
            headers.set("X-Service-Token", serviceToken);
        }
        // The same key goes under both header names. A null or blank key sends neither.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            headers.set("Idempotency-Key", idempotencyKey);
            headers.set("X-Idempotency-Key", idempotencyKey);
        }
        return headers;
    }

    private HttpHeaders propagatedHeaders() {
        HttpHeaders headers = new HttpHeaders();
        ServletRequestAttributes requestAttributes =
                (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Outside a servlet request thread there are no request attributes, so nothing is
        // propagated.
        if (requestAttributes == null) {
            return headers;
        }
        HttpServletRequest request = requestAttributes.getRequest();
        // The W3C trace context headers let the downstream call join the incoming request's trace.
        propagateHeader(request, headers, "traceparent");
        propagateHeader(request, headers, "tracestate");
        propagateHeader(request, headers, "X-Request-ID");
        return headers;
    }

    private void propagateHeader(HttpServletRequest request, HttpHeaders headers, String headerName) {
        String value = request.getHeader(headerName);
        // Missing or blank incoming values are skipped rather than forwarded as empty headers.
        if (value != null && !value.isBlank()) {
            headers.set(headerName, value);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
