/*
 * Builds the wallet-core and voucher beans the customer gateway needs when
 * gateway.customer-wallet.state.enabled is true, ending with the VoucherAdapter that combines
 * them. Eight of the ten factories carry @ConditionalOnMissingBean, so a bean of the same type
 * defined elsewhere replaces the local default, and every dependent bean here receives that
 * replacement. Storage, encryption, backup and backing config feed the VoucherService and the
 * TokenBackingCalculator, which then feed the adapter together with the PendingVoucherStore. Two
 * SmartInitializingSingleton callbacks run once all singletons exist: one initialises a
 * VoucherServiceImpl with the mint URLs, and the other hands the voucher service's redemption
 * publisher to a TokenDmTransferAdapter.
 */
package xyz.lanlevio.gateway.customer.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.api.dto.voucher.RoundingMode;
import xyz.lanlevio.gateway.api.port.ExchangeRatePort;
import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;
import xyz.lanlevio.gateway.api.service.voucher.TokenBackingCalculator;
import xyz.lanlevio.gateway.api.service.voucher.VoucherBackingConfig;
import xyz.lanlevio.gateway.customer.adapter.TokenDmTransferAdapter;
import xyz.lanlevio.gateway.customer.adapter.VoucherAdapter;
import xyz.lanlevio.gateway.customer.voucher.LocalVoucherBackupService;
import xyz.lanlevio.gateway.customer.voucher.PendingVoucherStore;
import xyz.lanlevio.gateway.customer.voucher.SignedVoucherCodec;
import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.H2WalletStorageAdapter;
import xyz.lanlevio.wallet.core.VoucherBackupService;
import xyz.lanlevio.wallet.core.VoucherService;
import xyz.lanlevio.wallet.core.VoucherServiceImpl;
import xyz.lanlevio.wallet.core.WalletConfig;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.nostr.NostrGatewayService;
import xyz.lanlevio.wallet.core.ports.WalletStorage;
import xyz.lanlevio.wallet.core.security.EncryptionService;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.token.TokenCodec;

