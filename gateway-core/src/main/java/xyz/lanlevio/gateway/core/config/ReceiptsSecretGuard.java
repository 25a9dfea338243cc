package xyz.lanlevio.gateway.core.config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Fail-fast guard running on the {@code receipts} profile: aborts startup
 * under a production profile (prod/production) when any receipts secret
 * still resolves to its shipped development placeholder value.
 *
 * <p>A property is flagged only when its resolved value equals the exact
 * placeholder literal; absent properties and any other value pass.
 *
 * <p>Runs on {@link ApplicationReadyEvent}, once the full environment is
 * resolved. Outside a production profile nothing here fires.
 */
@Component
@Profile("receipts")
public class ReceiptsSecretGuard {

    /**
     * Profile names are compared after lowercasing, so "PROD" and "Production" also count.
     */
    private static final Set<String> PRODUCTION_PROFILES = Set.of("prod", "production");

    /** Property → the shipped dev placeholder value (the exact literal). */
    private static final Map<String, String> DEV_PLACEHOLDERS = Map.of(
            "gateway.payment-receipts.consume-secret", "receipts-dev-consume-secret-do-not-use-in-prod",
            "spring.artemis.password", "receipts-dev-secret",
            "spring.artemis.embedded.cluster-password", "receipts-cluster-dev-secret");

    @EventListener(ApplicationReadyEvent.class)
    public void assertNoDevPlaceholdersInProduction(ApplicationReadyEvent event) {
        Environment environment = event.getApplicationContext().getEnvironment();
        boolean production = Arrays.stream(environment.getActiveProfiles())
                .anyMatch(profile -> PRODUCTION_PROFILES.contains(profile.toLowerCase(Locale.ROOT)));
        if (!production) {
            return;
        }

        // All matching keys are collected first, so one failure names every offending property.
        List<String> unset = DEV_PLACEHOLDERS.entrySet().stream()
                .filter(entry -> entry.getValue().equals(environment.getProperty(entry.getKey())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        if (!unset.isEmpty()) {
            // The exception propagates out of application startup, so the application does not
            // keep running with these values.
            throw new IllegalStateException(
                    "Receipts secrets are still the shipped dev placeholders under a production profile: "
                            + unset + ". These values are in the repository. Refusing to start.");
        }
    }
}
