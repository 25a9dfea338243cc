/*
 * When the test-fixtures property is true, registers replacement beans for the Nostr profile
 * lookup, LNbits, customer-wallet and exchange-rate clients. Each factory subclasses the
 * production client anonymously and passes it the same constructor arguments, then overrides only
 * the network-facing methods; any method not overridden still runs the parent code. The fakes hold
 * no state between calls and share only the logger and the static constants. Identifiers are fresh
 * random values on every call, so nothing links an invoice to a later payment check or a voucher
 * to a later void. The LNbits fake needs a RestTemplate qualified "lnbitsRestTemplate" and
 * AtomicPurchaseProperties, and the exchange-rate fake needs an unqualified RestTemplate bean.
 */
package xyz.lanlevio.gateway.atomic.rest.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;
import xyz.lanlevio.gateway.api.dto.voucher.BackingStrategy;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherSplitResponse;
import xyz.lanlevio.gateway.atomic.rest.client.CustomerWalletClient;
import xyz.lanlevio.gateway.atomic.rest.client.NostrQueryClient;
import xyz.lanlevio.gateway.atomic.rest.lnbits.LNbitsClient;
import xyz.lanlevio.gateway.atomic.rest.service.ExchangeRateService;

/**
 * Test-only bean override that replaces outbound clients with
 * deterministic fakes for the E2E suite.
 *
 * <p><strong>Activation:</strong> {@code gateway.atomic.test-fixtures.enabled=true}.
 * A boot WARN is logged whenever the flag is set.
 *
 * <p>All overrides are {@link Primary} — they take precedence over the
 * production beans regardless of bean-creation order. Most fake methods
 * emit a {@code DEBUG} log line so a developer can see from a log query
 * that the suite is exercising the fake path.
 */
@Configuration
@ConditionalOnProperty(
        prefix = "gateway.atomic.test-fixtures",
        name = "enabled",
        havingValue = "true")
