package xyz.lanlevio.gateway.security.autoconfigure;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * NIP-98 URL-binding settings checked by {@link ImaniSecurityAutoConfiguration}.
 */
@ConfigurationProperties("gateway.security.nip98")
public class Nip98SecurityProperties {

    /** Trusted external base URL that signed NIP-98 {@code u} tags are bound to. */
    private String publicBaseUrl;

    /** Opt-in to derive the bound URL from X-Forwarded-* headers when no base URL is set. */
    private boolean allowInsecureHeaderUrlBinding;

    public String getPublicBaseUrl() {
        return publicBaseUrl;
    }

    public void setPublicBaseUrl(String publicBaseUrl) {
        this.publicBaseUrl = publicBaseUrl;
    }

    public boolean isAllowInsecureHeaderUrlBinding() {
        return allowInsecureHeaderUrlBinding;
    }

    public void setAllowInsecureHeaderUrlBinding(boolean allowInsecureHeaderUrlBinding) {
        this.allowInsecureHeaderUrlBinding = allowInsecureHeaderUrlBinding;
    }
}
