/*
 * Holds the API key store settings, filled in by Spring through the setters. The nested Database
 * class binds under the database sub-key, and its fields keep their defaults when they are not
 * configured.
 */
package xyz.lanlevio.gateway.core.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * API key store settings, bound under {@code gateway.api-keys}: the master key that encrypts
 * stored secrets, and the optional PostgreSQL store ({@code database.enabled}).
 */
@ConfigurationProperties(prefix = "gateway.api-keys")
public class GatewayApiKeyProperties {

    /** Encrypts every stored API-key secret; {@link MasterKeyGuard} refuses the default. */
    private String masterKey = "dev-master-key-change-me";

    /**
     * Starts as a default instance, so getDatabase returns non-null unless setDatabase is given
     * null.
     */
    private Database database = new Database();

    public String getMasterKey() {
        return masterKey;
    }

    public void setMasterKey(String masterKey) {
        this.masterKey = masterKey;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    /** Connection settings of the dedicated API key DataSource. */
    public static class Database {

        /**
         * Defaults to false. url, username and password default to null and are not checked here.
         */
        private boolean enabled;
        private String url;
        private String username;
        private String password;
        /**
         * The pool defaults to 10 connections and the timeout to 30 seconds. Spring Boot also
         * accepts duration text such as "30s" for connectionTimeout.
         */
        private int maximumPoolSize = 10;
        private Duration connectionTimeout = Duration.ofSeconds(30);

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getMaximumPoolSize() {
            return maximumPoolSize;
        }

        public void setMaximumPoolSize(int maximumPoolSize) {
            this.maximumPoolSize = maximumPoolSize;
        }

        public Duration getConnectionTimeout() {
            return connectionTimeout;
        }

        public void setConnectionTimeout(Duration connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
        }
    }
}
