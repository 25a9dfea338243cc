package xyz.lanlevio.gateway.core.config;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Production safety rail for {@code gateway.dev-mode}.
 *
 * <p>Dev-mode disables cryptographic preimage verification for escrow payments.
 * This guard lets {@code gateway.dev-mode=true} co-exist only with dev/test-class
 * active profiles (see {@link DevProfiles#ALLOWED}) and refuses to start the
 * context if {@code gateway.dev-mode=true} is set under any other active profile
 * (or with no active profile).
 *
 * <p>{@code gateway.dev-mode} defaults to {@code false}. When dev-mode is active
 * on an allowed profile we emit a loud WARN so it is never silent in logs.
 */
@Component
public class DevModeGuard {

    private static final Logger LOGGER = LoggerFactory.getLogger(DevModeGuard.class);

    private final Environment environment;

    /**
     * A missing property reads as false, so dev-mode has to be switched on explicitly.
     */
    @Value("${gateway.dev-mode:false}")
    private boolean devMode;

    public DevModeGuard(Environment environment) {
        this.environment = environment;
    }

    /**
     * Throwing here fails bean creation and so aborts context startup.
     */
    @PostConstruct
    void verifyDevModeProfile() {
        String[] active = environment.getActiveProfiles();
        boolean devProfile = DevProfiles.isDevProfileActive(active);
        // This is only used in messages. Spring returns an empty array when only the implicit
        // default profile applies, and that case counts as non-dev.
        String activeList = active.length == 0 ? "(none)" : String.join(",", active);

        if (devMode && !devProfile) {
            throw new IllegalStateException(
                    "REFUSING TO BOOT: gateway.dev-mode=true under non-dev profile(s) [" + activeList + "]."
                            + " Dev-mode disables cryptographic preimage verification for escrow payments"
                            + " and is only permitted under one of the profiles " + DevProfiles.ALLOWED
                            + ". Set GATEWAY_DEV_MODE=false (the default) for production/staging,"
                            + " or activate a dev profile (e.g. SPRING_PROFILES_ACTIVE=dev) for local testing.");
        }

        // Reached only after the check above passed, so a WARN here always means an allowed dev
        // profile is active.
        if (devMode) {
            LOGGER.warn("dev_mode_enabled active_profiles={} — preimage verification is BYPASSED (dev/test only)",
                    activeList);
        } else {
            LOGGER.info("dev_mode_disabled active_profiles={} — preimage verification enforced", activeList);
        }
    }
}
