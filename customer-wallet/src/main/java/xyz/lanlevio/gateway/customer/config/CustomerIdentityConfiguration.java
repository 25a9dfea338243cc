/*
 * Spring configuration that builds two beans from the same configured wallet home directory: an
 * identity key service over that path, and a wallet key manager over a secure key store created
 * there. Each bean is skipped when the context already defines a bean of its type, and each logs
 * the path it uses.
 */
package xyz.lanlevio.gateway.customer.config;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.security.SecureKeyStore;
import xyz.lanlevio.wallet.core.security.WalletKeyManager;

@Configuration
@EnableConfigurationProperties(CustomerIdentityProperties.class)
public class CustomerIdentityConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerIdentityConfiguration.class);

    @Bean
    @ConditionalOnMissingBean
    IdentityKeyService identityKeyService(CustomerIdentityProperties properties) {
        // Path.of keeps the configured string as given, so a relative walletHome stays relative
        // and is resolved against the process working directory when the path is used.
        Path home = Path.of(properties.getWalletHome());
        LOGGER.info("identity_key_service_created home={}", home);
        return new IdentityKeyService(home);
    }

    /**
     * Key manager for the customer wallet, backed by a secure key store under the
     * same wallet home as {@link #identityKeyService}.
     */
    @Bean
    @ConditionalOnMissingBean
    WalletKeyManager customerWalletKeyManager(CustomerIdentityProperties properties) {
        Path home = Path.of(properties.getWalletHome());
        LOGGER.info("customer_wallet_key_manager_created home={}", home);
        return new WalletKeyManager(SecureKeyStore.create(home));
    }
}
