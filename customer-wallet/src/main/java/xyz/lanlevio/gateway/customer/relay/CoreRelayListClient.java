/*
 * Fetches a profile's relay list from the core gateway with a GET to baseUrl +
 * /api/v1/profiles/{pubkey}/relays, URL-encoding the pubkey, and parses the JSON body into a
 * RelayListResponse. Each failure path yields an empty Optional instead of an exception. These
 * paths are a blank pubkey, a non-200 status, a blank body, and an I/O, parse or interrupt error.
 */
package xyz.lanlevio.gateway.customer.relay;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.dto.profile.RelayListResponse;
import xyz.lanlevio.gateway.customer.config.GatewayCoreClientProperties;

@Component
public class CoreRelayListClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CoreRelayListClient.class);

    private final GatewayCoreClientProperties properties;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;

    public CoreRelayListClient(GatewayCoreClientProperties properties) {
        this.properties = properties;
        // A single client is shared by all lookups. Its 3-second connect timeout is separate from
        // the 5-second per-request timeout set below.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3))
                .build();
        this.objectMapper = new ObjectMapper();
    }

    public Optional<RelayListResponse> fetchRelayList(String pubkey) {
        if (pubkey == null || pubkey.isBlank()) {
            return Optional.empty();
        }

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(properties.getBaseUrl() + "/api/v1/profiles/"
                            + URLEncoder.encode(pubkey, StandardCharsets.UTF_8) + "/relays"))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Only an exact 200 counts as success, so 204 or 404 also return empty.
            if (response.statusCode() != 200 || response.body() == null || response.body().isBlank()) {
                return Optional.empty();
            }

            return Optional.of(objectMapper.readValue(response.body(), RelayListResponse.class));
        } catch (Exception e) {
            // Catching Exception also swallows InterruptedException, so the thread's interrupt
            // flag is set again for code further up the stack.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.debug("core_relay_list_lookup_failed pubkey={} error={}", truncate(pubkey), e.getMessage());
            return Optional.empty();
        }
    }

    private String truncate(String pubkey) {
        // Keys longer than 16 chars are logged as their first 8 chars plus "...". For example, a
        // 64-char hex key becomes 8 chars; a key of 16 chars or fewer prints in full.
        return pubkey != null && pubkey.length() > 16 ? pubkey.substring(0, 8) + "..." : pubkey;
    }
}
