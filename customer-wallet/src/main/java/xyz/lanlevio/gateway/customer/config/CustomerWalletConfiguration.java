/*
 * Builds the customer wallet stack in dependency order. A crypto adapter, a token codec and a
 * timed RestTemplate feed the mint API. The mint API, the crypto adapter and a database config
 * feed the H2 wallet service; that config uses a configured or passphrase-derived password, and
 * the schema is migrated first. The service, mint API and codec then back the primary WalletPort.
 * The identity key service and voucher adapter are resolved through ObjectProvider, so either can
 * be absent, and the logs record which case applied.
 */
package xyz.lanlevio.gateway.customer.config;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.adapter.VoucherAdapter;
import xyz.lanlevio.gateway.customer.ratelimit.MintIssuerIdentityInterceptor;
import xyz.lanlevio.gateway.customer.voucher.OwnIssuanceVoucherResigner;
import xyz.lanlevio.gateway.customer.wallet.JdbcWalletPort;
import xyz.lanlevio.gateway.customer.witness.RequestScopedWitnessSigner;
import xyz.lanlevio.wallet.core.DatabaseMigrator;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.WalletDatabaseConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.crypto.BDHKECryptoAdapter;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenV4Codec;

/**
 * Customer-gateway wallet-state wiring: builds the {@link JdbcWalletPort} over an
 * {@link H2WalletService}. Active only when {@link H2WalletService} is on the classpath
 * and {@code gateway.customer-wallet.state.enabled=true}.
 */
