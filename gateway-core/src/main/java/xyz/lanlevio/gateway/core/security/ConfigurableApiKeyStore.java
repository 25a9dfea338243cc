package xyz.lanlevio.gateway.core.security;

import java.util.Set;

import xyz.lanlevio.gateway.security.auth.ApiKeyStore;

/**
 * Extension of ApiKeyStore that supports registering API keys from configuration.
 */
public interface ConfigurableApiKeyStore extends ApiKeyStore {

    /**
     * Register an API key from configuration.
     *
     * @param clientId  The client ID associated with this key
     * @param apiKey    The API key
     * @param apiSecret The API secret, may be null
     * @param scopes    The scopes/permissions for this key
     * @param rateLimit The rate limit
     */
    void registerKey(String clientId, String apiKey, String apiSecret, Set<String> scopes, int rateLimit);
}
