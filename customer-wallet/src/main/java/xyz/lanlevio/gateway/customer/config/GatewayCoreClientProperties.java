package xyz.lanlevio.gateway.customer.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Base URL of the gateway core service, for the relay-list and NIP-05 lookups the wallet passes
 * on to it.
 */
@ConfigurationProperties(prefix = "gateway.customer-wallet.core")
public class GatewayCoreClientProperties {

    private String baseUrl;

    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
}
