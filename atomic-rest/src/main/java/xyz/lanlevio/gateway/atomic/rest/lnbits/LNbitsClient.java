package xyz.lanlevio.gateway.atomic.rest.lnbits;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Client for communicating with the LNbits API.
 *
 * <p>Supports:
 * <ul>
 *   <li>Creating invoices</li>
 *   <li>Paying invoices</li>
 *   <li>Paying Lightning addresses (LUD-16) via LNURL</li>
 *   <li>Checking payment status</li>
 *   <li>Deleting payments</li>
 *   <li>Validating Lightning addresses</li>
 *   <li>Getting wallet balance</li>
 * </ul>
 */
public class LNbitsClient {

    private static final Logger log = LoggerFactory.getLogger(LNbitsClient.class);

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    private final String lnbitsUrl;

    public LNbitsClient(RestTemplate restTemplate, ObjectMapper objectMapper, String lnbitsUrl) {
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        this.lnbitsUrl = lnbitsUrl;
    }

    /**
     * Create a new Lightning invoice.
     *
     * @param invoiceKey The wallet invoice key
     * @param amountSats Amount in satoshis
     * @param memo Optional description
     * @param expirySecs Invoice expiry in seconds
     * @return Invoice details including bolt11 and payment hash
     */
    public CreateInvoiceResponse createInvoice(String invoiceKey, long amountSats, String memo, int expirySecs) {
        log.info("lnbits_create_invoice amount_sats={} memo={} expiry_secs={}", amountSats, memo, expirySecs);

        String url = lnbitsUrl + "/api/v1/payments";

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-Api-Key", invoiceKey);

        // amountSats is sent as is, with no msat conversion, unlike the LNURL amounts further
        // down.
        CreateInvoiceRequest request = new CreateInvoiceRequest(
                false, // out = incoming
                amountSats,
                memo,
                expirySecs
        );

        try {
            HttpEntity<CreateInvoiceRequest> entity = new HttpEntity<>(request, headers);
            ResponseEntity<CreateInvoiceResponse> response = restTemplate.exchange(
                    url, HttpMethod.POST, entity, CreateInvoiceResponse.class);

            // A non-2xx status or an empty body throws LNbitsApiException directly. It is not a
            // RestClientException, so the catch below lets it pass unwrapped.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new LNbitsApiException("Failed to create invoice: " + response.getStatusCode());
            }

            log.info("lnbits_create_invoice_success payment_hash={}", response.getBody().paymentHash());
            return response.getBody();

        } catch (RestClientException e) {
            // Transport and HTTP client errors are logged and rethrown wrapped, keeping the cause.
            log.error("lnbits_create_invoice_failed error={}", e.getMessage());
            throw new LNbitsApiException("Failed to create invoice", e);
        }
    }

    /**
     * Check payment status.
     *
     * @param invoiceKey Wallet invoice key
     * @param paymentHash Payment hash to check
     * @return Payment status
     */
    public PaymentStatus checkPayment(String invoiceKey, String paymentHash) {
        log.debug("lnbits_check_payment payment_hash={}", paymentHash);

        String url = lnbitsUrl + "/api/v1/payments/" + paymentHash;

        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Api-Key", invoiceKey);

        try {
            HttpEntity<?> entity = new HttpEntity<>(headers);
            ResponseEntity<PaymentDetails> response = restTemplate.exchange(
                    url, HttpMethod.GET, entity, PaymentDetails.class);

            if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
                PaymentDetails details = response.getBody();
                log.debug("lnbits_check_payment_result payment_hash={} paid={}", paymentHash, details.paid());
                // The amount from LNbits is copied into amountMsat without conversion.
                return new PaymentStatus(
                        paymentHash,
                        details.paid(),
                        details.pending(),
                        details.preimage(),
                        details.amount()
                );
            }

            // An unknown hash maps to unpaid, not pending, no preimage and zero amount instead of
            // an error. This branch is reached only when the RestTemplate error handler returns
            // 404 responses rather than throwing; otherwise the 404 arrives as a
            // RestClientException and is wrapped.
            if (response.getStatusCode() == HttpStatus.NOT_FOUND) {
                return new PaymentStatus(paymentHash, false, false, null, 0);
            }

            throw new LNbitsApiException("Failed to check payment: " + response.getStatusCode());

        } catch (RestClientException e) {
            log.error("lnbits_check_payment_failed payment_hash={} error={}", paymentHash, e.getMessage());
            throw new LNbitsApiException("Failed to check payment", e);
        }
    }

    /**
     * Pay a Lightning address (LUD-16).
     *
     * <p>This method:
     * <ol>
     *   <li>Resolves the Lightning address to a LNURL-pay endpoint</li>
     *   <li>Fetches the LNURL-pay metadata</li>
     *   <li>Requests an invoice from the callback URL</li>
     *   <li>Pays the invoice via LNbits</li>
     * </ol>
     *
     * @param adminKey Wallet admin key (for payment)
     * @param lud16 Lightning address (user@domain)
     * @param amountSats Amount in satoshis
     * @param memo Optional memo for the invoice
     * @return Payment result with preimage or failure reason
     */
    public PaymentResult payLnurlAddress(String adminKey, String lud16, long amountSats, String memo) {
        // Resolution comes first because the amount bounds come from the LNURL response. The range
        // check runs before any invoice is requested.
        log.info("lnbits_pay_lnurl lud16={} amount_sats={}", lud16, amountSats);

        // 1. Resolve Lightning address to LNURL-pay endpoint
        LnurlPayInfo lnurlInfo = resolveLightningAddress(lud16);

        // 2. Validate amount
        if (amountSats * 1000 < lnurlInfo.minSendable() || amountSats * 1000 > lnurlInfo.maxSendable()) {
            // Bounds are inclusive and in msat, so amountSats is scaled by 1000. For example, 21
            // sats = 21000 msat passes with minSendable 1000 and maxSendable 100000000. amountSats
            // above Long.MAX_VALUE / 1000 overflows the product.
            throw new LNbitsApiException(String.format(
                    "Amount %d sats out of range [%d, %d] msat",
                    amountSats, lnurlInfo.minSendable(), lnurlInfo.maxSendable()));
        }

        // 3. Request invoice from callback
        String invoice = getInvoiceFromLnurl(lnurlInfo.callback(), amountSats, memo);

        // 4. Pay the invoice via LNbits
        return payInvoice(adminKey, invoice);
    }

    /**
     * Pay a Lightning invoice.
     *
     * @param adminKey Wallet admin key
     * @param bolt11 BOLT11 invoice string
     * @return Payment result
     */
    public PaymentResult payInvoice(String adminKey, String bolt11) {
        // Only the invoice length is logged. A null bolt11 throws NullPointerException here,
        // before any request.
        log.info("lnbits_pay_invoice invoice_length={}", bolt11.length());

        String url = lnbitsUrl + "/api/v1/payments";

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-Api-Key", adminKey);

        // out=true marks an outgoing payment, authorised with the admin key.
        PayInvoiceRequest request = new PayInvoiceRequest(true, bolt11);

        try {
            HttpEntity<PayInvoiceRequest> entity = new HttpEntity<>(request, headers);
            ResponseEntity<PaymentResponse> response = restTemplate.exchange(
                    url, HttpMethod.POST, entity, PaymentResponse.class);

            // A non-2xx status or an empty body throws, while transport errors below return a
            // result. Callers must handle both an exception and success=false.
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new LNbitsApiException("Failed to pay invoice: " + response.getStatusCode());
            }

            PaymentResponse body = response.getBody();
            log.info("lnbits_pay_invoice_success payment_hash={}", body.paymentHash());

            return new PaymentResult(
                    body.paymentHash(),
                    body.preimage(),
                    true,
                    null
            );

        } catch (RestClientException e) {
            log.error("lnbits_pay_invoice_failed error={}", e.getMessage());
            // Transport and HTTP client errors do not throw: they return success=false with the
            // message and no hash or preimage.
            return new PaymentResult(null, null, false, e.getMessage());
        }
    }

    /**
     * Delete a payment record.
     *
     * @param invoiceKey Wallet invoice key
     * @param checkingId Payment checking ID
     */
    public void deletePayment(String invoiceKey, String checkingId) {
        log.info("lnbits_delete_payment checking_id={}", checkingId);

        String url = lnbitsUrl + "/api/v1/payments/" + checkingId;

        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Api-Key", invoiceKey);

        try {
            HttpEntity<?> entity = new HttpEntity<>(headers);
            ResponseEntity<Void> response = restTemplate.exchange(
                    url, HttpMethod.DELETE, entity, Void.class);

            // Only the status is checked; the response is read as Void.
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
     * @param invoiceKey Wallet invoice key
     * @return Balance in satoshis
     */
    public long getWalletBalance(String invoiceKey) {
        log.debug("lnbits_get_balance");

        String url = lnbitsUrl + "/api/v1/wallet";

        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Api-Key", invoiceKey);

        try {
            HttpEntity<?> entity = new HttpEntity<>(headers);
            ResponseEntity<WalletInfo> response = restTemplate.exchange(
                    url, HttpMethod.GET, entity, WalletInfo.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new LNbitsApiException("Failed to get wallet balance: " + response.getStatusCode());
            }

            long balanceMsat = response.getBody().balance();
            // Integer division truncates: 1999 msat reports 1 sat, and 999 msat reports 0.
            long balanceSats = balanceMsat / 1000;
            log.debug("lnbits_get_balance_result balance_sats={}", balanceSats);

            return balanceSats;

        } catch (RestClientException e) {
            log.error("lnbits_get_balance_failed error={}", e.getMessage());
            throw new LNbitsApiException("Failed to get wallet balance", e);
        }
    }

    /**
     * Validate a Lightning address by attempting to resolve it.
     *
     * @param lud16 Lightning address (user@domain)
     * @throws LNbitsApiException if the address cannot be resolved
     */
    public void validateLightningAddress(String lud16) {
        // Runs the same DNS lookup and HTTP request as the payment's resolution step, and throws
        // LNbitsApiException on any failure.
        resolveLightningAddress(lud16);
        // If no exception is thrown, the address is valid
    }

    // ==================== Private Helper Methods ====================

    /**
     * Resolve a Lightning address to LNURL-pay metadata.
     *
     * @param lud16 Lightning address (user@domain)
     * @return LNURL-pay metadata
     */
    private LnurlPayInfo resolveLightningAddress(String lud16) {
        // Exactly one "@" is required. "a@b@c" gives three parts, and "user@" gives one because
        // split drops trailing empty strings; both are rejected. "@domain" passes with an empty
        // user.
        String[] parts = lud16.split("@");
        if (parts.length != 2) {
            throw new LNbitsApiException("Invalid Lightning address: " + lud16);
        }

        String user = parts[0];
        String domain = parts[1];

        // LUD-16: https://<domain>/.well-known/lnurlp/<user>
        String lnurlUrl = "https://" + domain + "/.well-known/lnurlp/" + user;
        log.debug("lnbits_resolve_lnurl url={}", lnurlUrl);
        // The host is checked before the request, and the request goes to the checked address, so
        // a non-public address is never contacted.
        InetAddress address = requirePublicHost(lnurlUrl);

        try {
            ResponseEntity<LnurlPayInfo> response = pinnedTemplate(address).getForEntity(lnurlUrl, LnurlPayInfo.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new LNbitsApiException("Failed to resolve Lightning address: " + response.getStatusCode());
            }

            return response.getBody();

        } catch (RestClientException e) {
            log.error("lnbits_resolve_lnurl_failed lud16={} error={}", lud16, e.getMessage());
            throw new LNbitsApiException("Failed to resolve Lightning address", e);
        }
    }

    /**
     * Get a BOLT11 invoice from an LNURL-pay callback.
     *
     * @param callback LNURL-pay callback URL
     * @param amountSats Amount in satoshis
     * @param memo Optional memo
     * @return BOLT11 invoice string
     */
    private String getInvoiceFromLnurl(String callback, long amountSats, String memo) {
        String separator = callback.contains("?") ? "&" : "?";
        String url = callback + separator + "amount=" + (amountSats * 1000);

        if (memo != null && !memo.isBlank()) {
            // The memo is URL-encoded and sent as the comment parameter. Null or blank memos are
            // omitted.
            url += "&comment=" + URLEncoder.encode(memo, StandardCharsets.UTF_8);
        }

        log.debug("lnbits_lnurl_callback url={}", url);
        // The callback URL comes from the remote server's response, so its host is checked again;
        // it can differ from the address's domain.
        InetAddress address = requirePublicHost(url);

        try {
            ResponseEntity<LnurlInvoiceResponse> response =
                    pinnedTemplate(address).getForEntity(URI.create(url), LnurlInvoiceResponse.class);

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                throw new LNbitsApiException("Failed to get invoice from LNURL: " + response.getStatusCode());
            }

            String invoice = response.getBody().pr();
            // A 2xx response without a pr value is still rejected.
            if (invoice == null || invoice.isBlank()) {
                throw new LNbitsApiException("LNURL callback returned empty invoice");
            }

            return invoice;

        } catch (RestClientException e) {
            log.error("lnbits_lnurl_callback_failed error={}", e.getMessage());
            throw new LNbitsApiException("Failed to get invoice from LNURL", e);
        }
    }

    /**
     * Ensure that the host of a remote LNURL endpoint resolves only to public addresses.
     *
     * @param url Remote URL
     * @return the checked address the request is to connect to
     */
    private static InetAddress requirePublicHost(String url) {
        String host;
        try {
            // URLs that cannot be parsed or have no host are rejected before any lookup, e.g. a
            // domain containing a space.
            host = new URI(url).getHost();
        } catch (URISyntaxException e) {
            throw new LNbitsApiException("Invalid LNURL endpoint: " + url, e);
        }
        if (host == null || host.isBlank()) {
            throw new LNbitsApiException("Invalid LNURL endpoint: " + url);
        }
        InetAddress[] addresses;
        try {
            // Every resolved address is checked, so one non-public record rejects the whole host.
            // An unresolvable host is also an error.
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            throw new LNbitsApiException("Unknown LNURL host: " + host, e);
        }
        for (InetAddress address : addresses) {
            // For IPv6, isSiteLocalAddress matches only fec0::/10, so the fc00::/7 unique-local
            // range is tested by masking the first byte: 0xfc and 0xfd both give 0xfc.
            boolean uniqueLocalV6 = address instanceof Inet6Address
                    && (address.getAddress()[0] & 0xfe) == 0xfc;
            if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                    || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || address.isMulticastAddress() || uniqueLocalV6) {
                throw new LNbitsApiException("LNURL host is not publicly reachable: " + host);
            }
        }
        return addresses[0];
    }

    /**
     * A RestTemplate for one LNURL request. It connects to the address the host check resolved
     * instead of looking the host up again, and follows no redirect, so the request reaches only
     * the checked address; a redirect comes back as a non-2xx response.
     *
     * @param address Checked address of the URL's host
     */
    private RestTemplate pinnedTemplate(InetAddress address) {
        RestTemplate pinned = new RestTemplate(restTemplate.getMessageConverters());
        pinned.setErrorHandler(restTemplate.getErrorHandler());
        pinned.setRequestFactory(new PinnedRequestFactory(address));
        return pinned;
    }

    /**
     * Request factory that sends each request to one checked address. An https request connects
     * there directly and still sends and verifies the URL's host name in TLS; a plain http
     * request goes there as to a proxy, so its Host header stays the URL's host.
     */
    private static final class PinnedRequestFactory extends SimpleClientHttpRequestFactory {
        private final InetAddress address;

        PinnedRequestFactory(InetAddress address) {
            this.address = address;
        }

        @Override
        protected HttpURLConnection openConnection(URL url, Proxy proxy) throws IOException {
            if ("https".equalsIgnoreCase(url.getProtocol())) {
                return super.openConnection(url, Proxy.NO_PROXY);
            }
            // Without a host name in it, the proxy address is not looked up again.
            InetAddress literal = InetAddress.getByAddress(address.getAddress());
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            return super.openConnection(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(literal, port)));
        }

        @Override
        protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
            super.prepareConnection(connection, httpMethod);
            connection.setInstanceFollowRedirects(false);
            if (connection instanceof HttpsURLConnection https) {
                https.setSSLSocketFactory(new PinnedSocketFactory(https.getSSLSocketFactory(), address));
            }
        }
    }

    /**
     * TLS socket factory whose sockets connect to one checked address whatever host they are
     * given, with TLS layered on them for the requested host name (SNI and certificate check).
     */
    private static final class PinnedSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory tls;
        private final InetAddress address;

        PinnedSocketFactory(SSLSocketFactory tls, InetAddress address) {
            this.tls = tls;
            this.address = address;
        }

        @Override
        public Socket createSocket() {
            return new Socket() {
                @Override
                public void connect(SocketAddress endpoint, int timeout) throws IOException {
                    super.connect(new InetSocketAddress(address, ((InetSocketAddress) endpoint).getPort()), timeout);
                }
            };
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return tls.createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket socket = createSocket();
            socket.connect(new InetSocketAddress(address, port));
            return tls.createSocket(socket, host, port, true);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return createSocket(host.getHostName(), port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return createSocket(host.getHostName(), port);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return tls.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return tls.getSupportedCipherSuites();
        }
    }

    // ==================== Request/Response Records ====================

    public record CreateInvoiceRequest(boolean out, long amount, String memo, @JsonProperty("expiry") int expiry) {
        // expiry is in seconds
    }

    /**
     * JSON snake_case names map to the camelCase components.
     */
    public record CreateInvoiceResponse(
            @JsonProperty("payment_hash") String paymentHash,
            @JsonProperty("payment_request") String paymentRequest,
            @JsonProperty("checking_id") String checkingId
    ) {
    }

    public record PayInvoiceRequest(boolean out, @JsonProperty("bolt11") String bolt11) {
    }

    public record PaymentResponse(
            @JsonProperty("payment_hash") String paymentHash,
            @JsonProperty("preimage") String preimage,
            @JsonProperty("checking_id") String checkingId
    ) {
    }

    public record PaymentDetails(
            boolean paid,
            boolean pending,
            String preimage,
            long amount,
            String memo
    ) {
    }

    /**
     * amountMsat is filled from PaymentDetails.amount unconverted, and is zero for an unknown
     * hash.
     */
    public record PaymentStatus(
            String paymentHash,
            boolean paid,
            boolean pending,
            String preimage,
            long amountMsat
    ) {
        /**
         * Settled means paid only; pending is not consulted.
         */
        public boolean isSettled() {
            return paid;
        }

        public boolean isPending() {
            return pending;
        }
    }

    public record PaymentResult(
            String paymentHash,
            String preimage,
            boolean success,
            String error
    ) {
    }

    public record WalletInfo(
            String name,
            long balance // in millisatoshis
    ) {
    }

    /**
     * Bounds are in msat; payLnurlAddress scales sats by 1000 before comparing.
     */
    public record LnurlPayInfo(
            String callback,
            @JsonProperty("minSendable") long minSendable, // in millisatoshis
            @JsonProperty("maxSendable") long maxSendable, // in millisatoshis
            String tag,
            @JsonProperty("metadata") String metadata
    ) {
    }

    public record LnurlInvoiceResponse(
            String pr,
            String hash,
            @JsonProperty("successAction") Object successAction
    ) {
    }

    /**
     * Exception thrown for LNbits API errors.
     */
    public static class LNbitsApiException extends RuntimeException {
        public LNbitsApiException(String message) {
            super(message);
        }

        public LNbitsApiException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
