package xyz.lanlevio.gateway.customer.health;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.dto.wallet.BalanceResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.config.CustomerWalletStateProperties;

/**
 * Health indicator for wallet connectivity.
 *
 * <p>Provides health status for the embedded wallet including:
 * <ul>
 *   <li>Balance query status</li>
 *   <li>Configured mint URL</li>
 *   <li>Total proof count</li>
 * </ul>
 *
 * <p>Accessible at: {@code /actuator/health} (includes wallet status when enabled).
 */
@Component
@ConditionalOnClass(name = "xyz.lanlevio.wallet.core.H2WalletService")
@ConditionalOnProperty(name = "gateway.customer-wallet.state.enabled", havingValue = "true")
public class WalletHealthIndicator implements HealthIndicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletHealthIndicator.class);

    private final WalletPort walletPort;
    private final CustomerWalletStateProperties properties;

    /**
     * Creates a new WalletHealthIndicator.
     *
     * @param walletPort the wallet port
     * @param properties the gateway wallet properties
     */
    public WalletHealthIndicator(WalletPort walletPort, CustomerWalletStateProperties properties) {
        this.walletPort = walletPort;
        this.properties = properties;
    }

    @Override
    public Health health() {
        try {
            // The check queries the "sat" balance at the configured mint, the same unit the
            // voucher service is initialised with.
            BalanceResponse balance =
                    walletPort.getBalance("sat", properties.mintUrl());

            // Only the proof count and query time are exposed, not the balance amount. A null
            // queriedAt throws here and is reported DOWN.
            return Health.up()
                    .withDetail("enabled", true)
                    .withDetail("mintUrl", properties.mintUrl())
                    .withDetail("totalProofs", balance.totalProofs())
                    .withDetail("queriedAt", balance.queriedAt().toString())
                    .build();

        } catch (Exception e) {
            // Any failure, including a mint that cannot be reached, reports DOWN. The message may
            // be null.
            LOGGER.warn("wallet_health_check_failed error={}", e.getMessage());
            // enabled stays true because this indicator exists only when the wallet is enabled.
            return Health.down()
                    .withDetail("enabled", true)
                    .withDetail("mintUrl", properties.mintUrl())
                    .withDetail("error", e.getMessage())
                    .build();
        }
    }
}
