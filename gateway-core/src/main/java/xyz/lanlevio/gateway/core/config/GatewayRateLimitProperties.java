/*
 * Holds four values that Spring binds through the setters: an on/off flag and three per-minute
 * caps, set by default to 60 anonymous, 600 authenticated and 1200 address-aggregate requests.
 * None of the setters validates its input, so zero or negative caps are stored as given.
 */
package xyz.lanlevio.gateway.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Service-wide request caps of the global rate-limit filter, bound under
 * {@code gateway.security.rate-limit}.
 */
@ConfigurationProperties(prefix = "gateway.security.rate-limit")
public class GatewayRateLimitProperties {

    /**
     * Defaults to true, so the caps apply unless they are switched off explicitly.
     */
    private boolean enabled = true;
    private int anonymousRequestsPerMinute = 60;
    private int authenticatedRequestsPerMinute = 600;
    /**
     * Kept separate from the anonymous and authenticated caps, and higher than both by default.
     */
    private int addressAggregateRequestsPerMinute = 1200;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getAnonymousRequestsPerMinute() {
        return anonymousRequestsPerMinute;
    }

    public void setAnonymousRequestsPerMinute(int anonymousRequestsPerMinute) {
        this.anonymousRequestsPerMinute = anonymousRequestsPerMinute;
    }

    public int getAuthenticatedRequestsPerMinute() {
        return authenticatedRequestsPerMinute;
    }

    public void setAuthenticatedRequestsPerMinute(int authenticatedRequestsPerMinute) {
        this.authenticatedRequestsPerMinute = authenticatedRequestsPerMinute;
    }

    public int getAddressAggregateRequestsPerMinute() {
        return addressAggregateRequestsPerMinute;
    }

    public void setAddressAggregateRequestsPerMinute(int addressAggregateRequestsPerMinute) {
        this.addressAggregateRequestsPerMinute = addressAggregateRequestsPerMinute;
    }
}
