package xyz.lanlevio.gateway.customer.rest.controller;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.voucher.PaymentStatusResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * Development-only REST controller for voucher payment simulation.
 *
 * <p>This controller is enabled only when {@code gateway.wallet.mock-payment.enabled=true}
 * and the 'staging' Spring profile is active.
 * It provides the {@code /mockpay} endpoint that proxies to phoenixd-mock,
 * simulating Lightning Network payment settlement for testing purposes.
 *
 * <h3>Security</h3>
 * <p>Access is restricted via:
 * <ul>
 *   <li>{@code @Profile("staging")} - only active in staging environment</li>
 *   <li>{@code @ConditionalOnProperty} with {@code havingValue="true"} - explicit opt-in required</li>
 *   <li>Runtime double-check: {@code @Value("${gateway.wallet.mock-payment.enabled:false}")}
 *       returns 404 when the feature is off even if the bean was somehow created</li>
 * </ul>
 */
@RestController
@Profile("staging")
@ConditionalOnProperty(name = "gateway.wallet.mock-payment.enabled", havingValue = "true")
@RequestMapping("/api/v1/wallet/vouchers")
public class DevVoucherController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DevVoucherController.class);

    private final WalletPort walletPort;
    private final HttpClient httpClient;

    @Value("${gateway.wallet.mock-payment.enabled:false}")
    private boolean mockPaymentEnabled;

    @Value("${gateway.wallet.mock-payment.phoenixd-url:http://phoenixd-mock:9740}")
    private String phoenixdMockUrl;

    public DevVoucherController(WalletPort walletPort) {
        this.walletPort = walletPort;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    }

    /**
     * Mock payment for voucher (dev/test only) - simulates Lightning payment settlement.
     *
     * <p>This endpoint proxies to the phoenixd-mock service to simulate
     * a Lightning Network payment being received and settled.
     *
     * @param voucherId the voucher identifier
     * @param amountSat optional amount in satoshis
     * @return the payment simulation result
     */
    @PostMapping("/{voucherId}/mockpay")
    public ResponseEntity<MockPayResponse> mockPay(
        @PathVariable String voucherId,
        @RequestParam(required = false) Long amountSat
    ) {
        if (!mockPaymentEnabled) {
            LOGGER.warn("mock_payment_blocked reason=disabled_at_runtime voucher_id={}", voucherId);
            return ResponseEntity.notFound().build();
        }

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("mock_payment_request client_id={} voucher_id={} amount_sat={}",
            clientId, voucherId, amountSat);

        // Get voucher payment status to get the payment hash
        PaymentStatusResponse paymentStatus = walletPort.getVoucherPaymentStatus(voucherId);
        if (paymentStatus == null) {
            throw ResourceNotFoundException.voucher(voucherId);
        }

        String paymentHash = paymentStatus.paymentHash();
        if (paymentHash == null || paymentHash.isBlank()) {
            LOGGER.warn("mock_payment_failed reason=no_payment_hash voucher_id={} state={}",
                voucherId, paymentStatus.paymentState());
            return ResponseEntity.badRequest()
                .body(MockPayResponse.error(voucherId, "Voucher has no payment hash. State: " + paymentStatus.paymentState()));
        }

        // Check if already paid
        if ("PAID".equals(paymentStatus.paymentState())
            || "CONFIRMED".equals(paymentStatus.paymentState())
            || "ISSUED".equals(paymentStatus.paymentState())) {
            LOGGER.info("mock_payment_skipped reason=already_paid voucher_id={} state={}",
                voucherId, paymentStatus.paymentState());
            return ResponseEntity.ok(MockPayResponse.alreadyPaid(voucherId, paymentHash));
        }

        // Call phoenixd-mock's /mockpay endpoint
        try {
            String mockPayUrl = phoenixdMockUrl + "/mockpay?paymentHash=" + paymentHash;
            if (amountSat != null) {
                mockPayUrl += "&amountSat=" + amountSat;
            }

            LOGGER.debug("mock_payment_calling url={}", mockPayUrl);

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(mockPayUrl))
                .POST(HttpRequest.BodyPublishers.noBody())
                .timeout(Duration.ofSeconds(30))
                .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                LOGGER.info("mock_payment_success voucher_id={} payment_hash={}", voucherId, paymentHash);
                return ResponseEntity.ok(MockPayResponse.success(voucherId, paymentHash));
            } else if (response.statusCode() == 404) {
                LOGGER.warn("mock_payment_failed reason=payment_hash_not_found voucher_id={} payment_hash={}", voucherId, paymentHash);
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(MockPayResponse.error(voucherId, "Payment hash not found in phoenixd-mock: " + paymentHash));
            } else {
                LOGGER.error("mock_payment_failed voucher_id={} status={} body={}",
                    voucherId, response.statusCode(), response.body());
                return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .body(MockPayResponse.error(voucherId, "phoenixd-mock returned status " + response.statusCode() + ": " + response.body()));
            }
        } catch (Exception e) {
            LOGGER.error("mock_payment_error voucher_id={} error={}", voucherId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .body(MockPayResponse.error(voucherId, "Failed to connect to phoenixd-mock: " + e.getMessage()));
        }
    }

    /**
     * Response for mock payment operations.
     *
     * @param status the result status: "paid", "already_paid", "error"
     * @param paymentHash the payment hash from the invoice
     * @param voucherId the voucher identifier
     * @param message descriptive message
     */
    public record MockPayResponse(
        @JsonProperty("status") String status,
        @JsonProperty("payment_hash") String paymentHash,
        @JsonProperty("voucher_id") String voucherId,
        @JsonProperty("message") String message
    ) {

        public static MockPayResponse success(String voucherId, String paymentHash) {
            return new MockPayResponse("paid", paymentHash, voucherId, "Mock payment simulated successfully");
        }

        public static MockPayResponse alreadyPaid(String voucherId, String paymentHash) {
            return new MockPayResponse("already_paid", paymentHash, voucherId, "Voucher payment was already completed");
        }

        public static MockPayResponse error(String voucherId, String message) {
            return new MockPayResponse("error", null, voucherId, message);
        }
    }
}