@Configuration
@ConditionalOnProperty(name = "gateway.customer-wallet.state.enabled", havingValue = "true")
public class VoucherAdapterConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherAdapterConfiguration.class);

    // ── Wallet core beans; each @ConditionalOnMissingBean below yields to a
    //    bean already provided elsewhere.

    @Bean
    @ConditionalOnMissingBean
    EncryptionService encryptionService() {
        LOGGER.info("voucher_encryption_service_created type=EncryptionService");
        // load() runs before the bean is returned, so every consumer receives an already-loaded
        // service. If load() throws, bean creation fails and the context does not start.
        var encryptionService = new EncryptionService();
        encryptionService.load();
        return encryptionService;
    }

    @Bean
    @ConditionalOnMissingBean
    VoucherBackupService voucherBackupService() {
        // Local-only backup service.
        LOGGER.info("voucher_backup_service_created type=LocalVoucherBackupService mode=local");
        return new LocalVoucherBackupService();
    }

    @Bean
    @ConditionalOnMissingBean
    WalletStorage walletStorage(H2WalletService walletService) {
        // Lazy data source: walletService.getDataSource() is called on storage use,
        // not at bean-construction time.
        LOGGER.info("voucher_wallet_storage_created type=H2WalletStorageAdapter mode=lazy_datasource");
        // The method reference acts as a supplier, so each storage use asks walletService for its
        // data source again, and this bean can be created before that data source is available.
        return new H2WalletStorageAdapter(walletService::getDataSource);
    }

    @Bean
    @ConditionalOnMissingBean
    VoucherBackingConfig voucherBackingConfig() {
        // Local default backing config.
        LOGGER.info("voucher_backing_config_created type=DefaultVoucherBackingConfig");
        // The anonymous default sets a fixed backing of 1 sat, a minimum backing of 10 sats, 1 sat
        // per minor currency unit, no platform fee and FLOOR rounding. The last three methods,
        // which lack @Override, report autopay off, zero target granularity and swap disabled.
        return new VoucherBackingConfig() {
            @Override public long getFixedBackingSats() { return 1L; }
            @Override public long getMinimalBackingSats() { return 10L; }
            @Override public int getSatsPerMinorUnit() { return 1; }
            @Override public double getPlatformFeeRate() { return 0.0; }
            @Override public RoundingMode getRoundingMode() { return RoundingMode.FLOOR; }
            public boolean isAutopay() { return false; }
            public int getTargetGranularityCents() { return 0; }
            public boolean isSwapEnabled() { return false; }
        };
    }

    @Bean
    @ConditionalOnMissingBean
    TokenBackingCalculator tokenBackingCalculator(VoucherBackingConfig voucherBackingConfig) {
        // The logged values come from whichever VoucherBackingConfig bean won, which is not
        // necessarily the default above.
        LOGGER.info("token_backing_calculator_created fixed_sats={} minimal_sats={} sats_per_minor_unit={} rounding_mode={} platform_fee_rate={}",
                voucherBackingConfig.getFixedBackingSats(),
                voucherBackingConfig.getMinimalBackingSats(),
                voucherBackingConfig.getSatsPerMinorUnit(),
                voucherBackingConfig.getRoundingMode(),
                voucherBackingConfig.getPlatformFeeRate());
        return new TokenBackingCalculator(voucherBackingConfig);
    }

    /**
     * VoucherService bean, used when no other VoucherService is provided.
     */
    @Bean
    @ConditionalOnMissingBean
    VoucherService voucherService(WalletStorage walletStorage,
                                  H2WalletService walletService,
                                  EncryptionService encryptionService,
                                  VoucherBackupService voucherBackupService,
                                  IdentityKeyService identityKeyService,
                                  TokenCodec walletTokenCodec,
                                  ObjectProvider<NostrGatewayService> nostrGatewayProvider) {
        // NostrGatewayService is optional; when absent the ledger is disabled.
        NostrGatewayService nostrGateway = nostrGatewayProvider.getIfAvailable();
        // ledger_enabled only records whether a NostrGatewayService bean exists. A null gateway is
        // passed straight into VoucherServiceImpl.
        LOGGER.info("voucher_service_created type=VoucherServiceImpl ledger_enabled={}",
                nostrGateway != null);
        return new VoucherServiceImpl(
                walletStorage,
                encryptionService,
                voucherBackupService,
                identityKeyService,
                nostrGateway,
                walletService,
                walletTokenCodec);
    }

    /**
     * The callback runs after every singleton is instantiated, so the VoucherService it receives
     * is whichever bean finally won, whether the local default or a replacement.
     */
    @Bean
    SmartInitializingSingleton voucherServiceInitializer(VoucherService voucherService,
                                                         CustomerWalletStateProperties properties) {
        return () -> {
            // init is applied only to a VoucherServiceImpl; any other implementation is left as
            // is, with no log line. The unit is fixed to sat, and both mint URLs come from
            // CustomerWalletStateProperties.
            if (voucherService instanceof VoucherServiceImpl impl) {
                String mintUrl = properties.mintUrl();
                String defaultUnit = "sat";
                impl.init(new WalletConfig(mintUrl, defaultUnit, properties.publicMintUrl()));
                LOGGER.info("voucher_service_initialized mint_url={} default_unit={}",
                        mintUrl, defaultUnit);
            }
        };
    }

    /**
     * Hands {@code VoucherService.publishRedeemedFromFields} to the
     * {@link TokenDmTransferAdapter} as its redemption ledger publisher, once
     * all singletons exist.
     *
     * <p>Only wires when the {@link TokenDmTransferPort} is a
     * {@link TokenDmTransferAdapter}; otherwise the skip is logged.
     */
    @Bean
    SmartInitializingSingleton redemptionLedgerPublisherInitializer(
            ObjectProvider<TokenDmTransferPort> tokenDmTransferPortProvider,
            VoucherService voucherService) {
        return () -> {
            // The port is looked up inside the callback instead of being injected, so a missing
            // TokenDmTransferPort bean gives null and a skip log rather than a startup failure.
            TokenDmTransferPort port = tokenDmTransferPortProvider.getIfAvailable();
            if (port instanceof TokenDmTransferAdapter adapter) {
                // Because this is a method reference, each publish call is delegated to this
                // VoucherService when it runs.
                adapter.setRedemptionLedgerPublisher(voucherService::publishRedeemedFromFields);
                LOGGER.info("redemption_ledger_publisher_wired source=VoucherAdapterConfiguration");
            } else {
                LOGGER.info("redemption_ledger_publisher_skipped reason=no_token_dm_transfer_adapter port={}",
                        port != null ? port.getClass().getSimpleName() : "null");
            }
        };
    }

    @Bean
    @ConditionalOnMissingBean
    SignedVoucherCodec signedVoucherCodec() {
        return new SignedVoucherCodec();
    }

    /**
     * VoucherAdapter wiring; the exchange rate port is optional and resolved
     * from its provider.
     */
    @Bean
    @ConditionalOnMissingBean
    VoucherAdapter voucherAdapter(
            H2WalletService h2WalletService,
            MintApi walletMintApi,
            VoucherService voucherService,
            TokenCodec walletTokenCodec,
            TokenBackingCalculator tokenBackingCalculator,
            SignedVoucherCodec signedVoucherCodec,
            IdentityKeyService identityKeyService,
            ObjectProvider<ExchangeRatePort> exchangeRatePortProvider,
            CustomerWalletStateProperties properties,
            @Value("${gateway.wallet.public-mint-url:${gateway.wallet.mint-url:http://mint-rest.example:7777}}") String publicMintUrl,
            PendingVoucherStore pendingVoucherStore) {
        // The exchange rate port is optional: when no ExchangeRatePort bean exists, the adapter
        // receives null.
        ExchangeRatePort exchangeRatePort = exchangeRatePortProvider.getIfAvailable();
        // The public mint URL resolves from gateway.wallet.public-mint-url, then
        // gateway.wallet.mint-url, then a built-in default. It is resolved separately from
        // properties.mintUrl(), so the two logged values can differ.
        LOGGER.info("voucher_adapter_registered source=VoucherAdapterConfiguration default_mint_url={} public_mint_url={}",
                properties.mintUrl(), publicMintUrl);
        // The last argument is the same PendingVoucherStore singleton that
        // PendingVoucherConfiguration gives to the resumer.
        return new VoucherAdapter(
                h2WalletService,
                walletMintApi,
                voucherService,
                walletTokenCodec,
                tokenBackingCalculator,
                signedVoucherCodec,
                identityKeyService,
                null,
                exchangeRatePort,
                properties.mintUrl(),
                publicMintUrl,
                0.0,
                0.0,
                pendingVoucherStore);
    }

}
