/*
 * Holds the configured key entries as a list that is empty by default. Spring fills each
 * ApiKeyEntry through its setters, and any field left unset keeps its default.
 */
package xyz.lanlevio.gateway.core.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Pre-configured API keys, bound from the list {@code gateway.security.api-keys};
 * registered at startup by {@link ApiKeyInitializer}.
 */
@ConfigurationProperties(prefix = "gateway.security")
public class GatewaySecurityApiKeysProperties {

    /**
     * Starts empty rather than null, so getApiKeys returns non-null unless setApiKeys is given
     * null. The getter returns the live list, not a copy.
     */
    private List<ApiKeyEntry> apiKeys = new ArrayList<>();

    public List<ApiKeyEntry> getApiKeys() {
        return apiKeys;
    }

    public void setApiKeys(List<ApiKeyEntry> apiKeys) {
        this.apiKeys = apiKeys;
    }

    /** One configured key: client id, key, optional HMAC secret, scopes and rate limit. */
    public static class ApiKeyEntry {

        /**
         * id, key and secret default to null and are not checked here, so an entry can be bound
         * without them.
         */
        private String id;
        private String key;
        private String secret;
        /**
         * Defaults to an empty, mutable list, meaning an entry with no configured scopes.
         */
        private List<String> scopes = new ArrayList<>();
        /**
         * Defaults to 1000 when the entry does not set it.
         */
        private int rateLimit = 1000;
        /**
         * Defaults to true, so a listed entry is enabled unless it sets this to false.
         */
        private boolean enabled = true;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public List<String> getScopes() {
            return scopes;
        }

        public void setScopes(List<String> scopes) {
            this.scopes = scopes;
        }

        public int getRateLimit() {
            return rateLimit;
        }

        public void setRateLimit(int rateLimit) {
            this.rateLimit = rateLimit;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
