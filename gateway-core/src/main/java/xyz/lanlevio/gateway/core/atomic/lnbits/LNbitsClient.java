package xyz.lanlevio.gateway.core.atomic.lnbits;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Client for LNbits REST API.
 *
 * <p>Handles invoice creation, payment checking, and LNURL address payments.
 * <p>This is a portable version (not a Spring component) requiring configuration.
 *
 * <p><b>Configuration:</b>
 * <pre>{@code
 * RestTemplate restTemplate = new RestTemplateBuilder().build();
 * ObjectMapper objectMapper = new ObjectMapper();
 * String lnbitsUrl = "https://legend.lnbits.com";
 *
 * LNbitsClient client = new LNbitsClient(restTemplate, objectMapper, lnbitsUrl);
 * }</pre>
 */
public class LNbitsClient {

    private static final Logger log = LoggerFactory.getLogger(LNbitsClient.class);

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    private final String lnbitsUrl;

    @Lazy
    @Autowired(required = false)
    private LNbitsClient self;

    /**
     * Creates LNbits client.
     *
     * @param restTemplate RestTemplate for HTTP calls
     * @param objectMapper ObjectMapper for JSON (unused)
     * @param lnbitsUrl LNbits server base URL (e.g., "https://legend.lnbits.com")
     */
    public LNbitsClient(RestTemplate restTemplate, ObjectMapper objectMapper, String lnbitsUrl) {
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        this.lnbitsUrl = lnbitsUrl;
    }

    /** self-proxy methods hit the {@code @Cacheable} boundary; falls back to direct call if self isn't wired. */
    private LNbitsClient self() {
        return self != null ? self : this;
    }

    /**
     * Create a Lightning invoice.
     *
     * @param invoiceKey LNbits invoice API key (from wallet)
     * @param amountSats Amount in satoshis
     * @param memo Invoice description
     * @param expirySecs Expiration time in seconds
     * @return Invoice details (payment hash, bolt11)
     */
    public CreateInvoiceResponse createInvoice(String invoiceKey, long amountSats, String memo, int expirySecs) {
        log.info("lnbits_create_invoice amount_sats={} memo={} expiry_secs={}", amountSats, memo, expirySecs);

        String url = lnbitsUrl + "/api/v1/payments";

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-Api-Key", invoiceKey);

        CreateInvoiceRequest request = new CreateInvoiceRequest(
                false,
                amountSats,
                memo,
                expirySecs
        );

        try {
            HttpEntity<CreateInvoiceRequest> entity = new HttpEntity<>(request, headers);
            ResponseEntity<CreateInvoiceResponse> response =
                    restTemplate.exchange(url, HttpMethod.POST, entity, CreateInvoiceResponse.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new LNbitsApiException("Failed to create invoice: " + response.getStatusCode());
            }

            log.info("lnbits_create_invoice_success payment_hash={}", response.getBody().paymentHash());
            return response.getBody();

        } catch (RestClientException e) {
            log.error("lnbits_create_invoice_failed error={}", e.getMessage());
            throw new LNbitsApiException("Failed to create invoice", e);
        }
    }

