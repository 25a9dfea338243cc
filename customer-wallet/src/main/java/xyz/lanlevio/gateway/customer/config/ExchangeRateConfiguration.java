/*
 * Builds three BTC price providers (CoinGecko, LN Markets with a Frankfurter USD cross rate, and
 * Kraken) and hands them to one BtcRateExchangeService behind ExchangeRatePort. That service also
 * gets a database-backed AgreementStore and the RatePolicy built from ExchangeRateProperties.
 * Every provider calls out through a RestTemplate from boundedRestTemplate, which applies the
 * configured timeouts and a 65536-byte response cap. Each URL passes requireHttps while its bean
 * is being built, so a bad setting stops the context from starting. With matchIfMissing=true the
 * whole configuration is active unless the enabled property is set to something other than true.
 */
package xyz.lanlevio.gateway.customer.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.port.BtcRateProvider;
import xyz.lanlevio.gateway.api.port.ExchangeRatePort;
import xyz.lanlevio.gateway.customer.exchange.AgreementStore;
import xyz.lanlevio.gateway.customer.exchange.BoundedResponseInterceptor;
import xyz.lanlevio.gateway.customer.exchange.BtcRateExchangeService;
import xyz.lanlevio.gateway.customer.exchange.CoinGeckoBtcRateProvider;
import xyz.lanlevio.gateway.customer.exchange.DatabaseAgreementStore;
import xyz.lanlevio.gateway.customer.exchange.FrankfurterUsdCrossRate;
import xyz.lanlevio.gateway.customer.exchange.KrakenBtcRateProvider;
import xyz.lanlevio.gateway.customer.exchange.LnMarketsBtcRateProvider;
import xyz.lanlevio.gateway.customer.exchange.RatePolicy;
import xyz.lanlevio.gateway.customer.exchange.UsdCrossRate;
import xyz.lanlevio.gateway.customer.persistence.BtcRateAgreementRepository;

/**
 * Wires the BTC-rate providers and the guarded {@link ExchangeRatePort}.
 *
 * <p>Providers are {@code @Order}-numbered beans
 * ({@code coinGeckoBtcRateProvider} first, {@code krakenBtcRateProvider} last);
 * the exchange service receives all registered providers as a list.</p>
 *
 * <p>Each provider gets a {@link RestTemplate} built here: connect and read
 * timeouts come from {@link ExchangeRateProperties} and response bodies are
 * byte-capped by {@link BoundedResponseInterceptor}. The provider and
 * Frankfurter URLs must use HTTPS; a non-https URL fails at boot.</p>
 */
@Configuration
@ConditionalOnProperty(name = "gateway.wallet.exchange-rate.enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(ExchangeRateProperties.class)
public class ExchangeRateConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeRateConfiguration.class);

    /** Upper bound on a provider response body, in bytes. */
    private static final int MAX_ANSWER_BYTES = 64 * 1024;

    @Bean
    @Order(1)
    public BtcRateProvider coinGeckoBtcRateProvider(ObjectMapper objectMapper,
                                                    ExchangeRateProperties properties) {
        LOGGER.info("btc_rate_provider_registered provider=coingecko url={}", properties.coingeckoUrl());
        // Arguments are evaluated left to right, so the RestTemplate is built first and then the
        // URL check runs; a non-https URL throws and bean creation fails.
        return new CoinGeckoBtcRateProvider(
                boundedRestTemplate(properties), objectMapper,
                requireHttps(properties.coingeckoUrl(), "coingecko-url"), Clock.systemUTC());
    }

    @Bean
    @Order(2)
    public BtcRateProvider lnMarketsBtcRateProvider(ObjectMapper objectMapper,
                                                    ExchangeRateProperties properties) {
        LOGGER.info("btc_rate_provider_registered provider=lnmarkets url={} cross_rate_url={}",
                properties.lnmarketsUrl(), properties.frankfurterUrl());
        // A single RestTemplate serves both the Frankfurter cross-rate lookup and the LN Markets
        // ticker, so the two share timeouts and the response cap.
        RestTemplate restTemplate = boundedRestTemplate(properties);
        // The Frankfurter URL is checked before the LN Markets URL, so when both are bad the
        // frankfurter-url error is the one reported.
        UsdCrossRate crossRate = new FrankfurterUsdCrossRate(
                restTemplate, objectMapper,
                requireHttps(properties.frankfurterUrl(), "frankfurter-url"), Clock.systemUTC());
        return new LnMarketsBtcRateProvider(restTemplate, objectMapper,
                requireHttps(properties.lnmarketsUrl(), "lnmarkets-url"),
                crossRate, Clock.systemUTC());
    }

    @Bean
    @Order(3)
    public BtcRateProvider krakenBtcRateProvider(ObjectMapper objectMapper,
                                                 ExchangeRateProperties properties) {
        LOGGER.info("btc_rate_provider_registered provider=kraken url={}", properties.krakenUrl());
        return new KrakenBtcRateProvider(boundedRestTemplate(properties), objectMapper,
                requireHttps(properties.krakenUrl(), "kraken-url"), Clock.systemUTC());
    }

    @Bean
    public AgreementStore agreementStore(BtcRateAgreementRepository agreements) {
        return new DatabaseAgreementStore(agreements);
    }

    @Bean
    public ExchangeRatePort exchangeRatePort(List<BtcRateProvider> providers,
                                             AgreementStore agreementStore,
                                             ExchangeRateProperties properties) {
        // policy() builds a new RatePolicy from the bound seconds and ratios; the same instance is
        // logged and passed to the service.
        RatePolicy policy = properties.policy();
        LOGGER.info("exchange_rate_port_registered providers={} policy={} "
                        + "connect_timeout_seconds={} read_timeout_seconds={}",
                providers.stream().map(BtcRateProvider::name).toList(), policy,
                properties.connectTimeoutSeconds(), properties.readTimeoutSeconds());
        return new BtcRateExchangeService(providers, agreementStore, policy, Clock.systemUTC());
    }

    /**
     * Each call creates its own factory and template, so the providers share no connection
     * settings, apart from the two LN Markets clients that use one template.
     */
    private static RestTemplate boundedRestTemplate(ExchangeRateProperties properties) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Seconds are converted to milliseconds and must fit in an int. For example, 3 becomes
        // 3000. The properties cap at 2147483 s, which gives 2147483000 ms and stays below
        // Integer.MAX_VALUE, so toIntExact does not overflow.
        factory.setConnectTimeout(Math.toIntExact(
                Duration.ofSeconds(properties.connectTimeoutSeconds()).toMillis()));
        factory.setReadTimeout(Math.toIntExact(
                Duration.ofSeconds(properties.readTimeoutSeconds()).toMillis()));
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(factory);
        // The interceptor is given MAX_ANSWER_BYTES, 64 * 1024 = 65536 bytes.
        restTemplate.getInterceptors().add(new BoundedResponseInterceptor(MAX_ANSWER_BYTES));
        return restTemplate;
    }

    private static String requireHttps(String url, String setting) {
        if (!url.startsWith("https://")) {
            throw new IllegalStateException(setting + " must be an https URL, got: " + url);
        }
        return url;
    }
}
