package xyz.lanlevio.gateway.app.config;

import jakarta.annotation.PostConstruct;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.app.security.ConfigurableApiKeyStore;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;

/**
 * Initializes pre-configured API keys from application properties.
 * This runs once the initializer bean is constructed and registers the configured API keys
 * with the API key store.
 *
 * <p>This allows operators to define API keys in the application configuration,
 * which are then automatically registered at startup.</p>
 */
@Component
public class ApiKeyInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiKeyInitializer.class);

    private final GatewaySecurityApiKeysProperties properties;
    private final ApiKeyStore apiKeyStore;

    public ApiKeyInitializer(GatewaySecurityApiKeysProperties properties, ApiKeyStore apiKeyStore) {
        this.properties = properties;
        this.apiKeyStore = apiKeyStore;
    }

    /**
     * Initializes API keys after bean construction.
     * Only works if the API key store is configurable (ConfigurableApiKeyStore).
     */
    @PostConstruct
    void initializeApiKeys() {
        // Only a ConfigurableApiKeyStore accepts registrations. For any other store type,
        // initialization ends here and none of the configured keys are applied.
        if (!(apiKeyStore instanceof ConfigurableApiKeyStore configurableStore)) {
            LOGGER.info("api_key_initializer_skipped reason=store_not_configurable store_type={}",
                    apiKeyStore.getClass().getSimpleName());
            return;
        }

        // A null list and an empty list both return early, so the completion count is not logged
        // in either case.
        if (properties.getApiKeys() == null || properties.getApiKeys().isEmpty()) {
            LOGGER.info("api_key_initializer_skipped reason=no_preconfigured_keys");
            return;
        }

        int initialized = 0;
        for (GatewaySecurityApiKeysProperties.ApiKeyEntry entry : properties.getApiKeys()) {
            // The disabled check runs before the key check. A disabled entry with no key is
            // therefore logged at debug level, not as a warning.
            if (!entry.isEnabled()) {
                LOGGER.debug("api_key_skipped id={} reason=disabled", entry.getId());
                continue;
            }

            if (entry.getKey() == null || entry.getKey().isBlank()) {
                LOGGER.warn("api_key_skipped id={} reason=missing_key", entry.getId());
                continue;
            }

            // Convert scopes to a Set
            Set<String> scopes = new HashSet<>(entry.getScopes());

            // Duplicate scopes collapse in the Set, so the scope count logged below is the number
            // of distinct scopes.
            configurableStore.registerKey(
                    entry.getId(),
                    entry.getKey(),
                    entry.getSecret(),
                    scopes,
                    entry.getRateLimit()
            );

            initialized++;
            // Only the id, scope count and rate limit are logged, never the key or secret.
            LOGGER.info("api_key_registered id={} scopes={} rate_limit={}",
                    entry.getId(), scopes.size(), entry.getRateLimit());
        }

        // The count covers registered entries only. For example, 3 entries with 1 disabled and 1
        // blank key log count=1.
        LOGGER.info("api_key_initialization_complete count={}", initialized);
    }
}
