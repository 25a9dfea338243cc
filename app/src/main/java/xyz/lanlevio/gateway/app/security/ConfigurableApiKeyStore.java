package xyz.lanlevio.gateway.app.security;

import java.util.Set;

import xyz.lanlevio.gateway.security.auth.ApiKeyStore;

/**
 * API key store that also allows registering preconfigured keys.
 */
public interface ConfigurableApiKeyStore extends ApiKeyStore {
    /**
     * Register a preconfigured API key and bind it to the given client id.
     */
    void registerKey(String clientId, String apiKey, String apiSecret, Set<String> permissions, int rateLimitPerMinute);
}
