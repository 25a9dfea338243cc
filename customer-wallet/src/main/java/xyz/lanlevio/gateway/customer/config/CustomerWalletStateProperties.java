package xyz.lanlevio.gateway.customer.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Customer-gateway wallet-state settings.
 *
 * <p>Missing values fall back to an in-memory H2 URL, empty user and password, the default
 * mint URL, a 10s connect and 30s read timeout; {@code publicMintUrl} falls back to
 * {@code mintUrl}.
 */
@ConfigurationProperties(prefix = "gateway.customer-wallet.state")
public record CustomerWalletStateProperties(
        boolean enabled,
        String url,
        String user,
        String password,
        String mintUrl,
        Duration mintConnectTimeout,
        Duration mintReadTimeout,
        String publicMintUrl
) {
    /**
     * Only null is replaced for user and password. A blank value is kept as given, while blank
     * url, mintUrl and publicMintUrl are replaced.
     */
    public CustomerWalletStateProperties {
        // In-memory fallback when no URL is set.
        if (url == null || url.isBlank()) {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database until the JVM exits, so data survives
            // closed connections but not a restart.
            url = "jdbc:h2:mem:customer-wallet;DB_CLOSE_DELAY=-1;MODE=PostgreSQL";
        }
        if (user == null) {
            user = "";
        }
        if (password == null) {
            password = "";
        }
        if (mintUrl == null || mintUrl.isBlank()) {
            mintUrl = "http://imani-mint-rest:7777";
        }
        if (mintConnectTimeout == null) {
            mintConnectTimeout = Duration.ofSeconds(10);
        }
        if (mintReadTimeout == null) {
            mintReadTimeout = Duration.ofSeconds(30);
        }
        // Must follow the mintUrl default so that the fallback copies the resolved URL and never a
        // blank one.
        if (publicMintUrl == null || publicMintUrl.isBlank()) {
            publicMintUrl = mintUrl;
        }
    }
}
