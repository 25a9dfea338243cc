package xyz.lanlevio.gateway.app.config;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.api.service.voucher.TokenBackingCalculator;
import xyz.lanlevio.gateway.rest.adapter.TokenDmTransferAdapter;
import xyz.lanlevio.gateway.rest.adapter.WalletPluginAdapter;
import xyz.lanlevio.gateway.rest.service.MockPaymentService;
import xyz.lanlevio.gateway.rest.service.NoOpMockPaymentService;
import xyz.lanlevio.gateway.rest.service.StagingMockPaymentService;
import xyz.lanlevio.gateway.rest.swap.DefaultMintSwapService;
import xyz.lanlevio.gateway.rest.swap.DefaultSwapRequestBuilder;
import xyz.lanlevio.gateway.rest.swap.DefaultSwapResponseHandler;
import xyz.lanlevio.gateway.rest.swap.MintSwapService;
import xyz.lanlevio.wallet.core.DatabaseMigrator;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.H2WalletStorageAdapter;
import xyz.lanlevio.wallet.core.ReceiveService;
import xyz.lanlevio.wallet.core.VoucherBackupService;
import xyz.lanlevio.wallet.core.VoucherBackupServiceImpl;
import xyz.lanlevio.wallet.core.VoucherService;
import xyz.lanlevio.wallet.core.VoucherServiceImpl;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.WalletDatabaseConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateConfig;
import xyz.lanlevio.wallet.core.api.adapter.RestTemplateFactory;
import xyz.lanlevio.wallet.core.crypto.BDHKECryptoAdapter;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayConfig;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.nostr.NostrRelayOption;
import xyz.lanlevio.wallet.core.nostr.adapter.NostrJavaRelayClientFactory;
import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto44;
import xyz.lanlevio.wallet.core.nostr.dm.DmService;
import xyz.lanlevio.wallet.core.nostr.dm.DmServiceNip44;
import xyz.lanlevio.wallet.core.nostr.dm.GatewayDmAdapter;
import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.security.EncryptionService;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;
import xyz.lanlevio.wallet.core.token.TokenCodec;
import xyz.lanlevio.wallet.core.token.TokenEnvelope;
import xyz.lanlevio.wallet.core.token.TokenV4Codec;
import xyz.lanlevio.wallet.infra.nip44.DmCryptoNip44;

/**
 * Spring configuration for embedded wallet persistence.
 *
 * <p>Configures the wallet subsystem, including:
 * <ul>
 *   <li>H2 database persistence for proofs and keysets</li>
 *   <li>Cashu mint API client</li>
 *   <li>BDHKE cryptographic operations</li>
 *   <li>Voucher token system for payment abstraction</li>
 * </ul>
 *
 * <p>Controlled by the {@code gateway.wallet.enabled} property.
 * When disabled (default), no wallet beans are created.
 */
