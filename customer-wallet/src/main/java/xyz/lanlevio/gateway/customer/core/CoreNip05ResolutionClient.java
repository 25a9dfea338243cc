/*
 * Sends GET requests to the gateway core's NIP-05 resolve endpoints and maps a 200 JSON body onto
 * Nip05ResolveResponse. The three public lookups only build a URL-encoded path. The private get
 * method does the request, the miss handling and the parsing, and turns every failure into an
 * empty Optional.
 */
package xyz.lanlevio.gateway.customer.core;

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
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.dto.nip05.Nip05ResolveResponse;
import xyz.lanlevio.gateway.customer.config.GatewayCoreClientProperties;

/**
 * Passes NIP-05 lookups on to the gateway core's {@code /api/v1/resolve/...} endpoints. A non-200
 * status, empty body, network error or parse error all give empty; it never throws.
 */
@Component
@EnableConfigurationProperties(GatewayCoreClientProperties.class)
public class CoreNip05ResolutionClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CoreNip05ResolutionClient.class);

    private final GatewayCoreClientProperties properties;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;

    public CoreNip05ResolutionClient(GatewayCoreClientProperties properties) {
        this.properties = properties;
        // Connecting is capped at 3 seconds here, and each request in get adds its own 5-second
        // overall timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3))
                .build();
        this.objectMapper = new ObjectMapper();
    }

    public Optional<Nip05ResolveResponse> resolve(String nip05) {
        // The whole identifier is encoded as one path segment, so a@b becomes a%40b.
        return get("/api/v1/resolve/" + encode(nip05));
    }

    public Optional<Nip05ResolveResponse> resolveExternal(String nip05) {
        return get("/api/v1/resolve/" + encode(nip05) + "/external");
    }

    public Optional<Nip05ResolveResponse> findByPubkey(String pubkeyHex) {
        return get("/api/v1/resolve/pubkey/" + encode(pubkeyHex));
    }

    private Optional<Nip05ResolveResponse> get(String path) {
        try {
            // The base URL and path are joined by plain concatenation, so a trailing slash on the
            // base URL gives a double slash. A malformed result makes URI.create throw, and the
            // catch below turns that into empty.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(properties.getBaseUrl() + path))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // A 404 or any other non-200 status is logged only at debug as a miss, while
            // exceptions are logged at warn.
            if (response.statusCode() != 200 || response.body() == null || response.body().isBlank()) {
                LOGGER.debug("core_nip05_lookup_miss path={} status={}", path, response.statusCode());
                return Optional.empty();
            }
            return Optional.of(objectMapper.readValue(response.body(), Nip05ResolveResponse.class));
        } catch (Exception e) {
            // Restores the thread's interrupt status so callers further up can still see the
            // interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.warn("core_nip05_lookup_failed path={} error={}", path, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * URLEncoder applies form encoding, so a space becomes + rather than %20 in the path.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
