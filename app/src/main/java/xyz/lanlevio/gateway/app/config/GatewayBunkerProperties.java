/*
 * Holds the gateway.bunker settings, which Spring Boot fills through the setters. A field keeps
 * its default when its property is not set. The admin timeouts and both keys used by the
 * connection manager feed GatewayAppConfiguration.bunkerConnectionPort. The client key and signer
 * timeouts feed the signing adapter. The relay list goes to both the connection manager and the
 * profile adapter.
 */
package xyz.lanlevio.gateway.app.config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "gateway.bunker")
public class GatewayBunkerProperties
{
    /**
     * Default values used unless the matching gateway.bunker property overrides them.
     */
    private String bunkerPubkey = "stub-bunker-pubkey";
    private String adminPrivateKey = "stub-admin-nsec";
    private String clientPrivateKey = "stub-client-nsec"; // For signer client operations
    /**
     * The default list is a mutable ArrayList copy of List.of, so it can be modified after
     * creation, which the List.of result alone does not allow.
     */
    private List<String> relays = new ArrayList<>(List.of("wss://relay.nsec.app"));
    /**
     * connectTimeout and requestTimeout are applied to BunkerConnectionManager; the signer pair
     * below goes to BunkerSigningAdapter.
     */
    private Duration connectTimeout = Duration.ofSeconds(30); // For admin client
    private Duration requestTimeout = Duration.ofSeconds(60); // For admin client
    private Duration signerConnectTimeout = Duration.ofSeconds(30); // For signer client
    private Duration signerRequestTimeout = Duration.ofSeconds(60); // For signer client

    public String getBunkerPubkey()
    {
        return bunkerPubkey;
    }

    public void setBunkerPubkey(final String bunkerPubkey)
    {
        this.bunkerPubkey = bunkerPubkey;
    }

    public String getAdminPrivateKey()
    {
        return adminPrivateKey;
    }

    public void setAdminPrivateKey(final String adminPrivateKey)
    {
        this.adminPrivateKey = adminPrivateKey;
    }

    public String getClientPrivateKey()
    {
        return clientPrivateKey;
    }

    public void setClientPrivateKey(final String clientPrivateKey)
    {
        this.clientPrivateKey = clientPrivateKey;
    }

    public List<String> getRelays()
    {
        return relays;
    }

    /**
     * Replaces the whole list; the default relay is not kept when relays are configured.
     */
    public void setRelays(final List<String> relays)
    {
        this.relays = relays;
    }

    public Duration getConnectTimeout()
    {
        return connectTimeout;
    }

    public void setConnectTimeout(final Duration connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }

    public Duration getRequestTimeout()
    {
        return requestTimeout;
    }

    public void setRequestTimeout(final Duration requestTimeout)
    {
        this.requestTimeout = requestTimeout;
    }

    public Duration getSignerConnectTimeout()
    {
        return signerConnectTimeout;
    }

    public void setSignerConnectTimeout(final Duration signerConnectTimeout)
    {
        this.signerConnectTimeout = signerConnectTimeout;
    }

    public Duration getSignerRequestTimeout()
    {
        return signerRequestTimeout;
    }

    public void setSignerRequestTimeout(final Duration signerRequestTimeout)
    {
        this.signerRequestTimeout = signerRequestTimeout;
    }
}
