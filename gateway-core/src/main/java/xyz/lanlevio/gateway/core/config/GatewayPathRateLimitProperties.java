/*
 * Holds settings bound under gateway.security.path-rate-limit: an Integer limit per path key, a
 * set of address-keyed entries and a trusted proxy count. Unset properties leave empty immutable
 * collections and zero.
 */
package xyz.lanlevio.gateway.core.config;

import java.util.Map;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "gateway.security.path-rate-limit")
public class GatewayPathRateLimitProperties {

    private Map<String, Integer> limits = Map.of();
    private Set<String> addressKeyed = Set.of();
    /**
     * Zero unless configured; the setter stores the value as given, with no range check.
     */
    private int trustedProxyCount = 0;

    public Map<String, Integer> getLimits() {
        return limits;
    }

    public void setLimits(Map<String, Integer> limits) {
        this.limits = limits;
    }

    public Set<String> getAddressKeyed() {
        return addressKeyed;
    }

    public void setAddressKeyed(Set<String> addressKeyed) {
        this.addressKeyed = addressKeyed;
    }

    public int getTrustedProxyCount() {
        return trustedProxyCount;
    }

    public void setTrustedProxyCount(int trustedProxyCount) {
        this.trustedProxyCount = trustedProxyCount;
    }
}
