package xyz.lanlevio.gateway.customer.health;

import java.util.List;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.customer.config.CustomerWalletStateProperties;
import xyz.lanlevio.wallet.core.VoucherService;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Health indicator for voucher system.
 *
 * <p>Provides health status for the token accounting voucher system including:
 * <ul>
 *   <li>Stored voucher count</li>
 *   <li>Backup type</li>
 * </ul>
 *
 * <p>Accessible at: {@code /actuator/health} (includes voucher status when enabled).
 */
@Component
@ConditionalOnClass(name = "xyz.lanlevio.wallet.core.VoucherService")
@ConditionalOnProperty(name = "gateway.customer-wallet.state.enabled", havingValue = "true")
public class VoucherHealthIndicator implements HealthIndicator {

    private final VoucherService voucherService;
    private final CustomerWalletStateProperties properties;

    /**
     * Creates a new VoucherHealthIndicator.
     *
     * @param voucherService the voucher service
     * @param properties the gateway wallet properties
     */
    public VoucherHealthIndicator(VoucherService voucherService, CustomerWalletStateProperties properties) {
        this.voucherService = voucherService;
        this.properties = properties;
    }

    @Override
    public Health health() {
        // IllegalStateException must be caught before the general Exception handler, which would
        // otherwise report DOWN for a service that has only not been initialised yet.
        try {
            List<StoredVoucher> vouchers = voucherService.listVouchers();
            // A null list counts as zero vouchers, so the health check still reports UP.
            int voucherCount = vouchers != null ? vouchers.size() : 0;

            return Health.up()
                .withDetail("status", "available")
                .withDetail("voucherCount", voucherCount)
                .withDetail("mintUrl", properties.mintUrl())
                .withDetail("backupType", "local")
                .build();

        } catch (IllegalStateException e) {
            // VoucherService not yet initialized - still healthy
            return Health.up()
                .withDetail("status", "initialization_pending")
                .withDetail("message", "VoucherService will initialize on first wallet operation")
                .build();
        } catch (Exception e) {
            // Any other failure reports DOWN. The error detail holds the exception message, which
            // may be null.
            return Health.down()
                .withDetail("status", "error")
                .withDetail("error", e.getMessage())
                .build();
        }
    }
}