public class AtomicTestFixturesConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(AtomicTestFixturesConfiguration.class);

    private static final String FAKE_MERCHANT_LUD16 = "merchant@shop.example";
    private static final String FAKE_MERCHANT_NAME = "E2E Test Merchant";
    /**
     * Matches exactly 64 hex characters in either case, so a 63-character or non-hex key fails.
     */
    private static final String PUBKEY_HEX_PATTERN = "^[a-fA-F0-9]{64}$";

    /**
     * Runs once after this configuration is instantiated, which happens only when the flag is
     * true, so each context startup with the fakes logs the warning once.
     */
    @PostConstruct
    void announce() {
        LOGGER.warn(
                "atomic_test_fixtures_enabled=true — "
                        + "NostrQueryClient, LNbitsClient, ExchangeRateService, and CustomerWalletClient are mocked. "
                        + "This flag MUST NOT be set in production; it short-circuits merchant profile lookup, "
                        + "Lightning address reachability probes, CoinGecko-backed fiat-to-sats conversion, "
                        + "and customer-wallet voucher CRUD.");
    }

    @Bean
    @Primary
    public NostrQueryClient fakeNostrQueryClient(
            @Value("${gateway.customer-wallet.base-url:http://localhost:8082}") String baseUrl,
            @Value("${gateway.customer-wallet.request-timeout:PT3S}") Duration timeout) {

        // The base URL and timeout come from the customer-wallet properties, with defaults of
        // localhost:8082 and three seconds, and are only handed to the parent constructor.
        return new NostrQueryClient(baseUrl, timeout) {
            @Override
            public Optional<NostrProfileDto> getProfile(String pubkey, boolean forceRefresh) {
                // A null or malformed key returns empty instead of throwing, which matches how an
                // unknown profile would look.
                if (pubkey == null || !pubkey.matches(PUBKEY_HEX_PATTERN)) {
                    LOGGER.debug("fake_nostr_query_client_get_profile_invalid_pubkey pubkey={}", pubkey);
                    return Optional.empty();
                }
                LOGGER.debug("fake_nostr_query_client_get_profile_canned pubkey={}", pubkey);
                // The merchant name fills two slots and the lightning address fills two more. The
                // event id is built from the first eight characters of the key, which the pattern
                // check guarantees exist: a key starting "abcdef12" gives "fake-event-abcdef12".
                // The last value is the current time in epoch seconds.
                return Optional.of(new NostrProfileDto(
                        pubkey,
                        FAKE_MERCHANT_NAME,
                        FAKE_MERCHANT_NAME,
                        "Test fixture merchant — see AtomicTestFixturesConfiguration",
                        null,
                        null,
                        null,
                        FAKE_MERCHANT_LUD16,
                        FAKE_MERCHANT_LUD16,
                        "fake-event-" + pubkey.substring(0, 8),
                        System.currentTimeMillis() / 1000L));
            }
        };
    }

    @Bean
    @Primary
    public LNbitsClient fakeLNbitsClient(
            @Qualifier("lnbitsRestTemplate") RestTemplate lnbitsRestTemplate,
            ObjectMapper objectMapper,
            AtomicPurchaseProperties properties) {

        return new LNbitsClient(lnbitsRestTemplate, objectMapper, properties.escrow().lnbitsUrl()) {
            @Override
            public void validateLightningAddress(String lud16) {
                // Does nothing, so every address passes, including null.
                LOGGER.debug("fake_lnbits_validate_lightning_address_no_op lud16={}", lud16);
            }

            @Override
            public CreateInvoiceResponse createInvoice(
                    String invoiceKey, long amountSats, String memo, int expirySecs) {
                // A UUID without dashes is 32 hex characters and the first 16 are kept, giving
                // "fake_hash_" followed by 16 hex characters. The same value fills the first and
                // third fields of the response.
                String paymentHash = "fake_hash_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                // Synthetic invoice string, not a real BOLT11 invoice.
                String paymentRequest = "lnbc" + amountSats + "n1fake" + paymentHash;
                LOGGER.debug("fake_lnbits_create_invoice amount_sats={} payment_hash={}", amountSats, paymentHash);
                return new CreateInvoiceResponse(paymentHash, paymentRequest, paymentHash);
            }

            @Override
            public PaymentStatus checkPayment(String invoiceKey, String paymentHash) {
                // Always report the payment as settled.
                LOGGER.debug("fake_lnbits_check_payment payment_hash={} result=settled", paymentHash);
                // No lookup is done, so a hash this fake never issued is still reported settled.
                // The preimage is "fake_preimage_" plus the hash.
                return new PaymentStatus(paymentHash, true, false, "fake_preimage_" + paymentHash, 0L);
            }

            @Override
            public PaymentResult payLnurlAddress(
                    String adminKey, String lud16, long amountSats, String memo) {
                LOGGER.debug("fake_lnbits_pay_lnurl_address lud16={} amount_sats={}", lud16, amountSats);
                // Every payment gets a new random hash unrelated to any invoice. The third field
                // is true and the fourth is null.
                String hash = "fake_hash_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                return new PaymentResult(hash, "fake_preimage_" + hash, true, null);
            }

            @Override
            public PaymentResult payInvoice(String adminKey, String bolt11) {
                // Logs at most the first 16 characters. The length test also guards substring, so
                // null or short strings are logged whole.
                LOGGER.debug("fake_lnbits_pay_invoice bolt11_prefix={}",
                        bolt11 != null && bolt11.length() > 16
                                ? bolt11.substring(0, 16) : bolt11);
                String hash = "fake_hash_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                return new PaymentResult(hash, "fake_preimage_" + hash, true, null);
            }

            @Override
            public long getWalletBalance(String invoiceKey) {
                // Returns one billion for every key, whatever has been paid out.
                return 1_000_000_000L;
            }

            @Override
            public void deletePayment(String invoiceKey, String checkingId) {
                LOGGER.debug("fake_lnbits_delete_payment checking_id={}", checkingId);
            }
        };
    }

    /**
     * Overrides the production {@link CustomerWalletClient} bean with a
     * canned-response fake. Every voucher CRUD method (create / void /
     * split) returns a synthetic success — no HTTP round trip to
     * customer-wallet.
     */
    @Bean
    @Primary
    public CustomerWalletClient fakeCustomerWalletClient(
            @Value("${gateway.customer-wallet.base-url:http://localhost:8082}") String baseUrl) {
        // Only the base URL is needed, with the same default as the Nostr client.
        return new CustomerWalletClient(baseUrl) {
            @Override
            public VoucherResponse createVoucher(CreateVoucherRequest request, String idempotencyKey) {
                String voucherId = "fake_voucher_"
                        + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                // The request must be non-null, since this log line already dereferences it.
                LOGGER.debug("fake_customer_wallet_create_voucher voucher_id={} face_value={} face_unit={}",
                        voucherId, request.faceValue(), request.faceUnit());
                Instant now = Instant.now();
                // Mirrors the request's face value into several amount slots, using unit "sat" at
                // rate 1.0. A null faceDecimals becomes 0. Expiry is now plus 30 days (2,592,000
                // seconds), and the token is "fake_token_" plus the voucher id. For a faceValue of
                // 500 the display string is "500".
                return new VoucherResponse(
                        voucherId,
                        request.faceValue(),
                        request.faceUnit(),
                        request.faceDecimals() != null ? request.faceDecimals() : 0,
                        String.valueOf(request.faceValue()),
                        BackingStrategy.PROPORTIONAL,
                        Boolean.TRUE,
                        null,
                        request.faceValue(),
                        "sat",
                        1.0,
                        request.faceValue(),
                        0L,
                        request.issuerId(),
                        null,
                        "ACTIVE",
                        request.memo(),
                        null,
                        now,
                        now.plusSeconds(Duration.ofDays(30).toSeconds()),
                        null,
                        null,
                        "PAID",
                        null,
                        null,
                        "fake_token_" + voucherId,
                        Boolean.FALSE,
                        null,
                        request.faceUnit());
            }

            @Override
            public boolean voidVoucher(String voucherId, String idempotencyKey, String reason) {
                LOGGER.debug("fake_customer_wallet_void_voucher voucher_id={} reason={}", voucherId, reason);
                // Nothing is recorded, so voiding an unknown id, or the same id twice, also
                // returns true.
                return true;
            }

            @Override
            public VoucherSplitResponse executeVoucherSplit(
                    VoucherSplitRequest request, String idempotencyKey) {
                // A null send value becomes 0. The response always describes a full send: the keep
                // side is zero or null, and the token amount equals the face value. Only the
                // rounding mode is echoed from the request. A send value of 250 gives amount 250,
                // display "250" and keep display "0".
                long sendFaceValue = request.sendFaceValue() != null ? request.sendFaceValue() : 0L;
                String sendToken = "fake_split_send_"
                        + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                LOGGER.debug("fake_customer_wallet_execute_voucher_split send_face_value={} send_token={}",
                        sendFaceValue, sendToken);
                return VoucherSplitResponse.builder()
                        .sendToken(sendToken)
                        .keepToken(null)
                        .sendFaceValue(sendFaceValue)
                        .keepFaceValue(0L)
                        .sendTokenAmount(sendFaceValue)
                        .keepTokenAmount(0L)
                        .sendDisplayFaceValue(String.valueOf(sendFaceValue))
                        .keepDisplayFaceValue("0")
                        .backingStrategy(BackingStrategy.PROPORTIONAL)
                        .roundingModeUsed(request.roundingMode())
                        .roundingApplied(false)
                        .swapPerformed(false)
                        .swapFee(0L)
                        .isFullSend(true)
                        .issuerId(null)
                        .faceUnit("sat")
                        .faceDecimals(0)
                        .build();
            }
        };
    }

    @Bean
    @Primary
    public ExchangeRateService fakeExchangeRateService(
            RestTemplate restTemplate,
            ObjectMapper objectMapper,
            @Value("${gateway.atomic-purchase.quote.exchange-rate-cache-ttl:PT1M}") Duration cacheTtl) {

        // The cache TTL defaults to one minute and is used only by the parent constructor.
        return new ExchangeRateService(restTemplate, objectMapper, cacheTtl) {
            @Override
            public long fiatToSats(long faceValue, String faceUnit, int faceDecimals) {
                // Identity conversion: the face value is returned unchanged as sats.
                long satoshis = faceValue;
                LOGGER.debug(
                        "fake_exchange_rate_service_fiat_to_sats face_value={} face_unit={} decimals={} result={}",
                        faceValue, faceUnit, faceDecimals, satoshis);
                return satoshis;
            }
        };
    }
}