@Configuration
@ConditionalOnClass(name = "xyz.lanlevio.wallet.core.H2WalletService")
@ConditionalOnProperty(name = "gateway.wallet.enabled", havingValue = "true")
@EnableConfigurationProperties(GatewayWalletProperties.class)
public class WalletConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletConfiguration.class);

    /**
     * Creates the token codec for TokenV4 encoding/decoding.
     */
    @Bean
    TokenCodec tokenCodec() {
        LOGGER.info("wallet_token_codec_created type=TokenV4Codec");
        return new TokenV4Codec();
    }

    /**
     * Creates the BDHKE cryptographic adapter.
     */
    @Bean
    CryptoAdapter cryptoAdapter() {
        LOGGER.info("wallet_crypto_adapter_created type=BDHKECryptoAdapter");
        return new BDHKECryptoAdapter();
    }

    /**
     * Creates the wallet database configuration.
     */
    @Bean
    WalletDatabaseConfig walletDatabaseConfig(GatewayWalletProperties properties) {
        GatewayWalletProperties.Database db = properties.getDatabase();
        // Only the URL and user name are logged; the password is passed on but never written to
        // the log.
        LOGGER.info("wallet_database_config_created url={} user={}", db.getUrl(), db.getUsername());
        return WalletDatabaseConfig.of(db.getUrl(), db.getUsername(), db.getPassword());
    }

    /**
     * Creates a RestTemplate for mint API communication.
     */
    @Bean
    RestTemplate walletRestTemplate(GatewayWalletProperties properties) {
        GatewayWalletProperties.Mint mint = properties.getMint();
        // Both timeouts come from the mint properties. Request logging is always on for this
        // template.
        RestTemplateConfig config = RestTemplateConfig.builder()
            .connectTimeout(mint.getConnectTimeout())
            .readTimeout(mint.getReadTimeout())
            .enableLogging(true)
            .build();

        LOGGER.info("wallet_rest_template_created connect_timeout={} read_timeout={}",
            mint.getConnectTimeout(), mint.getReadTimeout());
        return RestTemplateFactory.create(config);
    }

    /**
     * Creates the Cashu mint API client.
     */
    @Bean
    MintApi mintApi(RestTemplate walletRestTemplate) {
        LOGGER.info("wallet_mint_api_created type=CashuWalletMintApi");
        return new CashuWalletMintApi(walletRestTemplate);
    }

    /**
     * Creates the H2 wallet service.
     *
     * <p>Runs database migration before creating the service to ensure
     * all required tables exist.
     */
    @Bean
    H2WalletService h2WalletService(
            MintApi mintApi,
            CryptoAdapter cryptoAdapter,
            WalletDatabaseConfig walletDatabaseConfig,
            GatewayWalletProperties properties) {

        // Run database migration to ensure schema exists
        LOGGER.info("wallet_database_migration_starting db_url={}", properties.getDatabase().getUrl());
        // Migration runs synchronously inside bean creation and finishes before the service is
        // built. Anything that injects H2WalletService therefore sees the schema in place.
        DatabaseMigrator migrator = new DatabaseMigrator();
        migrator.migrate(walletDatabaseConfig);
        LOGGER.info("wallet_database_migration_completed");

        LOGGER.info("wallet_service_created type=H2WalletService mint_url={} db_url={}",
            properties.getMint().getUrl(), properties.getDatabase().getUrl());
        return new H2WalletService(mintApi, cryptoAdapter, walletDatabaseConfig);
    }

    // ==================== Voucher System Beans ====================

    /**
     * Creates and loads the encryption service for voucher data protection.
     */
    @Bean
    EncryptionService encryptionService() {
        LOGGER.info("voucher_encryption_service_created type=EncryptionService");
        EncryptionService service = new EncryptionService();
        // load() runs before the bean is returned, so every dependent receives an already loaded
        // service.
        service.load();
        return service;
    }

    /**
     * Creates the identity key service for Nostr identity management.
     */
    @Bean
    IdentityKeyService identityKeyService() {
        LOGGER.info("voucher_identity_key_service_created type=IdentityKeyService");
        return new IdentityKeyService();
    }

    /**
     * Creates the default local voucher backup service.
     * Active when backup-mode is "local" (the default).
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.wallet.voucher.backup-mode",
            havingValue = "local", matchIfMissing = true)
    VoucherBackupService localVoucherBackupService() {
        // matchIfMissing makes local the default. Only "local" or "nostr" yields a
        // VoucherBackupService bean; any other value leaves voucherService without one, and
        // context startup fails.
        LOGGER.info("voucher_backup_service_created type=LocalVoucherBackupService mode=local");
        return new LocalVoucherBackupService();
    }

    /**
     * Creates the wallet key manager for secure key storage.
     * Active when backup-mode is "nostr".
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.wallet.voucher.backup-mode", havingValue = "nostr")
    WalletKeyManager walletKeyManager(IdentityKeyService identityKeyService) {
        // The key store location is fixed under the user's home directory and is not read from
        // GatewayWalletProperties.
        Path walletHome = Path.of(System.getProperty("user.home"), ".cashu", "gateway");
        LOGGER.info("wallet_key_manager_created wallet_home={}", walletHome);
        return new WalletKeyManager(SecureKeyStore.create(walletHome));
    }

    /**
     * Creates and starts the Nostr gateway service.
     * Active only when backup-mode is "nostr".
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.wallet.voucher.backup-mode", havingValue = "nostr")
    NostrGatewayService nostrGatewayService(
            IdentityKeyService identityKeyService,
            WalletKeyManager walletKeyManager,
            GatewayWalletProperties properties) {

        GatewayWalletProperties.Nostr nostrConfig = properties.getNostr();
        // The relay list is built once here. The config supplier below returns a new config over
        // this same list on every call.
        List<NostrRelayOption> relayOptions = nostrConfig.getRelays().stream()
            .map(url -> new NostrRelayOption(url, false))
            .toList();

        LOGGER.info("nostr_gateway_service_created relay_count={} sync_interval={}",
            relayOptions.size(), nostrConfig.getSyncInterval());

        NostrGatewayService service = new NostrGatewayService(
            () -> new NostrGatewayConfig(relayOptions),
            identityKeyService,
            walletKeyManager,
            new NostrJavaRelayClientFactory()
        );
        // The service is started during bean creation, before any dependent bean is built.
        service.start();
        return service;
    }

    /**
     * Creates the NIP-44 encryption adapter for DM crypto.
     * Active when backup-mode is "nostr".
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.wallet.voucher.backup-mode", havingValue = "nostr")
    DmCrypto44 dmCrypto44() {
        LOGGER.info("dm_crypto44_created type=DmCryptoNip44");
        return new DmCryptoNip44();
    }

    /**
     * Creates the NIP-44 encrypted DM service.
     * Active when backup-mode is "nostr".
     *
     * <p>Bridges NostrGatewayService to DmService via {@link GatewayDmAdapter}.
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.wallet.voucher.backup-mode", havingValue = "nostr")
    DmService dmService(
            IdentityKeyService identityKeyService,
            WalletKeyManager walletKeyManager,
            NostrGatewayService nostrGatewayService,
            DmCrypto44 dmCrypto44) {

        LOGGER.info("dm_service_created type=DmServiceNip44");
        return new DmServiceNip44(
            identityKeyService,
            walletKeyManager,
            new GatewayDmAdapter(nostrGatewayService),
            dmCrypto44
        );
    }

    /**
     * Creates the Nostr-based voucher backup service.
     * Active when backup-mode is "nostr".
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.wallet.voucher.backup-mode", havingValue = "nostr")
    VoucherBackupService nostrVoucherBackupService(DmService dmService, DmCrypto44 dmCrypto44) {
        LOGGER.info("voucher_backup_service_created type=VoucherBackupServiceImpl mode=nostr");
        return new VoucherBackupServiceImpl(dmService, dmCrypto44);
    }

    /**
     * Creates the token DM transfer port for P2P token exchange via Nostr.
     * Active when backup-mode is "nostr".
     */
    @Bean
    @ConditionalOnProperty(name = "gateway.wallet.voucher.backup-mode", havingValue = "nostr")
    TokenDmTransferPort tokenDmTransferPort(
            DmService dmService,
            TokenCodec tokenCodec,
            H2WalletService walletService,
            IdentityKeyService identityKeyService,
            GatewayBunkerProperties bunkerProperties) {

        // loadOrCreate means the first startup in nostr mode can create the gateway identity as a
        // side effect.
        String selfPubkeyHex = identityKeyService.loadOrCreate().publicKeyHex();
        // Default relays for token DMs come from the bunker properties, not from
        // gateway.wallet.nostr.relays.
        List<String> defaultRelays = bunkerProperties.getRelays();

        // Create a token receiver that decodes TokenV4 and imports proofs
        TokenDmTransferAdapter.TokenReceiver tokenReceiver = (tokenString, mintUrl) -> {
            // Decode the token to get proofs
            TokenEnvelope envelope = tokenCodec.decode(tokenString);

            // Use provided mintUrl or fall back to envelope's mintUrl
            String actualMintUrl = mintUrl != null ? mintUrl : envelope.mintUrl();
            String unit = envelope.unit();

            // Convert TokenEnvelope.Proof to NewProof
            List<NewProof> newProofs = envelope.proofs().stream()
                .map(p -> new NewProof(
                    p.amount(),
                    p.cHex(),
                    p.secret(),
                    p.keysetId(),
                    p.hasDLEQ() && p.dleq().hasBlindingFactor() ? p.dleq().r() : null
                ))
                .collect(Collectors.toList());

            // Build import request
            ReceiveService.ImportRequest importRequest = new ReceiveService.ImportRequest(
                actualMintUrl,
                unit,
                newProofs
            );

            // Import the proofs
            ReceiveService.ImportResult result = walletService.importProofs(importRequest);
            // The receiver reports what the wallet actually imported, which is not necessarily the
            // sum of the token's proofs.
            return result.importedAmount();
        };

        LOGGER.info("token_dm_transfer_port_created self_pubkey={} relays={}",
            selfPubkeyHex.substring(0, 8) + "...", defaultRelays.size());

        return new TokenDmTransferAdapter(dmService, tokenCodec, tokenReceiver, selfPubkeyHex, defaultRelays);
    }

    /**
     * Creates the wallet storage adapter for voucher persistence.
     * Uses a lazy DataSource supplier to defer initialization.
     */
    @Bean
    WalletStorage walletStorage(H2WalletService walletService) {
        LOGGER.info("voucher_wallet_storage_created type=H2WalletStorageAdapter mode=lazy_datasource");
        // The method reference defers getDataSource() until storage first needs a connection,
        // rather than resolving it at wiring time.
        return new H2WalletStorageAdapter(walletService::getDataSource);
    }

    /**
     * Creates the voucher service for token accounting.
     */
    @Bean
    VoucherService voucherService(
            WalletStorage walletStorage,
            H2WalletService walletService,
            EncryptionService encryptionService,
            VoucherBackupService voucherBackupService,
            IdentityKeyService identityKeyService,
            TokenCodec tokenCodec,
            ObjectProvider<NostrGatewayService> nostrGatewayProvider) {

        // Null unless backup-mode is "nostr". The service is then built without a gateway, and the
        // log shows ledger_enabled=false.
        NostrGatewayService nostrGateway = nostrGatewayProvider.getIfAvailable();
        LOGGER.info("voucher_service_created type=VoucherServiceImpl ledger_enabled={}", nostrGateway != null);

        return new VoucherServiceImpl(
            walletStorage,
            encryptionService,
            voucherBackupService,
            identityKeyService,
            nostrGateway,
            walletService,
            tokenCodec
        );
    }

    /**
     * Initializes the VoucherService after singleton instantiation.
     */
    @Bean
    SmartInitializingSingleton voucherServiceInitializer(
            VoucherService voucherService,
            GatewayWalletProperties properties) {

        // Spring runs this callback after every non-lazy singleton exists, so init sees the fully
        // wired graph. Until then, VoucherHealthIndicator treats an IllegalStateException as
        // initialization pending.
        return () -> {
            // Only VoucherServiceImpl is initialised here; any other implementation is left as-is.
            if (voucherService instanceof VoucherServiceImpl impl) {
                String mintUrl = properties.getMint().getUrl();
                // The default unit is fixed to "sat", the same unit WalletHealthIndicator queries.
                String defaultUnit = "sat";
                WalletConfig walletConfig = new WalletConfig(mintUrl, defaultUnit);

                impl.init(walletConfig);
                LOGGER.info("voucher_service_initialized mint_url={} default_unit={}", mintUrl, defaultUnit);
            }
        };
    }

    // ==================== Token Backing Calculator ====================

    /**
     * Creates the token backing calculator.
     *
     * <p>Uses the voucher configuration from GatewayWalletProperties:
     * fixed backing sats, minimal backing sats, sats per minor unit,
     * rounding mode and platform fee rate.
     *
     * @param properties gateway wallet properties containing backing configuration
     * @return a configured TokenBackingCalculator
     */
    @Bean
    TokenBackingCalculator tokenBackingCalculator(GatewayWalletProperties properties) {
        // The calculator receives the whole voucher section and uses platformFeeRate, which is a
        // separate setting from the platformFee passed to the wallet adapter.
        GatewayWalletProperties.Voucher voucherConfig = properties.getVoucher();

        LOGGER.info("token_backing_calculator_created fixed_sats={} minimal_sats={} sats_per_minor_unit={} rounding_mode={} platform_fee_rate={}",
            voucherConfig.getFixedBackingSats(),
            voucherConfig.getMinimalBackingSats(),
            voucherConfig.getSatsPerMinorUnit(),
            voucherConfig.getRoundingMode(),
            voucherConfig.getPlatformFeeRate());

        return new TokenBackingCalculator(voucherConfig);
    }

    // ==================== Mock Payment Service ====================

    /**
     * Creates the mock payment service for staging environments.
     *
     * <p>When enabled (gateway.wallet.mock-payment.enabled=true), a staging mock payment
     * service using the configured phoenixd URL is created; otherwise a no-op service.</p>
     *
     * <p><strong>WARNING:</strong> Only enable in staging/test environments.</p>
     *
     * @param properties Gateway wallet properties containing mock payment configuration
     * @return MockPaymentService implementation (staging or no-op based on configuration)
     */
    @Bean
    MockPaymentService mockPaymentService(GatewayWalletProperties properties) {
        GatewayWalletProperties.MockPayment mockPaymentConfig = properties.getMockPayment();
        // A missing mock-payment section is treated the same as enabled=false.
        boolean enabled = mockPaymentConfig != null && mockPaymentConfig.isEnabled();

        if (enabled) {
            String phoenixdUrl = mockPaymentConfig.getPhoenixdUrl();
            LOGGER.info("mock_payment_service_created type=StagingMockPaymentService enabled=true phoenixd_url={}",
                phoenixdUrl);
            return new StagingMockPaymentService(phoenixdUrl, true);
        } else {
            LOGGER.info("mock_payment_service_created type=NoOpMockPaymentService enabled=false");
            return new NoOpMockPaymentService();
        }
    }

    // ==================== Mint Swap Service ====================

    /**
     * Creates the mint swap service.
     *
     * @param mintApi the mint API client
     * @param cryptoAdapter the BDHKE cryptographic adapter
     * @return the mint swap service
     */
    @Bean
    MintSwapService mintSwapService(MintApi mintApi, CryptoAdapter cryptoAdapter) {
        LOGGER.info("mint_swap_service_created type=DefaultMintSwapService");
        // The request builder and the response handler share the same crypto adapter instance.
        return new DefaultMintSwapService(
            mintApi,
            new DefaultSwapRequestBuilder(cryptoAdapter),
            new DefaultSwapResponseHandler(cryptoAdapter)
        );
    }

    // ==================== Wallet Port Adapter ====================

    /**
     * Creates the wallet plugin adapter with all dependencies including mock payment service and swap service.
     *
     * @param walletService the wallet service
     * @param mintApi the mint API client
     * @param voucherService the voucher service
     * @param tokenCodec the token codec
     * @param tokenBackingCalculator the backing calculator
     * @param identityKeyService the identity key service
     * @param mockPaymentService the mock payment service
     * @param mintSwapService the mint swap service
     * @param properties the gateway wallet properties
     * @return the wallet plugin adapter
     */
    @Bean
    WalletPort walletPluginAdapter(
            H2WalletService walletService,
            MintApi mintApi,
            VoucherService voucherService,
            TokenCodec tokenCodec,
            TokenBackingCalculator tokenBackingCalculator,
            IdentityKeyService identityKeyService,
            MockPaymentService mockPaymentService,
            MintSwapService mintSwapService,
            GatewayWalletProperties properties) {

        String defaultMintUrl = properties.getMint().getUrl();
        // discountRate and platformFee are read once at wiring time. Later property changes do not
        // reach the adapter.
        double discountRate = properties.getVoucher().getDiscountRate();
        double platformFee = properties.getVoucher().getPlatformFee();

        LOGGER.info("wallet_adapter_enabled type=WalletPluginAdapter voucher_service=enabled " +
            "default_mint_url={} backing_calculator=enabled mock_payment={} identity_key_service=enabled swap_service=enabled",
            defaultMintUrl,
            mockPaymentService.isEnabled());
        return new WalletPluginAdapter(walletService, mintApi, voucherService, tokenCodec, tokenBackingCalculator,
            identityKeyService, defaultMintUrl, discountRate, platformFee, mockPaymentService,
            mintSwapService);
    }
}
