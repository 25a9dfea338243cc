package xyz.lanlevio.gateway.core.config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for the NIP-46 Nostr Bunker signer, bound under {@code gateway.bunker}.
 */
@ConfigurationProperties(prefix = "gateway.bunker")
public class GatewayBunkerProperties {

    /** Bunker public key. */
    private String bunkerPubkey = "stub-bunker-pubkey";

    /** Gateway admin Nostr private key (nsec or hex). */
    private String adminPrivateKey = "stub-admin-nsec";

    /** Gateway client Nostr private key (nsec or hex). */
    private String clientPrivateKey = "stub-client-nsec";

    /** Nostr relays for NIP-46 communication. */
    private List<String> relays = new ArrayList<>(List.of("wss://relay.nsec.app"));

    /** Connection timeout for relay connections. */
    private Duration connectTimeout = Duration.ofSeconds(30);

    /** Request timeout for NIP-46 operations. */
    private Duration requestTimeout = Duration.ofSeconds(60);

    /** Timeouts for signer profile resolution. */
    private Duration signerConnectTimeout = Duration.ofSeconds(30);
    /**
     * Like the other Duration fields, this binds from values such as 60s or PT60S, and Spring Boot
     * reads a bare number as milliseconds. The kebab-case key is
     * gateway.bunker.signer-request-timeout.
     */
    private Duration signerRequestTimeout = Duration.ofSeconds(60);

    /** Default NIP-46 policy ID. */
    private String defaultPolicyId = "1";

    // --- Getters and Setters ---

    public String getBunkerPubkey() {
        return bunkerPubkey;
    }

    public void setBunkerPubkey(String bunkerPubkey) {
        this.bunkerPubkey = bunkerPubkey;
    }

    public String getAdminPrivateKey() {
        return adminPrivateKey;
    }

    public void setAdminPrivateKey(String adminPrivateKey) {
        this.adminPrivateKey = adminPrivateKey;
    }

    public String getClientPrivateKey() {
        return clientPrivateKey;
    }

    public void setClientPrivateKey(String clientPrivateKey) {
        this.clientPrivateKey = clientPrivateKey;
    }

    public List<String> getRelays() {
        // Returns the stored list itself, so a caller's changes are seen by every other holder of
        // this properties object.
        return relays;
    }

    public void setRelays(List<String> relays) {
        // Keeps the given list as passed, without copying. A null here replaces the default relay
        // list.
        this.relays = relays;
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

    public Duration getSignerConnectTimeout() {
        return signerConnectTimeout;
    }

    public void setSignerConnectTimeout(Duration signerConnectTimeout) {
        this.signerConnectTimeout = signerConnectTimeout;
    }

    public Duration getSignerRequestTimeout() {
        return signerRequestTimeout;
    }

    public void setSignerRequestTimeout(Duration signerRequestTimeout) {
        this.signerRequestTimeout = signerRequestTimeout;
    }

    public String getDefaultPolicyId() {
        return defaultPolicyId;
    }

    public void setDefaultPolicyId(String defaultPolicyId) {
        this.defaultPolicyId = defaultPolicyId;
    }
}
