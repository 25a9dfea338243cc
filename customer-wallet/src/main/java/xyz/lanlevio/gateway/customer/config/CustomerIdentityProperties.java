/*
 * Bound properties under the gateway.customer-wallet.nostr prefix, holding the wallet home
 * directory, which defaults to .cashu/customer-gateway under the JVM's user home.
 */
package xyz.lanlevio.gateway.customer.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "gateway.customer-wallet.nostr")
public class CustomerIdentityProperties {
    private String walletHome = System.getProperty("user.home") + "/.cashu/customer-gateway";

    public String getWalletHome() { return walletHome; }
    public void setWalletHome(String walletHome) { this.walletHome = walletHome; }
}
