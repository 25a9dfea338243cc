/*
 * Registers the voucher reissue service whenever a mint URL is configured. The nested constructors
 * run innermost first, so the MintApi and the mint URL reach only the spent-state oracle, and the
 * claim ledger gets its own UTC system clock alongside the claim repository. The identity key
 * service is passed to the outer service.
 */
package xyz.lanlevio.gateway.customer.config;

import java.time.Clock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.gateway.customer.persistence.VoucherReissueClaimRepository;
import xyz.lanlevio.gateway.customer.voucher.BoundedVoucherReissue;
import xyz.lanlevio.gateway.customer.voucher.DatabaseReissueClaimLedger;
import xyz.lanlevio.gateway.customer.voucher.MintBurntPredecessorCheck;
import xyz.lanlevio.gateway.customer.voucher.VoucherReissueService;
import xyz.lanlevio.gateway.customer.wallet.MintSpentStateOracle;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;

/**
 * Explicit wiring for {@link VoucherReissueService}. Constructs the service from its
 * dependencies (MintSpentStateOracle → MintBurntPredecessorCheck → BoundedVoucherReissue,
 * plus DatabaseReissueClaimLedger) and registers it as a bean.
 *
 * <p>Gated on {@code gateway.customer-wallet.state.mint-url} alone, independently of the
 * {@code gateway.customer-wallet.state.enabled} toggle.
 */
@Configuration
@ConditionalOnProperty(name = "gateway.customer-wallet.state.mint-url")
public class VoucherReissueConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherReissueConfiguration.class);

    @Bean
    public VoucherReissueService voucherReissueService(
            MintApi mintApi,
            IdentityKeyService identityKeyService,
            VoucherReissueClaimRepository claims,
            @Value("${gateway.customer-wallet.state.mint-url}") String mintUrl) {
        LOGGER.info("voucher_reissue_enabled mint_url={}", mintUrl);
        // Each collaborator is created with new rather than registered as a bean, so it belongs to
        // this service alone and cannot be injected elsewhere or replaced by another bean.
        return new VoucherReissueService(
                new BoundedVoucherReissue(
                        new MintBurntPredecessorCheck(
                                new MintSpentStateOracle(mintApi, mintUrl))),
                new DatabaseReissueClaimLedger(claims, Clock.systemUTC()),
                identityKeyService);
    }
}
