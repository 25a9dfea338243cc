/*
 * Reports the trace publisher's state to Spring Boot Actuator. health() picks UP or OUT_OF_SERVICE
 * from the injected init status, then adds the configured privacy mode and the producer's own
 * enabled flag as details. All three collaborators are read on each call, so the result reflects
 * their state when the endpoint is queried.
 */
package xyz.lanlevio.gateway.customer.health;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.customer.config.TracePublisherConfig;
import xyz.lanlevio.wallet.core.trace.WalletTraceProducer;

/**
 * Actuator health indicator for the trace-publisher subsystem.
 *
 * <p>The {@code @Component("trace-publisher")} name is the externally visible
 * "trace-publisher" health-contributor id, exposed under
 * {@code /actuator/health/trace-publisher}.
 */
@Component("trace-publisher")
public class TracePublisherHealthIndicator implements HealthIndicator {

    private final TracePublisherConfig.InitStatus initStatus;
    private final TracePublisherConfig.Properties properties;
    private final WalletTraceProducer traceProducer;

    public TracePublisherHealthIndicator(
            final TracePublisherConfig.InitStatus initStatus,
            final TracePublisherConfig.Properties properties,
            final WalletTraceProducer traceProducer) {
        this.initStatus = initStatus;
        this.properties = properties;
        this.traceProducer = traceProducer;
    }

    @Override
    public Health health() {
        Health.Builder builder;
        if (this.initStatus.isInitialised()) {
            builder = Health.up();
            builder.withDetail("enabled", true);
        } else {
            // OUT_OF_SERVICE is used rather than DOWN. The reason detail is added only when the
            // init status supplies one, so a null reason leaves that key out entirely.
            builder = Health.outOfService();
            builder.withDetail("enabled", false);
            if (this.initStatus.getReason() != null) {
                builder.withDetail("reason", this.initStatus.getReason());
            }
        }

        builder.withDetail("privacyMode", this.properties.getPrivacyMode());
        // This is read from the producer, not from initStatus, so it appears in both branches.
        builder.withDetail("producerEnabledFlag", this.traceProducer.isEnabled());

        return builder.build();
    }
}
