package xyz.lanlevio.gateway.core.config;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The relays advertised to first-run Bunker clients.
 *
 * <p>An explicit {@code gateway.bunker.relays} value is used when non-empty;
 * otherwise the fallback relay is used.
 */
@Component
@ConfigurationProperties(prefix = "gateway.bunker")
public class GatewayRelayProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayRelayProperties.class);

    /** Used when no relays are configured. */
    private static final List<String> FALLBACK = List.of("wss://relay.marketplace.example");

    /** The relays advertised for first-run Bunker connection, in priority order. */
    private List<String> relays = FALLBACK;

    public List<String> getRelays() {
        return relays;
    }

    /**
     * The setter guarantees the list is never empty, since the initial value is the fallback. Null
     * or empty input keeps the fallback and logs a warning.
     */
    public void setRelays(List<String> relays) {
        if (relays == null || relays.isEmpty()) {
            // Never leave the list empty; fall back instead.
            LOGGER.warn("gateway_bunker_relays empty=true fallback={} detail=no default relays configured, "
                            + "so first-run clients will be sent the fallback remedy=set_GATEWAY_BUNKER_RELAYS",
                    FALLBACK);
            this.relays = FALLBACK;
            return;
        }
        // The list is copied so later changes to the caller's list are ignored. List.copyOf
        // rejects null elements with a NullPointerException.
        this.relays = List.copyOf(relays);
    }
}
