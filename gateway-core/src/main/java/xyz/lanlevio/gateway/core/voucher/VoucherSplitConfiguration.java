package xyz.lanlevio.gateway.core.voucher;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.cashu.common.util.JsonUtils;
import xyz.lanlevio.gateway.api.service.voucher.TokenBackingCalculator;
import xyz.lanlevio.gateway.core.atomic.metrics.AtomicSendMetrics;
import xyz.lanlevio.gateway.core.atomic.service.PreSwapBlindingPersister;
import xyz.lanlevio.gateway.core.swap.DefaultMintSwapService;
import xyz.lanlevio.gateway.core.swap.DefaultSwapRequestBuilder;
import xyz.lanlevio.gateway.core.swap.DefaultSwapResponseHandler;
import xyz.lanlevio.gateway.core.swap.MintSwapService;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.adapter.CashuWalletMintApi;
import xyz.lanlevio.wallet.core.crypto.BDHKECryptoAdapter;
import xyz.lanlevio.wallet.core.crypto.CryptoAdapter;

/**
 * Spring configuration for voucher split calculation beans.
 *
 * <p>Configures {@link VoucherSplitCalculator} and its dependencies with
 * properties from {@link VoucherSplitProperties}.</p>
 */
@Configuration
@EnableConfigurationProperties(VoucherSplitProperties.class)
public class VoucherSplitConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherSplitConfiguration.class);

    /**
     * Creates a RestTemplate for mint communication during voucher swap operations.
     *
     * <p>Uses a dedicated RestTemplate with its own connect and read timeouts
     * for mint operations.</p>
     */
    @Bean
    RestTemplate mintRestTemplate(
            @Value("${gateway.voucher.mint.connect-timeout:5s}") Duration connectTimeout,
            @Value("${gateway.voucher.mint.read-timeout:30s}") Duration readTimeout) {

        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Timeouts reach the factory as int milliseconds: the 5s and 30s defaults become 5000 and
        // 30000.
        factory.setConnectTimeout((int) connectTimeout.toMillis());
        factory.setReadTimeout((int) readTimeout.toMillis());

        // Every mint call made through this template inherits the connect and read timeouts set on
        // the factory above.
        RestTemplate rt = new RestTemplate(factory);
        // Insert a converter using the shared JSON mapper at position 0 so it takes precedence.
        rt.getMessageConverters().add(0,
                new MappingJackson2HttpMessageConverter(JsonUtils.JSON_MAPPER));

        // Logs the resolved durations so the effective timeouts are visible at startup even when
        // defaults apply.
        LOGGER.info("voucher_split_mint_rest_template_created connect_timeout={} read_timeout={}",
                connectTimeout, readTimeout);

        return rt;
    }

    /**
     * Creates a MintApi implementation for mint communication.
     *
     * @param mintRestTemplate the RestTemplate for mint HTTP calls
     * @return the MintApi implementation
     */
    @Bean
    MintApi mintApi(RestTemplate mintRestTemplate) {
        LOGGER.info("voucher_split_mint_api_created type=CashuWalletMintApi");
        // Bound to the dedicated mint template, so mint calls use its timeouts and the shared JSON
        // mapper instead of any other RestTemplate.
        return new CashuWalletMintApi(mintRestTemplate);
    }

    /**
     * Creates a CryptoAdapter for cryptographic operations.
     *
     * @return the CryptoAdapter implementation
     */
    @Bean
    CryptoAdapter cryptoAdapter() {
        LOGGER.info("voucher_split_crypto_adapter_created type=BDHKECryptoAdapter");
        return new BDHKECryptoAdapter();
    }

    /**
     * Creates a MintSwapService for token operations.
     *
     * @param mintApi       the MintApi for mint communication
     * @param cryptoAdapter the CryptoAdapter for cryptographic operations
     * @return the MintSwapService implementation
     */
    @Bean
    MintSwapService mintSwapService(MintApi mintApi, CryptoAdapter cryptoAdapter) {
        LOGGER.info("voucher_split_mint_swap_service_created type=DefaultMintSwapService");
        // The request builder and the response handler share one CryptoAdapter bean, so blinding
        // and unblinding go through the same adapter.
        return new DefaultMintSwapService(
                mintApi,
                new DefaultSwapRequestBuilder(cryptoAdapter),
                new DefaultSwapResponseHandler(cryptoAdapter)
        );
    }

    /**
     * Creates a TokenBackingCalculator with the configured properties.
     *
     * @param properties the voucher split configuration properties
     * @return the TokenBackingCalculator
     */
    @Bean
    TokenBackingCalculator tokenBackingCalculator(VoucherSplitProperties properties) {
        // Logs the bound property values at startup, showing the backing amounts and rounding mode
        // the calculator will see.
        LOGGER.info("voucher_split_token_backing_calculator_created fixed_sats={} minimal_sats={} " +
                "sats_per_minor_unit={} rounding={}",
                properties.getFixedBackingSats(),
                properties.getMinimalBackingSats(),
                properties.getSatsPerMinorUnit(),
                properties.getRoundingMode());
        // Receives the properties bean itself, typed as VoucherBackingConfig, which
        // VoucherSplitProperties implements.
        return new TokenBackingCalculator(properties);
    }

    /**
     * Creates a SignedVoucherCodec for voucher serialization.
     *
     * @return the SignedVoucherCodec
     */
    @Bean
    SignedVoucherCodec signedVoucherCodec() {
        // This single codec is shared by the calculator and the compatibility validator built
        // below, so both read vouchers the same way.
        return new SignedVoucherCodec();
    }

    /**
     * Creates a VoucherSplitCalculator with all dependencies and mint swap support.
     *
     * <p>{@code forceSwapOnNoSwapBranch} defaults to true and is passed to the calculator
     * to control swapping on paths where no conversion is needed.</p>
     *
     * @param tokenBackingCalculator   the calculator for backing amounts
     * @param signedVoucherCodec       the codec for voucher serialization
     * @param mintSwapService          the service for token swaps
     * @param atomicSendMetrics        the metrics tracker
     * @param forceSwapOnNoSwapBranch  if true, attempt swaps on no-swap paths
     * @param preSwapPersisterProvider provider of the optional pre-swap blinding persister
     * @return the VoucherSplitCalculator
     */
    @Bean
    VoucherSplitCalculator voucherSplitCalculator(
            TokenBackingCalculator tokenBackingCalculator,
            SignedVoucherCodec signedVoucherCodec,
            MintSwapService mintSwapService,
            AtomicSendMetrics atomicSendMetrics,
            @Value("${gateway.atomic-send.force-swap-on-no-swap-branch:true}") boolean forceSwapOnNoSwapBranch,
            ObjectProvider<PreSwapBlindingPersister> preSwapPersisterProvider) {

        // swap_enabled is logged as a fixed true: this method always supplies a MintSwapService
        // and does not read the swapEnabled property.
        LOGGER.info("voucher_split_calculator_created swap_enabled=true force_swap_on_no_swap_branch={}",
                forceSwapOnNoSwapBranch);

        // The denomination, compatibility and sat calculators are created inline rather than
        // injected, so they are not beans and cannot be overridden through the context.
        VoucherSplitCalculator calc = new VoucherSplitCalculator(
                tokenBackingCalculator,
                signedVoucherCodec,
                new DefaultDenominationCalculator(),
                new DefaultProofCompatibilityValidator(signedVoucherCodec),
                new DefaultSatAmountCalculator(),
                mintSwapService,
                forceSwapOnNoSwapBranch,
                atomicSendMetrics
        );
        // getIfAvailable returns null when no persister bean exists, so the calculator must accept
        // a null persister. It is set after construction because it is not a constructor argument.
        calc.setPreSwapBlindingPersister(preSwapPersisterProvider.getIfAvailable());
        return calc;
    }
}