    /**
     * Check payment status by payment hash.
     *
     * @param invoiceKey LNbits invoice API key
     * @param paymentHash Payment hash to check
     * @return Payment status details
     */
    public PaymentStatus checkPayment(String invoiceKey, String paymentHash) {
        log.debug("lnbits_check_payment payment_hash={}", paymentHash);

        String url = lnbitsUrl + "/api/v1/payments/" + paymentHash;

        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Api-Key", invoiceKey);

        try {
            HttpEntity<?> entity = new HttpEntity<>(headers);
            ResponseEntity<PaymentDetails> response =
                    restTemplate.exchange(url, HttpMethod.GET, entity, PaymentDetails.class);

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                PaymentDetails details = response.getBody();
                log.debug("lnbits_check_payment_result payment_hash={} paid={}", paymentHash, details.paid());
                return new PaymentStatus(paymentHash, details.paid(), details.pending(), details.preimage(), details.amount());
            }

            // 404 means payment not found
            if (response.getStatusCode() == HttpStatus.NOT_FOUND) {
                return new PaymentStatus(paymentHash, false, false, null, 0L);
            }

            throw new LNbitsApiException("Failed to check payment: " + response.getStatusCode());

        } catch (HttpClientErrorException.NotFound e) {
            return new PaymentStatus(paymentHash, false, false, null, 0L);
        } catch (RestClientException e) {
            log.error("lnbits_check_payment_failed payment_hash={} error={}", paymentHash, e.getMessage());
            throw new LNbitsApiException("Failed to check payment", e);
        }
    }

    /**
     * Pay a Lightning address (LNURL-pay).
     *
     * @param adminKey LNbits admin key (from wallet)
     * @param lud16 Lightning address (name@domain.com)
     * @param amountSats Amount to send in satoshis
     * @param memo Payment memo
     * @return Payment result with preimage
     */
    public PaymentResult payLnurlAddress(String adminKey, String lud16, long amountSats, String memo) {
        log.info("lnbits_pay_lnurl lud16={} amount_sats={}", lud16, amountSats);

        // 1. Resolve Lightning address to callback URL (cached to avoid re-fetching .well-known/lnurlp)
        LnurlPayInfo lnurlInfo = self().resolveLightningAddress(lud16);

        // 2. Validate amount is within allowed range
        if (amountSats * 1000 < lnurlInfo.minSendable() || amountSats * 1000 > lnurlInfo.maxSendable()) {
            throw new LNbitsApiException(String.format("Amount %d sats out of range [%d, %d] msat",
                    amountSats, lnurlInfo.minSendable(), lnurlInfo.maxSendable()));
        }

        // 3. Request invoice from LNURL callback
        String invoice = getInvoiceFromLnurl(lnurlInfo.callback(), amountSats, memo);

        // 4. Pay the invoice via LNbits
        return payInvoice(adminKey, invoice);
    }

    /**
     * Pay a BOLT11 invoice.
     *
     * @param adminKey LNbits admin key
     * @param bolt11 BOLT11 invoice string
     * @return Payment result
     */
    public PaymentResult payInvoice(String adminKey, String bolt11) {
        log.info("lnbits_pay_invoice invoice_length={}", bolt11.length());

        String url = lnbitsUrl + "/api/v1/payments";

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-Api-Key", adminKey);

        PayInvoiceRequest request = new PayInvoiceRequest(
                true,
                bolt11
        );

        try {
            HttpEntity<PayInvoiceRequest> entity = new HttpEntity<>(request, headers);
            ResponseEntity<PaymentResponse> response =
                    restTemplate.exchange(url, HttpMethod.POST, entity, PaymentResponse.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new LNbitsApiException("Failed to pay invoice: " + response.getStatusCode());
            }

            PaymentResponse body = response.getBody();
            log.info("lnbits_pay_invoice_success payment_hash={}", body.paymentHash());
            return new PaymentResult(body.paymentHash(), body.preimage(), true, null);

        } catch (ResourceAccessException e) {
            log.error("lnbits_pay_invoice_outcome_unknown error={}", e.getMessage());
            throw new LNbitsApiException("Payment outcome unknown; check payment status before retrying", e);
        } catch (RestClientException e) {
            log.error("lnbits_pay_invoice_failed error={}", e.getMessage());
            return new PaymentResult(null, null, false, e.getMessage());
        }
    }

    /**
     * Delete (cancel) an unpaid invoice.
     *
     * @param invoiceKey LNbits invoice API key
     * @param checkingId Payment hash / checking ID of the invoice
     */
    public void deletePayment(String invoiceKey, String checkingId) {
        log.info("lnbits_delete_payment checking_id={}", checkingId);

        String url = lnbitsUrl + "/api/v1/payments/" + checkingId;

        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Api-Key", invoiceKey);

        try {
            HttpEntity<?> entity = new HttpEntity<>(headers);
            ResponseEntity<Void> response =
                    restTemplate.exchange(url, HttpMethod.DELETE, entity, Void.class);

            if (!response.getStatusCode().is2xxSuccessful()) {
                throw new LNbitsApiException("Failed to delete payment: " + response.getStatusCode());
            }

            log.info("lnbits_delete_payment_success checking_id={}", checkingId);

        } catch (RestClientException e) {
            log.error("lnbits_delete_payment_failed checking_id={} error={}", checkingId, e.getMessage());
            throw new LNbitsApiException("Failed to delete payment", e);
        }
    }

    /**
     * Get wallet balance.
     *
     * @param invoiceKey LNbits invoice API key
     * @return Wallet balance in satoshis
     */
    public long getWalletBalance(String invoiceKey) {
        log.debug("lnbits_get_balance");

        String url = lnbitsUrl + "/api/v1/wallet";

        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Api-Key", invoiceKey);

        try {
            HttpEntity<?> entity = new HttpEntity<>(headers);
            ResponseEntity<WalletInfo> response =
                    restTemplate.exchange(url, HttpMethod.GET, entity, WalletInfo.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new LNbitsApiException("Failed to get wallet balance: " + response.getStatusCode());
            }

            // LNbits returns balance in msat, convert to sats
            long balanceMsat = response.getBody().balance();
            long balanceSats = balanceMsat / 1000;

            log.debug("lnbits_get_balance_result balance_sats={}", balanceSats);
            return balanceSats;

        } catch (RestClientException e) {
            log.error("lnbits_get_balance_failed error={}", e.getMessage());
            throw new LNbitsApiException("Failed to get wallet balance", e);
        }
    }

    /**
     * GET the LNURL-pay endpoint and verify it returns a sane, reachable response.
     *
     * <p>Checks both transport success (2xx) and payload semantics: a 200 with
     * {@code "status":"ERROR"} or a non-payRequest tag is treated as failure.
     *
     * @param lud16 Lightning address (name@domain.com)
     * @throws LNbitsApiException when the endpoint is unreachable or returns a logical error
     */
    public void validateLightningAddress(String lud16) {
        // Delegate via self() so the @Cacheable proxy on resolveLightningAddress is consulted;
        // a direct this.resolveLightningAddress() call would bypass the cache entirely.
        self().resolveLightningAddress(lud16);
    }

    /**
     * Resolve a Lightning address to its LNURL-pay info.
     *
     * <p>Cached per address to avoid re-fetching the same {@code .well-known/lnurlp/} file.
     */
    @Cacheable(value = "lnurl-pay-info", key = "#lud16")
    public LnurlPayInfo resolveLightningAddress(String lud16) {
        String[] parts = lud16.split("@");
        if (parts.length != 2) {
            throw new LNbitsApiException("Invalid Lightning address: " + lud16);
        }

        String user = parts[0];
        String domain = parts[1];

        // LNURL-pay endpoint: https://domain.com/.well-known/lnurlp/username
        String lnurlUrl = "https://" + domain + "/.well-known/lnurlp/" + user;
        log.debug("lnbits_resolve_lnurl url={}", lnurlUrl);

        try {
            ResponseEntity<LnurlPayInfo> response =
                    restTemplate.getForEntity(lnurlUrl, LnurlPayInfo.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new LNbitsApiException("Failed to resolve Lightning address: " + response.getStatusCode());
            }

            LnurlPayInfo info = response.getBody();

            // LNURL-pay spec allows 200 + {"status":"ERROR","reason":"..."} for per-request failures
            // (e.g., amount out of range). For a discovery fetch with no amount, an ERROR here means
            // the endpoint is logically broken — treat it as a failure, not a usable LNURL.
            if ("ERROR".equalsIgnoreCase(info.status())) {
                String reason = info.reason() != null ? info.reason() : "unknown";
                log.warn("lnbits_resolve_lnurl_status_error lud16={} reason={}", lud16, reason);
                throw new LNbitsApiException("Lightning address " + lud16 + " is not reachable: " + reason);
            }

            // Spec'd tag for an LNURL-pay endpoint is "payRequest"; anything else means
            // we fetched the wrong kind of LNURL (e.g., a withdraw or login) — refuse it.
            if (info.tag() != null && !"payRequest".equals(info.tag())) {
                log.warn("lnbits_resolve_lnurl_wrong_tag lud16={} tag={}", lud16, info.tag());
                throw new LNbitsApiException("Lightning address " + lud16
                        + " is not an LNURL-pay endpoint (tag=" + info.tag() + ")");
            }

            // Zero-bounds advertise an endpoint that structurally cannot accept any payment.
            if (info.minSendable() <= 0 && info.maxSendable() <= 0) {
                log.warn("lnbits_resolve_lnurl_zero_bounds lud16={} min={} max={}",
                        lud16, info.minSendable(), info.maxSendable());
                throw new LNbitsApiException("Lightning address " + lud16
                        + " advertises no sendable range (min=0, max=0)");
            }

            return info;

        } catch (RestClientException e) {
            log.error("lnbits_resolve_lnurl_failed lud16={} error={}", lud16, e.getMessage());
            throw new LNbitsApiException("Failed to resolve Lightning address", e);
        }
    }

    /**
     * Get invoice from LNURL callback.
     */
    private String getInvoiceFromLnurl(String callback, long amountSats, String memo) {
        // Build callback URL with amount and comment
        // LNURL-pay spec uses msat
        String separator = callback.contains("?") ? "&" : "?";
        String url = callback + separator + "amount=" + (amountSats * 1000);

        if (memo != null && !memo.isBlank()) {
            url += "&comment=" + URLEncoder.encode(memo, StandardCharsets.UTF_8);
        }

        log.debug("lnbits_lnurl_callback url={}", url);

        try {
            ResponseEntity<LnurlInvoiceResponse> response =
                    restTemplate.getForEntity(URI.create(url), LnurlInvoiceResponse.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new LNbitsApiException("Failed to get invoice from LNURL: " + response.getStatusCode());
            }

            String invoice = response.getBody().pr();
            if (invoice == null || invoice.isBlank()) {
                throw new LNbitsApiException("LNURL callback returned empty invoice");
            }

            long expectedMsat = amountSats * 1000;
            long invoiceMsat = bolt11AmountMsat(invoice);
            if (invoiceMsat != expectedMsat) {
                log.warn("lnbits_lnurl_callback_amount_mismatch expected_msat={} invoice_msat={}",
                        expectedMsat, invoiceMsat);
                throw new LNbitsApiException(String.format(
                        "LNURL callback returned invoice for %d msat, expected %d msat", invoiceMsat, expectedMsat));
            }

            return invoice;

        } catch (RestClientException e) {
            log.error("lnbits_lnurl_callback_failed error={}", e.getMessage());
            throw new LNbitsApiException("Failed to get invoice from LNURL", e);
        }
    }

    /**
     * Reads the amount in msat from the human-readable part of a BOLT11 invoice.
     *
     * @return amount in msat, or -1 when the invoice carries no readable amount
     */
    private static long bolt11AmountMsat(String bolt11) {
        String lower = bolt11.trim().toLowerCase(Locale.ROOT);
        int sep = lower.lastIndexOf('1');
        if (!lower.startsWith("ln") || sep < 2) {
            return -1;
        }
        String hrp = lower.substring(2, sep);
        int i = 0;
        while (i < hrp.length() && !Character.isDigit(hrp.charAt(i))) {
            i++;
        }
        String amount = hrp.substring(i);
        if (amount.isEmpty()) {
            return -1;
        }
        char last = amount.charAt(amount.length() - 1);
        String digits = Character.isDigit(last) ? amount : amount.substring(0, amount.length() - 1);
        if (digits.isEmpty() || !digits.chars().allMatch(Character::isDigit)) {
            return -1;
        }
        try {
            long value = Long.parseLong(digits);
            switch (Character.isDigit(last) ? ' ' : last) {
                case ' ': return Math.multiplyExact(value, 100_000_000_000L);
                case 'm': return Math.multiplyExact(value, 100_000_000L);
                case 'u': return Math.multiplyExact(value, 100_000L);
                case 'n': return Math.multiplyExact(value, 100L);
                case 'p': return value % 10 == 0 ? value / 10 : -1;
                default: return -1;
            }
        } catch (NumberFormatException | ArithmeticException e) {
            return -1;
        }
    }

    // ========== DTOs ==========

    /** Wallet info response. */
    public record WalletInfo(
            String name,
            long balance
    ) {}

    /** Create invoice request. */
    public record CreateInvoiceRequest(
            boolean out,
            long amount,
            String memo,
            @JsonProperty("expiry") int expiry
    ) {}

    /** Create invoice response. */
    public record CreateInvoiceResponse(
            @JsonProperty("payment_hash") String paymentHash,
            @JsonProperty("payment_request") String paymentRequest,
            @JsonProperty("checking_id") String checkingId
    ) {}

    /** Pay invoice request. */
    public record PayInvoiceRequest(
            boolean out,
            @JsonProperty("bolt11") String bolt11
    ) {}

    /** Payment response. */
    public record PaymentResponse(
            @JsonProperty("payment_hash") String paymentHash,
            @JsonProperty("preimage") String preimage,
            @JsonProperty("checking_id") String checkingId
    ) {}

    /** Payment details. */
    public record PaymentDetails(
            boolean paid,
            boolean pending,
            String preimage,
            long amount,
            String memo
    ) {}

    /** Payment status. */
    public record PaymentStatus(
            String paymentHash,
            boolean paid,
            boolean pending,
            String preimage,
            long amountMsat
    ) {
        public boolean isSettled() { return paid; }
        public boolean isPending() { return pending; }
    }

    /** Payment result. */
    public record PaymentResult(
            String paymentHash,
            String preimage,
            boolean success,
            String error
    ) {}

    /**
     * LNURL-pay info from the .well-known/lnurlp endpoint.
     */
    public record LnurlPayInfo(
            String callback,
            @JsonProperty("minSendable") long minSendable,
            @JsonProperty("maxSendable") long maxSendable,
            String tag,
            @JsonProperty("metadata") String metadata,
            String status,    // "ERROR" with "reason" when endpoint can't service the request
            String reason
    ) {}

    /** LNURL invoice response. */
    public record LnurlInvoiceResponse(
            String pr,  // payment request (invoice)
            String hash,
            @JsonProperty("successAction") Object successAction
    ) {}

    /** LNbits API exception. */
    public static class LNbitsApiException extends RuntimeException {
        public LNbitsApiException(String message) {
            super(message);
        }

        public LNbitsApiException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
