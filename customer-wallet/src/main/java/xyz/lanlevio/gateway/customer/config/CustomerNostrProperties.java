package xyz.lanlevio.gateway.customer.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Relays the wallet's Nostr gateway connects to. Bound from the same comma-separated
 * gateway.customer-wallet.nostr.relays value that the other wallet beans read.
 */
@ConfigurationProperties(prefix = "gateway.customer-wallet.nostr")
public class CustomerNostrProperties {

    private List<String> relays = new ArrayList<>();

    public List<String> getRelays() { return relays; }
    public void setRelays(List<String> relays) { this.relays = relays; }
}
