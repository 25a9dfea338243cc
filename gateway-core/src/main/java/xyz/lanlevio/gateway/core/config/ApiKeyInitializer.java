package xyz.lanlevio.gateway.core.config;

import jakarta.annotation.PostConstruct;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.core.security.ConfigurableApiKeyStore;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;

/**
 * Initializes pre-configured API keys from gateway.security.api-keys configuration on startup.
 *
 * <p>This component integrates YAML-configured API keys with the {@link ApiKeyStore} runtime,
 * allowing services to authenticate immediately after gateway startup without manual key registration.
 *
 * <p><b>Integration Use Case:</b>
 * <pre>
 * 1. Gateway starts up
 * 2. ApiKeyInitializer reads gateway.security.api-keys configuration
 * 3. Registers each enabled key in the ApiKeyStore
 * 4. Services can immediately authenticate with configured keys
 * </pre>
 *
 * <p><b>Configuration Example:</b>
 * <pre>
 * gateway:
 *   security:
 *     api-keys:
 *       - id: ride-console
 *         key: ${GATEWAY_API_KEY_RIDE_CONSOLE}
 *         scopes: [gateway:read, gateway:write]
 *         rate-limit: 5000
 *         enabled: true
 * </pre>
 *
 * @see ApiKeyStore runtime API key storage
 * @see GatewaySecurityApiKeysProperties configuration properties
 * @see ConfigurableApiKeyStore key registration interface
 */
@Component
public class ApiKeyInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiKeyInitializer.class);

    private final GatewaySecurityApiKeysProperties properties;
    private final ApiKeyStore apiKeyStore;

    /**
     * Creates a new API key initializer.
     *
     * @param properties configurable API key definitions from YAML
     * @param apiKeyStore runtime API key storage (must be ConfigurableApiKeyStore)
     */
    public ApiKeyInitializer(GatewaySecurityApiKeysProperties properties, ApiKeyStore apiKeyStore) {
        this.properties = properties;
        this.apiKeyStore = apiKeyStore;
    }

    /**
     * Initializes pre-configured API keys on application startup.
     *
     * <p>Registers all enabled keys from gateway.security.api-keys configuration
     * into the runtime ApiKeyStore, making them immediately available for authentication.
     *
     * <p><b>Key Registration:</b>
     * <ul>
     *   <li>Only enabled keys are registered</li>
     *   <li>Each key includes its scopes and rate limits</li>
     *   <li>Keys are associated with the configured service ID</li>
     * </ul>
     *
     * <p><b>Error Handling:</b> If ApiKeyStore is not a ConfigurableApiKeyStore,
     * the initialization is skipped and logged (keys must be registered manually).
     */
    @PostConstruct
    void initializeApiKeys() {
        // Any store that is not a ConfigurableApiKeyStore ignores every configured key. This is
        // logged at info level and startup continues.
        if (!(apiKeyStore instanceof ConfigurableApiKeyStore configurableStore)) {
            LOGGER.info("api_key_initializer_skipped reason=store_not_configurable store_type={}",
                    apiKeyStore.getClass().getSimpleName());
            return;
        }

        // A null list and an empty list both mean there is nothing to register.
        if (properties.getApiKeys() == null || properties.getApiKeys().isEmpty()) {
            LOGGER.info("api_key_initializer_skipped reason=no_preconfigured_keys");
            return;
        }

        int initialized = 0;
        for (GatewaySecurityApiKeysProperties.ApiKeyEntry entry : properties.getApiKeys()) {
            // The enabled check runs first, so a disabled entry with no key is skipped without a
            // warning.
            if (!entry.isEnabled()) {
                LOGGER.debug("api_key_skipped id={} reason=disabled", entry.getId());
                continue;
            }

            // A null or blank key skips only this entry with a warning. It does not fail startup,
            // and the remaining entries are still processed.
            if (entry.getKey() == null || entry.getKey().isBlank()) {
                LOGGER.warn("api_key_skipped id={} reason=missing_key", entry.getId());
                continue;
            }

            // Register the API key with its scopes and rate limit
            Set<String> scopes = new HashSet<>(entry.getScopes());
            // Scopes go through a HashSet, so duplicate scope names collapse before registration.
            configurableStore.registerKey(
                    entry.getId(),
                    entry.getKey(),
                    entry.getSecret(),  // Optional HMAC secret
                    scopes,
                    entry.getRateLimit()
            );

            initialized++;
            // This logs the number of distinct scopes, not their names. The entry [gateway:read,
            // gateway:read] logs scopes=1.
            LOGGER.info("api_key_registered id={} scopes={} rate_limit={}",
                    entry.getId(), scopes.size(), entry.getRateLimit());
        }

        // The count excludes disabled entries and entries with a blank key. Three entries with one
        // disabled give count=2.
        LOGGER.info("api_key_initialization_complete count={}", initialized);
    }
}
