/*
 * Creates a NostrQueryPort backed by RelayQueryNostrAdapter, but only when
 * gateway.portal.relay.enabled is exactly "true". It is marked @Primary, so Spring prefers it
 * wherever more than one NostrQueryPort bean could be injected. The relay list is the primary
 * relay followed by the comma-separated extras, each trimmed, with duplicates dropped in
 * first-seen order.
 */
package xyz.lanlevio.gateway.portal.rest.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import xyz.lanlevio.gateway.api.port.NostrQueryPort;
import xyz.lanlevio.gateway.portal.rest.adapter.RelayQueryNostrAdapter;

@Configuration
@ConditionalOnProperty(name = "gateway.portal.relay.enabled", havingValue = "true")
public class PortalRelayQueryConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortalRelayQueryConfiguration.class);

    @Bean
    @Primary
    NostrQueryPort relayQueryNostrAdapter(
            @Value("${gateway.portal.relay.primary:wss://relay.nostr.example}") String primaryRelay,
            @Value("${gateway.portal.relay.urls:}") String extraRelayUrls,
            ObjectMapper objectMapper) {

        // The primary relay always comes first and extras are appended after it. A blank primary
        // is skipped, so the list is empty when both properties are blank.
        List<String> relays = new ArrayList<>();
        if (primaryRelay != null && !primaryRelay.isBlank()) {
            relays.add(primaryRelay.trim());
        }
        if (extraRelayUrls != null && !extraRelayUrls.isBlank()) {
            for (String url : extraRelayUrls.split(",")) {
                String trimmed = url.trim();
                // Blank segments from stray commas are dropped, and so is any repeat, including
                // one of the primary. For example, primary "A" with extras " B, ,A" yields [A, B].
                if (!trimmed.isEmpty() && !relays.contains(trimmed)) {
                    relays.add(trimmed);
                }
            }
        }
        LOGGER.info("portal_relay_query_adapter enabled relays={}", relays);
        return new RelayQueryNostrAdapter(relays, objectMapper);
    }
}
