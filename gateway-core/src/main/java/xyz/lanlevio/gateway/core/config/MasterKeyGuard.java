/*
 * Checks the API-key master key once, after construction. Startup stops with IllegalStateException
 * when the key is unset, blank, equal to KNOWN_DEFAULT after trimming, or shorter than MIN_LENGTH
 * after trimming, unless DevProfiles finds a dev profile among the active ones. Under a dev
 * profile a weak key only logs a warning, and an accepted key is logged by length, not value.
 */
package xyz.lanlevio.gateway.core.config;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Refuses to boot when the API-key master key is unset, the shipped default, or
 * too short — unless a dev/test profile is active.
 *
 * <p>{@code gateway.api-keys.master-key} encrypts every stored API-key secret.
 */
@Component
public class MasterKeyGuard {

    private static final Logger LOGGER = LoggerFactory.getLogger(MasterKeyGuard.class);

    /** The shipped default value, refused outside dev profiles. */
    static final String KNOWN_DEFAULT = "dev-master-key-change-me";

    /** Minimum master key length in characters, after trimming. */
    static final int MIN_LENGTH = 32;

    private final Environment environment;
    private final GatewayApiKeyProperties properties;

    public MasterKeyGuard(Environment environment, GatewayApiKeyProperties properties) {
        this.environment = environment;
        this.properties = properties;
    }

    @PostConstruct
    void verifyMasterKey() {
        // Only explicitly activated profiles are returned, so with none set the array is empty.
        String[] active = environment.getActiveProfiles();
        boolean devProfile = DevProfiles.isDevProfileActive(active);
        // Used only in messages, e.g. ["prod","eu"] gives "prod,eu".
        String activeList = active.length == 0 ? "(none)" : String.join(",", active);

        String masterKey = properties.getMasterKey();
        // Null, blank, or a value that trims to KNOWN_DEFAULT counts as default, so padding around
        // the default still matches.
        boolean isDefault = masterKey == null
                || masterKey.isBlank()
                || KNOWN_DEFAULT.equals(masterKey.trim());
        // Only a non-blank key can be too short; the 24-character default sets both flags, and the
        // message reports it as the default.
        boolean tooShort = masterKey != null && !masterKey.isBlank()
                && masterKey.trim().length() < MIN_LENGTH;

        if ((isDefault || tooShort) && !devProfile) {
            throw new IllegalStateException("REFUSING TO BOOT: gateway.api-keys.master-key is "
                    + (isDefault ? "the shipped default or unset" : "shorter than " + MIN_LENGTH + " characters")
                    + " under non-dev profile(s) [" + activeList + "]. "
                    + "This key encrypts every stored API-key secret, and the default is a published "
                    + "constant that anyone with the source can use to decrypt them. Set "
                    + "GATEWAY_API_KEY_MASTER_KEY to a value of at least " + MIN_LENGTH + " characters "
                    + "(e.g. `openssl rand -base64 32`), or activate a dev profile for local testing.");
        }

        // Reached only under a dev profile, since weak keys threw above otherwise.
        if (isDefault || tooShort) {
            LOGGER.warn("api_key_master_key_weak active_profiles={} reason={} "
                            + "— stored API key secrets are NOT meaningfully protected (dev/test only)",
                    activeList, isDefault ? "default_or_unset" : "too_short");
        } else {
            LOGGER.info("api_key_master_key_configured active_profiles={} length={}",
                    activeList, masterKey.trim().length());
        }
    }
}
