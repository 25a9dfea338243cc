package xyz.lanlevio.gateway.portal.rest.config;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Refuses to boot when the {@code mock-payment} endpoint is enabled under a
 * production profile. Once the application is ready, this bean inspects
 * {@link Environment#getActiveProfiles()} and {@code gateway.wallet.mock-payment.enabled};
 * if mock-payment is on AND the profile set contains {@code prod} or {@code production},
 * startup fails.
 */
@Component
public class MockPaymentGuard {

    private static final Logger LOGGER = LoggerFactory.getLogger(MockPaymentGuard.class);

    /**
     * Profile names are lower-cased before lookup, so "PROD" or "Production" also match. Entries
     * here must stay lower case.
     */
    private static final Set<String> PRODUCTION_PROFILES = Set.of("prod", "production");

    /**
     * Application-readiness check. Throws {@link IllegalStateException} when mock payment
     * is enabled together with a production profile; otherwise warns if mock payment is on.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void assertMockPaymentIsNotProductionReachable(ApplicationReadyEvent event) {
        Environment environment = event.getApplicationContext().getEnvironment();
        // A missing property reads as false, so the guard does nothing unless mock payment is
        // switched on explicitly.
        boolean mockEnabled = environment.getProperty(
                "gateway.wallet.mock-payment.enabled", Boolean.class, false);
        if (!mockEnabled) {
            return;
        }
        // Locale.ROOT keeps the lower-casing independent of the host locale. Under a Turkish
        // default, "PRODUCTION" would become "productıon" and slip past the check.
        boolean production = Arrays.stream(environment.getActiveProfiles())
                .anyMatch(profile -> PRODUCTION_PROFILES.contains(profile.toLowerCase(java.util.Locale.ROOT)));
        // This only runs once mock payment is on, so throwing here is the refusal to start.
        if (production) {
            throw new IllegalStateException(
                    "gateway.wallet.mock-payment.enabled=true with a production profile active. "
                            + "This endpoint settles vouchers against real float. Refusing to start.");
        }
        // Mock payment is allowed outside production, but stays loud in the logs.
        LOGGER.warn("mock_payment_enabled profiles={} effect=VOUCHERS_CAN_BE_SETTLED_WITHOUT_PAYMENT",
                java.util.Arrays.toString(environment.getActiveProfiles()));
    }
}
