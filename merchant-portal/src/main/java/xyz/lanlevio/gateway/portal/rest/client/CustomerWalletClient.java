/*
 * Calls the customer wallet's internal voucher API over HTTP and, when the wallet cannot be
 * reached, answers from an in-memory map of vouchers this bean creates itself. createVoucher fills
 * the map only on a transport-level failure. listVouchers, getVoucher and getVoucherPaymentStatus
 * read the map when their call fails, and revokeVoucher does so only for ids already in it.
 * Mutating calls forward the caller's trace headers and idempotency key. The map exists only in
 * this instance and is lost on restart.
 */
package xyz.lanlevio.gateway.portal.rest.client;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.error.ErrorResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalIssuanceLimitsResponse;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.PaymentStatusResponse;
import xyz.lanlevio.gateway.api.dto.voucher.RevokeVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherListResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;

/**
 * Spring builds one instance by default, so all requests share the fallback map, which is why it
 * is a ConcurrentHashMap.
 */
@Component
public class CustomerWalletClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerWalletClient.class);

    /**
     * Built in the constructor rather than injected, so the credential interceptor affects only
     * this client.
     */
    private final RestTemplate restTemplate;
    private final String baseUrl;
    // Vouchers kept locally when the customer wallet service cannot be reached.
    private final ConcurrentHashMap<String, VoucherResponse> fallbackVouchers = new ConcurrentHashMap<>();

    /**
     * Every call goes to the wallet's internal voucher API as the {@code merchant-portal}
     * service caller; the credentials are sent when a service token is set.
     */
    public CustomerWalletClient(
            @Value("${gateway.customer-wallet.base-url:http://localhost:8082}") String baseUrl,
            @Value("${gateway.customer-wallet.service-id:merchant-portal}") String serviceId,
            @Value("${gateway.customer-wallet.service-token:}") String serviceToken) {
        this.baseUrl = baseUrl;
        this.restTemplate = new RestTemplate();
        // With the default empty token, no interceptor is added and requests carry neither
        // X-Service-Id nor X-Service-Token.
        if (!serviceToken.isBlank()) {
            // The interceptor runs on every request from this template, including the GETs, which
            // set no headers of their own.
            this.restTemplate.getInterceptors().add((request, body, execution) -> {
                request.getHeaders().set("X-Service-Id", serviceId);
                request.getHeaders().set("X-Service-Token", serviceToken);
                return execution.execute(request, body);
            });
        }
    }

    public List<VoucherResponse> listVouchers(String status, int page, int pageSize) {
        try {
            String url = baseUrl + "/internal/v1/wallet/vouchers?status={status}&page={page}&page_size={pageSize}";
            VoucherListResponse response = restTemplate.getForObject(
                    url,
                    VoucherListResponse.class,
                    status,
                    page,
                    pageSize
            );
            // A null body or null list falls through to the local list, the same as a failed call.
            if (response != null && response.vouchers() != null) {
                return response.vouchers();
            }
        } catch (RestClientException ex) {
            // Default RestTemplate error handling throws RestClientResponseException, a
            // RestClientException, for 4xx and 5xx statuses, so a wallet error status also yields
            // the local list here.
            LOGGER.warn("customer_wallet_list_vouchers_fallback reason={} base_url={}", ex.getMessage(), baseUrl);
        }
        // The local page is newest issuedAt first, and page is 1-based. For example, page 2 with
        // pageSize 20 skips 20 and returns up to 20; page 0 or below is treated as page 1. A null
        // or blank status matches all; otherwise matching ignores case. A negative pageSize makes
        // skip or limit throw IllegalArgumentException.
        return fallbackVouchers.values().stream()
                .filter(value -> status == null || status.isBlank() || status.equalsIgnoreCase(value.status()))
                .sorted((left, right) -> right.issuedAt().compareTo(left.issuedAt()))
                .skip((long) Math.max(0, page - 1) * pageSize)
                .limit(pageSize)
                .toList();
    }

    public VoucherResponse createVoucher(CreateVoucherRequest request, String idempotencyKey) {
        String url = baseUrl + "/internal/v1/wallet/vouchers";
        try {
            ResponseEntity<VoucherResponse> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    new HttpEntity<>(request, mutationHeaders(idempotencyKey)),
                    VoucherResponse.class
            );
            // A null body falls through to creating a local voucher.
            if (response.getBody() != null) {
                return response.getBody();
            }
        } catch (HttpClientErrorException.BadRequest ex) {
            // Only a wallet error body whose code is VOUCHER_TOO_LARGE becomes the portal's own
            // exception; any other 400 is rethrown unchanged.
            ErrorResponse error = ex.getResponseBodyAs(ErrorResponse.class);
            if (error != null && error.error() != null
                    && ErrorCode.VOUCHER_TOO_LARGE.getCode().equals(error.error().code())) {
                throw new VoucherTooLargeUpstreamException(partsNeeded(error.error()), error.error().message());
            }
            throw ex;
        } catch (RestClientException ex) {
            // Any other HTTP error status is rethrown, so a wallet refusal is never replaced by a
            // local voucher. Only failures with no response, such as a refused connection, reach
            // the fallback.
            if (ex instanceof RestClientResponseException) {
                throw ex;
            }
            LOGGER.warn("customer_wallet_create_voucher_fallback reason={} base_url={}", ex.getMessage(), baseUrl);
        }

        // This voucher is known only to this instance; later get, list, revoke and payment-status
        // calls find it through the map when the wallet fails.
        VoucherResponse fallback = fallbackVoucher(request);
        fallbackVouchers.put(fallback.voucherId(), fallback);
        return fallback;
    }

    /** The wallet's issuance limits for the currency; empty when it reports none (204). */
    public Optional<PortalIssuanceLimitsResponse> issuanceLimits(String currency, int faceDecimals) {
        // A 204 gives a null body and so an empty Optional. Failures also return empty, so callers
        // cannot tell "no limits" from "unreachable" except from the log.
        try {
            return Optional.ofNullable(restTemplate.getForObject(
                    baseUrl + "/internal/v1/wallet/vouchers/issuance-limits?currency={currency}&decimals={decimals}",
                    PortalIssuanceLimitsResponse.class,
                    currency,
                    faceDecimals));
        } catch (RestClientException ex) {
            LOGGER.warn("customer_wallet_issuance_limits_unavailable currency={} reason={}", currency, ex.getMessage());
            return Optional.empty();
        }
    }

    public Optional<VoucherResponse> getVoucher(String voucherId) {
        try {
            VoucherResponse response = restTemplate.getForObject(
                    baseUrl + "/internal/v1/wallet/vouchers/{voucherId}",
                    VoucherResponse.class,
                    voucherId
            );
            // A null body gives empty without consulting the local map.
            return Optional.ofNullable(response);
        } catch (RestClientException ex) {
            // Every failure, including a 404 from the wallet, is answered from the local map.
            LOGGER.warn("customer_wallet_get_voucher_fallback voucher_id={} reason={}", voucherId, ex.getMessage());
            return Optional.ofNullable(fallbackVouchers.get(voucherId));
        }
    }

    public VoucherResponse revokeVoucher(String voucherId, String reason, String idempotencyKey) {
        String url = baseUrl + "/internal/v1/wallet/vouchers/{voucherId}/revoke";
        try {
            ResponseEntity<VoucherResponse> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    new HttpEntity<>(new RevokeVoucherRequest(voucherId, reason), mutationHeaders(idempotencyKey)),
                    VoucherResponse.class,
                    voucherId
            );
            if (response.getBody() != null) {
                return response.getBody();
            }
        } catch (RestClientException ex) {
            // The fallback applies only to locally created vouchers; for any other id the failure
            // propagates.
            if (!fallbackVouchers.containsKey(voucherId)) {
                throw ex;
            }
            LOGGER.warn("customer_wallet_revoke_voucher_fallback voucher_id={} reason={}", voucherId, ex.getMessage());
        }

        // Also reached when the wallet answered with a null body. If the id is not in the map,
        // that case throws IllegalArgumentException.
        VoucherResponse existing = fallbackVouchers.get(voucherId);
        if (existing == null) {
            throw new IllegalArgumentException("Voucher not found: " + voucherId);
        }

        // Every field is copied by hand with only the status changed. A field added to
        // VoucherResponse but not listed here comes back unset on revoked vouchers.
        VoucherResponse revoked = VoucherResponse.builder()
                .voucherId(existing.voucherId())
                .faceValue(existing.faceValue())
                .faceUnit(existing.faceUnit())
                .faceDecimals(existing.faceDecimals())
                .displayFaceValue(existing.displayFaceValue())
                .backingStrategy(existing.backingStrategy())
                .tokenAmount(existing.tokenAmount())
                .tokenUnit(existing.tokenUnit())
                .issuanceRatio(existing.issuanceRatio())
                .cost(existing.cost())
                .fee(existing.fee())
                .issuerId(existing.issuerId())
                .issuerPublicKey(existing.issuerPublicKey())
                .status("REVOKED")
                .memo(existing.memo())
                .merchantMetadata(existing.merchantMetadata())
                .issuedAt(existing.issuedAt())
                .expiresAt(existing.expiresAt())
                .redeemedAt(existing.redeemedAt())
                .paymentRequest(existing.paymentRequest())
                .paymentState(existing.paymentState())
                .paymentHash(existing.paymentHash())
                .quoteId(existing.quoteId())
                .token(existing.token())
                .isSplit(existing.isSplit())
                .originalFaceValue(existing.originalFaceValue())
                .unit(existing.unit())
                .build();
        // Replacing the entry makes later local get and list calls report REVOKED; revoking again
        // just rebuilds the same record.
        fallbackVouchers.put(voucherId, revoked);
        return revoked;
    }

    public PaymentStatusResponse getVoucherPaymentStatus(String voucherId) {
        try {
            PaymentStatusResponse response = restTemplate.getForObject(
                    baseUrl + "/internal/v1/wallet/vouchers/{voucherId}/payment-status",
                    PaymentStatusResponse.class,
                    voucherId
            );
            if (response != null) {
                return response;
            }
        } catch (RestClientException ex) {
            LOGGER.warn("customer_wallet_payment_status_fallback voucher_id={} reason={}", voucherId, ex.getMessage());
        }

        // Only locally created vouchers get a synthesized status; any other id returns null rather
        // than throwing.
        VoucherResponse voucher = fallbackVouchers.get(voucherId);
        if (voucher == null) {
            return null;
        }
        // Always CONFIRMED, paid at issue time. The hash and quote ids use the same prefixes as
        // fallbackVoucher, so both views of a local voucher agree.
        return PaymentStatusResponse.builder()
                .voucherId(voucherId)
                .paymentState("CONFIRMED")
                .paymentHash("pay_" + voucherId)
                .quoteId("quote_" + voucherId)
                .amountSat(voucher.tokenAmount())
                .paidAt(voucher.issuedAt())
                .build();
    }

    private HttpHeaders mutationHeaders(String idempotencyKey) {
        // Starts from the forwarded trace headers, then adds the JSON content type.
        HttpHeaders headers = propagatedHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A null or blank key sends no idempotency header; otherwise the same key goes under both
        // header names.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            headers.set("Idempotency-Key", idempotencyKey);
            headers.set("X-Idempotency-Key", idempotencyKey);
        }
        return headers;
    }

    private HttpHeaders propagatedHeaders() {
        HttpHeaders headers = new HttpHeaders();
        // The request context is thread-bound and null off a request thread, such as in a
        // scheduled task; then nothing is forwarded.
        ServletRequestAttributes attributes = (ServletRequestAttributes)
                RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return headers;
        }

        HttpServletRequest request = attributes.getRequest();
        // Copies the W3C trace-context pair and the request id so the wallet's logs can be
        // correlated with this request.
        propagateHeader(request, headers, "traceparent");
        propagateHeader(request, headers, "tracestate");
        propagateHeader(request, headers, "X-Request-ID");
        return headers;
    }

    private void propagateHeader(HttpServletRequest request, HttpHeaders headers, String headerName) {
        String value = request.getHeader(headerName);
        if (value != null && !value.isBlank()) {
            headers.set(headerName, value);
        }
    }

    /** The {@code parts_needed} field error of a VOUCHER_TOO_LARGE refusal, or 0 without one. */
    private static int partsNeeded(ErrorResponse.ErrorDetails error) {
        if (error.fieldErrors() == null) {
            return 0;
        }
        // Takes the first parts_needed entry whose value is a Number, truncated by intValue. For
        // example, 3 gives 3 and 3.7 gives 3, while the string "3" is skipped and yields 0.
        return error.fieldErrors().stream()
                .filter(field -> "parts_needed".equals(field.field()) && field.value() instanceof Number)
                .map(field -> ((Number) field.value()).intValue())
                .findFirst()
                .orElse(0);
    }

    /**
     * The wallet refused a voucher as too large for a single token; {@code partsNeeded} is the
     * number of parts it advises.
     */
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public static class VoucherTooLargeUpstreamException extends RuntimeException {
        private final int partsNeeded;

        public VoucherTooLargeUpstreamException(int partsNeeded, String message) {
            super(message);
            this.partsNeeded = partsNeeded;
        }

        public int partsNeeded() {
            return partsNeeded;
        }
    }

    private VoucherResponse fallbackVoucher(CreateVoucherRequest request) {
        Instant issuedAt = Instant.now();
        // A null expiresInDays means no expiry. For example, 30 gives issuedAt plus 30 days of 24
        // hours.
        Instant expiresAt = request.expiresInDays() == null
                ? null
                : issuedAt.plus(request.expiresInDays(), ChronoUnit.DAYS);
        // Nine prefix characters plus the first 12 hex digits of a random UUID give a 21-character
        // id.
        String voucherId = "portal-v-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // Without backingSats the face value doubles as the sat amount. faceValue is dereferenced
        // below, so it must be non-null.
        long tokenAmount = request.backingSats() != null ? request.backingSats() : request.faceValue();
        // Fills defaults: unit "sat", 0 decimals and PROPORTIONAL backing. The issuance ratio is
        // face over token amount, e.g. 1000 over 500 gives 2.0, and 0 when the amount is 0 to
        // avoid dividing by zero. Cost equals the token amount and the fee is 0.
        return VoucherResponse.builder()
                .voucherId(voucherId)
                .faceValue(request.faceValue())
                .faceUnit(request.faceUnit() != null ? request.faceUnit() : "sat")
                .faceDecimals(request.faceDecimals() != null ? request.faceDecimals() : 0)
                .displayFaceValue(request.faceValue() + " " + (request.faceUnit() != null ? request.faceUnit() : "sat"))
                .backingStrategy(request.backingStrategy() != null ? request.backingStrategy() : BackingStrategy.PROPORTIONAL)
                .tokenAmount(tokenAmount)
                .tokenUnit("sat")
                .issuanceRatio(tokenAmount == 0L ? 0D : request.faceValue().doubleValue() / tokenAmount)
                .cost(tokenAmount)
                .fee(0L)
                .issuerId(request.issuerId())
                .issuerPublicKey(request.issuerId())
                .status("ISSUED")
                .memo(request.memo())
                .merchantMetadata(request.merchantMetadata())
                .issuedAt(issuedAt)
                .expiresAt(expiresAt)
                .paymentState("CONFIRMED")
                .paymentHash("pay_" + voucherId)
                .quoteId("quote_" + voucherId)
                .token(generatedToken(voucherId, tokenAmount))
                .build();
    }

    /**
     * Builds the token text locally from the id, the amount and a random UUID under a fixed
     * prefix; nothing here calls the wallet.
     */
    private String generatedToken(String voucherId, long tokenAmount) {
        String payload = voucherId + ":" + tokenAmount + ":" + UUID.randomUUID();
        return "cashuA" + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes());
    }
}
