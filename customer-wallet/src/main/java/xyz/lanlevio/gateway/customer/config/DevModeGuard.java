package xyz.lanlevio.gateway.customer.config;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Refuses to start with {@code gateway.dev-mode=true} outside a development profile.
 *
 * <p>Dev mode accepts any preimage without verification, so every payment
 * proof is trusted. The guard fails fast at startup when it is enabled under any
 * other profile.
 */
@Component
public class DevModeGuard {

    private static final Logger LOGGER = LoggerFactory.getLogger(DevModeGuard.class);

    /** Profiles in which unverified payment proofs are tolerable. */
    private static final Set<String> DEV_PROFILES = Set.of("dev", "test", "local");

    /**
     * This runs as the bean is created, so the exception below aborts context startup. When the
     * property is missing, dev mode counts as false and the check is skipped.
     */
    public DevModeGuard(Environment environment,
                        @Value("${gateway.dev-mode:false}") boolean devMode) {
        if (!devMode) {
            return;
        }
        // Profile names are compared in lower case with Locale.ROOT, so "DEV" matches. Any single
        // matching active profile is enough. getActiveProfiles excludes default profiles, so with
        // no profile set the check fails.
        boolean devProfile = Arrays.stream(environment.getActiveProfiles())
                .anyMatch(profile -> DEV_PROFILES.contains(profile.toLowerCase(Locale.ROOT)));
        if (!devProfile) {
            throw new IllegalStateException(
                    "gateway.dev-mode=true outside a dev/test/local profile. "
                            + "This accepts any preimage without verification, so every payment proof is trusted. "
                            + "Set GATEWAY_DEV_MODE=false.");
        }
        LOGGER.warn("gateway_dev_mode_enabled profiles={} effect=PREIMAGES_NOT_VERIFIED",
                Arrays.toString(environment.getActiveProfiles()));
    }
}