@Configuration
@ConditionalOnClass(H2WalletService.class)
@ConditionalOnProperty(name = "gateway.customer-wallet.state.enabled", havingValue = "true")
@EnableConfigurationProperties(CustomerWalletStateProperties.class)
public class CustomerWalletConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerWalletConfiguration.class);

    @Bean
    CryptoAdapter walletCryptoAdapter() {
        LOGGER.info("customer_wallet_crypto_adapter_created type=BDHKECryptoAdapter");
        return new BDHKECryptoAdapter();
    }

    /**
     * Token codec for the wallet; see {@link xyz.lanlevio.wallet.core.token.TokenV4Codec}.
     */
    @Bean
    TokenCodec walletTokenCodec() {
        LOGGER.info("customer_wallet_token_codec_created type=TokenV4Codec");
        return new TokenV4Codec();
    }

    /**
     * The wallet's outbound HTTP transport to the mint, with the configured connect/read
     * timeouts and the issuer-identity header interceptor.
     */
    @Bean
    RestTemplate walletRestTemplate(
            CustomerWalletStateProperties properties,
            @Value("${gateway.customer.mint.issuer-identity-header:X-Mint-Issuer-Identity}")
            String issuerIdentityHeader) {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // Durations are converted to milliseconds and narrowed to int, because the request factory
        // takes int timeouts; with the record defaults, 10s becomes 10000 and 30s becomes 30000.
        requestFactory.setConnectTimeout((int) properties.mintConnectTimeout().toMillis());
        requestFactory.setReadTimeout((int) properties.mintReadTimeout().toMillis());
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        // Outbound mint calls carry the issuer identity header.
        restTemplate.getInterceptors().add(
                new MintIssuerIdentityInterceptor(issuerIdentityHeader));
        LOGGER.info("customer_wallet_rest_template_created connect_timeout_ms={} read_timeout_ms={}"
                + " issuer_identity_header={}",
                properties.mintConnectTimeout().toMillis(), properties.mintReadTimeout().toMillis(),
                issuerIdentityHeader);
        return restTemplate;
    }

    /**
     * The outbound mint seam: {@link MintApi} over the wallet's {@link RestTemplate}.
     */
    @Bean
    MintApi walletMintApi(RestTemplate walletRestTemplate) {
        LOGGER.info("customer_wallet_mint_api_created type=CashuWalletMintApi");
        return new CashuWalletMintApi(walletRestTemplate);
    }

    /**
     * Resolve the H2 database password: the explicitly configured password is used as-is;
     * otherwise a password {@linkplain WalletDatabaseConfig#deriveFilePassword derived} from
     * the wallet passphrase. The log records which source was used.
     */
    @Bean
    WalletDatabaseConfig walletDatabaseConfig(CustomerWalletStateProperties properties) {
        // The record constructor turns a null password into an empty string, so in practice the
        // empty check decides whether derivation runs.
        String password = properties.password();
        boolean derived = false;
        if (password == null || password.isEmpty()) {
            // walletPassphrase() may return null when neither source is set. The derived flag is
            // true only when derivation produced a non-empty string.
            password = WalletDatabaseConfig.deriveFilePassword(walletPassphrase());
            derived = !password.isEmpty();
        }
        // Trace: an empty configured password with a derivation that yields text logs
        // derived_from_wallet_passphrase. A derivation that yields an empty string logs
        // none_no_passphrase_set. Any non-empty configured password logs configured. The password
        // itself is not logged.
        LOGGER.info("customer_wallet_database_config_created url={} user={} password_source={}",
                properties.url(), properties.user(),
                derived ? "derived_from_wallet_passphrase"
                        : password.isEmpty() ? "none_no_passphrase_set" : "configured");
        return WalletDatabaseConfig.of(properties.url(), properties.user(), password);
    }

    /**
     * The wallet passphrase: the {@code WALLET_PASSPHRASE} env var first, then the
     * {@code wallet.passphrase} system property.
     */
    private static String walletPassphrase() {
        // An empty WALLET_PASSPHRASE counts as unset and falls through to the wallet.passphrase
        // system property, which may itself be null.
        String passphrase = System.getenv("WALLET_PASSPHRASE");
        if (passphrase == null || passphrase.isEmpty()) {
            passphrase = System.getProperty("wallet.passphrase");
        }
        return passphrase;
    }

    /**
     * The wallet engine: runs the database migrations before the engine opens;
     * {@code close()} runs on shutdown.
     */
    @Bean(destroyMethod = "close")
    H2WalletService h2WalletService(
            MintApi walletMintApi, CryptoAdapter walletCryptoAdapter,
            WalletDatabaseConfig walletDatabaseConfig,
            CustomerWalletStateProperties properties,
            ObjectProvider<IdentityKeyService> identityKeyService) {
        LOGGER.info("customer_wallet_database_migration_starting url={}", properties.url());
        // Migration runs synchronously before the service is constructed, so the engine opens on a
        // migrated schema. If migrate throws, this factory method fails and the bean is not
        // created.
        new DatabaseMigrator().migrate(walletDatabaseConfig);
        LOGGER.info("customer_wallet_database_migration_completed");
        LOGGER.info("customer_wallet_service_created type=H2WalletService mint_url={} db_url={}",
                properties.mintUrl(), properties.url());
        H2WalletService walletService = new H2WalletService(walletMintApi, walletCryptoAdapter, walletDatabaseConfig);
        // A RequestScopedWitnessSigner is installed on every service built here, whether or not an
        // identity key service exists.
        walletService.setWitnessSigner(new RequestScopedWitnessSigner());
        LOGGER.info("customer_wallet_witness_signer_installed type=RequestScopedWitnessSigner");

        // The voucher resigner needs an identity key; without one, a signed voucher
        // received here is refused on its next spend.
        IdentityKeyService identity = identityKeyService.getIfAvailable();
        if (identity != null) {
            walletService.setVoucherResigner(new OwnIssuanceVoucherResigner(identity));
            LOGGER.info("customer_wallet_voucher_resigner_installed"
                    + " type=OwnIssuanceVoucherResigner");
        } else {
            LOGGER.warn("customer_wallet_voucher_resigner_absent reason=no_identity_key_service"
                    + " \u2014 a signed voucher received here will be refused on its next spend");
        }
        return walletService;
    }

    @Bean
    @Primary
    @ConditionalOnProperty(name = "gateway.customer-wallet.test-fixtures.enabled",
            havingValue = "false", matchIfMissing = true)
    WalletPort jdbcWalletPort(H2WalletService walletService, MintApi walletMintApi,
            TokenCodec walletTokenCodec, CustomerWalletStateProperties properties,
            ObjectProvider<VoucherAdapter> voucherAdapter,
            @Value("${gateway.wallet.public-mint-url:${gateway.wallet.mint-url:http://imani-mint-rest:7777}}")
            String publicMintUrl) {
        // The optional voucher adapter is wrapped in an Optional, so JdbcWalletPort is built
        // either way. The public mint URL resolves from gateway.wallet.public-mint-url, then
        // gateway.wallet.mint-url, then a built-in default, not from the state properties record.
        Optional<VoucherAdapter> adapter = Optional.ofNullable(voucherAdapter.getIfAvailable());
        LOGGER.info("customer_wallet_port_created type=JdbcWalletPort default_mint_url={} public_mint_url={} voucher_adapter_wired={}",
                properties.mintUrl(), publicMintUrl, adapter.isPresent());
        return new JdbcWalletPort(walletService, walletMintApi, walletTokenCodec,
                properties.mintUrl(), publicMintUrl, adapter);
    }
}
