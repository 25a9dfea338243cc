package xyz.lanlevio.gateway.customer.config;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import xyz.lanlevio.gateway.api.dto.wallet.BalanceResponse;
import xyz.lanlevio.gateway.api.dto.wallet.MintQuoteResponse;
import xyz.lanlevio.gateway.api.dto.wallet.MintTokensResponse;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveRequest;
import xyz.lanlevio.gateway.api.dto.wallet.ReceiveResponse;
import xyz.lanlevio.gateway.api.dto.wallet.SendRequest;
import xyz.lanlevio.gateway.api.dto.wallet.SendResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.wallet.JdbcWalletPort;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.token.TokenCodec;

/**
 * <strong>DANGER: test-fixture-only</strong> — never enable in any real environment.
 *
 * <p>Replaces the real Lightning and Cashu minting operations with synthetic stubs
 * so the mint-quote → wallet → send flow can be exercised without a live
 * Lightning Network or Cashu mint.
 *
 * <h2>What this overrides</h2>
 *
 * <ul>
 *   <li>{@link WalletPort#getMintQuote(java.lang.String)} — returns a PAID quote from
 *       the second poll of a quote onwards (simulating Lightning settlement)</li>
 *   <li>{@link WalletPort#mintTokens(java.lang.String)} — returns a synthetic proof bundle</li>
 *   <li>{@link WalletPort#getBalance(java.lang.String, java.lang.String)} — returns
 *       a fixed non-zero balance</li>
 *   <li>{@link WalletPort#send(SendRequest)} — returns a fake encoded token</li>
 *   <li>{@link WalletPort#receive(ReceiveRequest)} — accepts any token starting with
 *       {@code "cashu"}</li>
 * </ul>
 *
 * <p>The bean is {@code @Primary} so it is the autowire candidate for {@link WalletPort}.
 *
 * <h2>Activation</h2>
 *
 * <pre>{@code
 * gateway.customer-wallet.test-fixtures.enabled=true
 * }</pre>
 *
 * {@link ConditionalOnProperty} only fires when the property is explicitly
 * {@code true}. The {@link PostConstruct} announcement logs a {@code WARN} once at boot.
 */
@Configuration
@ConditionalOnClass(H2WalletService.class)
@ConditionalOnProperty(
        prefix = "gateway.customer-wallet.test-fixtures",
        name = "enabled",
        havingValue = "true")
public class CustomerWalletTestFixturesConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerWalletTestFixturesConfiguration.class);

    /** Fixed balance in sats returned for every getBalance call. */
    private static final long FAKE_BALANCE_SAT = 1_000L;

    /** Amount in sats used for fake send operations. */
    private static final long FAKE_SEND_AMOUNT_DEFAULT = 100L;

    /** Amount in sats credited for fake receive operations. */
    private static final long FAKE_RECEIVE_AMOUNT_DEFAULT = 100L;

    /**
     * Runs once after the bean is built. It logs at WARN so the notice shows under the usual log
     * levels, and it appears only when the property condition on this class has matched.
     */
    @PostConstruct
    void announce() {
        LOGGER.warn(
                "customer_wallet_test_fixtures_enabled=true — "
                + "WalletPort methods getMintQuote, mintTokens, getBalance, send, "
                + "and receive are faked. This flag MUST NOT be set in staging or "
                + "production; it short-circuits the real mint/Lightning paths and "
                + "returns synthetic responses that cannot settle real money.");
    }

    @Bean
    @Primary
    public WalletPort jdbcWalletPort(
            H2WalletService walletService,
            MintApi walletMintApi,
            TokenCodec walletTokenCodec,
            CustomerWalletStateProperties properties) {
        LOGGER.info("customer_wallet_port_created type=TestFixturesWalletPort default_mint_url={}",
                properties.mintUrl());
        return new TestFixturesWalletPort(walletService, walletMintApi, walletTokenCodec, properties.mintUrl());
    }

    /**
     * Wallet port that reads real quotes through {@link JdbcWalletPort} but fakes
     * the settlement primitives:
     *
     * <ul>
     *   <li>{@code getMintQuote} — stamps {@code PAID} from the second poll onwards.</li>
     *   <li>{@code mintTokens} — returns a bundle with the quote's amount, unit and
     *       mint URL and {@code proofCount=5}, without minting.</li>
     *   <li>{@code getBalance} — returns a fixed {@code 1000} balance.</li>
     *   <li>{@code send} — returns a random {@code cashu_fake_*} token.</li>
     *   <li>{@code receive} — credits a synthetic {@code 100 sat} for any
     *       token starting with {@code "cashu"}; otherwise throws
     *       {@link xyz.lanlevio.gateway.api.port.WalletPort.InvalidTokenException}.</li>
     * </ul>
     */
    static final class TestFixturesWalletPort extends JdbcWalletPort {

        // Tracks how many times getMintQuote has been called per quote_id to simulate
        // Lightning payment arriving on the second poll.
        private final ConcurrentMap<String, AtomicInteger> quotePolls = new ConcurrentHashMap<>();

        TestFixturesWalletPort(
                H2WalletService walletService,
                MintApi mintApi,
                TokenCodec tokenCodec,
                String defaultMintUrl) {
            super(walletService, mintApi, tokenCodec, defaultMintUrl);
        }

        @Override
        public MintQuoteResponse getMintQuote(String quoteId) {
            // The stored quote is read before the poll is counted. An unknown id therefore returns
            // null and leaves no entry in quotePolls.
            MintQuoteResponse real = super.getMintQuote(quoteId);
            if (real == null) {
                return null;
            }
            // computeIfAbsent plus incrementAndGet is atomic per quote id, so exactly one caller
            // sees 1 even under concurrent polls. The counter is never reset: poll 1 returns the
            // stored state, and polls 2, 3 and later all return PAID for as long as this bean
            // lives.
            int pollCount = quotePolls.computeIfAbsent(quoteId, k -> new AtomicInteger(0)).incrementAndGet();
            // First poll returns the stored quote as is; later polls report it as PAID.
            if (pollCount <= 1) {
                return real;
            }
            LOGGER.debug("test_fixtures_get_mint_quote_forced_paid quote_id={} poll_count={}",
                    quoteId, pollCount);
            // Every field of the stored quote is copied except state. A field added to
            // MintQuoteResponse is not carried over unless it is added here too.
            return MintQuoteResponse.builder()
                    .quoteId(real.quoteId())
                    .amount(real.amount())
                    .fee(real.fee())
                    .faceValue(real.faceValue())
                    .unit(real.unit())
                    .mintUrl(real.mintUrl())
                    .paymentRequest(real.paymentRequest())
                    .state("PAID")
                    .expiresAt(real.expiresAt())
                    .createdAt(real.createdAt())
                    .build();
        }

        @Override
        public MintTokensResponse mintTokens(String quoteId) {
            // Take amount, unit and mint URL from the stored quote when there is one.
            MintQuoteResponse quote = super.getMintQuote(quoteId);
            // This reads through super.getMintQuote, so minting does not advance the poll counter
            // and does not require the quote to be PAID. For an unknown quote the amount is 1000,
            // the unit is "sat" and the mint URL is null. proofCount is 5 whatever the amount.
            long amount = quote != null ? quote.amount() : FAKE_BALANCE_SAT;
            String unit = quote != null && quote.unit() != null ? quote.unit() : "sat";
            String mintUrl = quote != null ? quote.mintUrl() : null;
            LOGGER.debug("test_fixtures_mint_tokens quote_id={} amount={}", quoteId, amount);
            return MintTokensResponse.builder()
                    .amount(amount)
                    .unit(unit)
                    .mintUrl(mintUrl)
                    .proofCount(5)
                    .mintedAt(Instant.now())
                    .build();
        }

        /**
         * mintUrl is only logged. A null or blank unit becomes "sat", and the map has that single
         * unit. totalProofs 5 matches the proofCount from mintTokens.
         */
        @Override
        public BalanceResponse getBalance(String unit, String mintUrl) {
            // Return a synthetic fixed balance so there are funds to send.
            String resolvedUnit = unit != null && !unit.isBlank() ? unit : "sat";
            LOGGER.debug("test_fixtures_get_balance unit={} mint_url={} returning_sat={}",
                    resolvedUnit, mintUrl, FAKE_BALANCE_SAT);
            return BalanceResponse.builder()
                    .balances(Map.of(resolvedUnit, FAKE_BALANCE_SAT))
                    .totalProofs(5)
                    .queriedAt(Instant.now())
                    .build();
        }

        @Override
        public SendResponse send(SendRequest request) {
            // Zero or negative amounts become 100. No balance is checked, so an amount above the
            // 1000 from getBalance still reports SUCCESS.
            long amount = request.amount() > 0 ? request.amount() : FAKE_SEND_AMOUNT_DEFAULT;
            String unit = request.unit() != null ? request.unit() : "sat";
            String method = request.method() != null ? request.method() : "p2pk";
            // Return a fake encoded token that looks like a cashu token.
            String fakeToken = "cashu_fake_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            // The token is "cashu_fake_" plus the first 16 of the 32 hex digits of a random UUID.
            // Because it starts with "cashu", passing it back to receive succeeds, so a
            // send-then-receive round trip works.
            LOGGER.debug(
                    "test_fixtures_send amount={} unit={} method={} token={}",
                    amount, unit, method, fakeToken);
            return SendResponse.builder()
                    .status("SUCCESS")
                    .amount(amount)
                    .unit(unit)
                    .method(method)
                    .token(fakeToken)
                    .sentAt(Instant.now())
                    .build();
        }

        @Override
        public ReceiveResponse receive(ReceiveRequest request) {
            // Accept any cashu-prefixed token. Reject anything that doesn't look
            // like one with InvalidTokenException, as the real wallet does.
            String token = request.token();
            // The prefix check is case-sensitive. A null token falls through to the rejection.
            if (token != null && token.startsWith("cashu")) {
                // Only the first 16 characters are logged.
                LOGGER.debug("test_fixtures_receive token_prefix={}",
                        token.length() > 16 ? token.substring(0, 16) : token);
                // A fixed 100 sat is credited whatever the token holds. Tokens are not recorded,
                // so receiving the same token twice reports importedCount 1 and duplicateCount 0
                // both times.
                return ReceiveResponse.builder()
                        .amount(FAKE_RECEIVE_AMOUNT_DEFAULT)
                        .unit("sat")
                        .importedCount(1)
                        .duplicateCount(0)
                        .receivedAt(Instant.now())
                        .token(token)
                        .build();
            }
            LOGGER.debug("test_fixtures_receive_rejecting_invalid_token token_prefix={}",
                    token != null && token.length() > 16 ? token.substring(0, 16) : token);
            throw new WalletPort.InvalidTokenException(
                    "Token does not look like a Cashu token: " + token);
        }
    }
}
