package xyz.lanlevio.gateway.core.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Nostr gateway settings of the core, bound under {@code gateway.core.nostr}: the wallet home
 * that holds the gateway's keys, and the relays to connect to.
 */
@ConfigurationProperties(prefix = "gateway.core.nostr")
public class CoreNostrProperties {

    private String walletHome = System.getProperty("user.home") + "/.cashu/gateway-core";

    private List<String> relays = new ArrayList<>();

    public String getWalletHome() {
        return walletHome;
    }

    public void setWalletHome(String walletHome) {
        this.walletHome = walletHome;
    }

    public List<String> getRelays() {
        return relays;
    }

    public void setRelays(List<String> relays) {
        this.relays = relays;
    }
}
