package xyz.lanlevio.gateway.core.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Connection settings for the Bottin NIP-05 service, bound under {@code gateway.bottin}.
 * The username and password (env BOTTIN_USERNAME / BOTTIN_PASSWORD) are needed only for writes.
 */
@ConfigurationProperties(prefix = "gateway.bottin")
public class BottinProperties {

    /** Base URL of the Bottin HTTP API. */
    private String baseUrl = "http://localhost:8092";

    /** Domain used when a request names none. */
    private String defaultDomain = "localhost";

    private Duration connectTimeout = Duration.ofSeconds(5);

    private Duration requestTimeout = Duration.ofSeconds(10);

    /** Basic-auth user for the record write API. */
    private String username;

    /** Basic-auth password for the record write API. */
    private String password;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    public Duration getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Duration connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Duration getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(Duration requestTimeout) {
        this.requestTimeout = requestTimeout;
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
}
