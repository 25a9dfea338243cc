package xyz.lanlevio.gateway.security.autoconfigure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.filter.Nip98EventIdCache;

/**
 * Auto-configuration for the Imani unified security components.
 *
 * <p>Supplies the {@link Nip98EventIdCache} (replay protection), the
 * {@link AuditLogger}, and the {@link Nip98UrlBindingGuard}. The first two are
 * only registered when no other bean of that type exists.
 *
 * <p>The {@link Nip98SecurityProperties} binding is activated here via
 * {@code @EnableConfigurationProperties}. The whole auto-configuration applies
 * only to a <strong>servlet</strong> web application.</p>
 *
 * <h2>URL-binding guard</h2>
 * <p>Without {@code gateway.security.nip98.public-base-url}, the URL a NIP-98
 * event is bound to would be derived from client-controlled
 * {@code X-Forwarded-Host}/{@code X-Forwarded-Proto} headers. An unset base URL
 * is therefore a hard startup failure, unless
 * {@code gateway.security.nip98.allow-insecure-header-url-binding=true} is set;
 * a loud WARN is then emitted.</p>
 */
@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties(Nip98SecurityProperties.class)
public class ImaniSecurityAutoConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImaniSecurityAutoConfiguration.class);

    /**
     * Provides the NIP-98 event-id replay-protection cache when no other bean
     * is registered.
     */
    @Bean
    @ConditionalOnMissingBean
    public Nip98EventIdCache nip98EventIdCache() {
        return new Nip98EventIdCache();
    }

    /**
     * Provides the audit logger when no other bean is registered.
     */
    @Bean
    @ConditionalOnMissingBean
    public AuditLogger auditLogger() {
        return new AuditLogger();
    }

    /**
     * Enforces that NIP-98 URL binding is pinned to a trusted base URL.
     *
     * <p>Fails fast at startup when {@code public-base-url} is unset and the
     * insecure header-binding fallback has not been explicitly opted into.</p>
     *
     * @param properties    the bound NIP-98 security properties
     * @return the guard outcome
     */
    @Bean
    public Nip98UrlBindingGuard nip98UrlBindingGuard(Nip98SecurityProperties properties) {
        String publicBaseUrl = properties.getPublicBaseUrl();
        // A blank value counts as unset, so "" or "   " fails the same way as a missing property.
        boolean baseUrlSet = publicBaseUrl != null && !publicBaseUrl.isBlank();

        // Only unset plus no opt-in throws. A set base URL passes regardless of the opt-in flag.
        if (!baseUrlSet && !properties.isAllowInsecureHeaderUrlBinding()) {
            // Never silently fall back to client-controlled forwarded headers for
            // NIP-98 URL binding: a forged X-Forwarded-Host/X-Forwarded-Proto would
            // let a captured NIP-98 event be replayed cross-host/scheme. Refuse to start.
            throw new IllegalStateException(
                    "gateway.security.nip98.public-base-url is unset. NIP-98 URL binding "
                            + "would fall back to client-controlled X-Forwarded-Host/"
                            + "X-Forwarded-Proto headers, which lets a captured NIP-98 event "
                            + "authenticate against a service it was never issued for (SEC-02). "
                            + "Set GATEWAY_SECURITY_NIP98_PUBLIC_BASE_URL=https://<this service's "
                            + "public origin>. To knowingly accept the insecure fallback outside "
                            + "production, set gateway.security.nip98.allow-insecure-header-url-binding=true.");
        }

        // Reaching here with no base URL implies the opt-in flag is true, since the branch above
        // throws otherwise.
        if (!baseUrlSet) {
            // Explicitly accepted risk — make it loud so it is not missed.
            LOGGER.warn("nip98_url_binding_insecure_fallback_enabled "
                    + "reason=allow-insecure-header-url-binding=true "
                    + "detail=URL binding derives from client-controlled headers; "
                    + "NEVER use this in production");
        }

        // secure reflects only whether a base URL is set. Opting in while also setting a base URL
        // yields true and no warning.
        return new Nip98UrlBindingGuard(baseUrlSet);
    }

    /**
     * Marker record describing the outcome of the NIP-98 URL-binding guard.
     *
     * @param secure true iff the base URL is pinned
     */
    public record Nip98UrlBindingGuard(boolean secure) {
    }
}
