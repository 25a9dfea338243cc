package xyz.lanlevio.gateway.core.bottin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.core.config.BottinProperties;
import xyz.lanlevio.identity.api.exceptions.Nip05AlreadyExistsException;

/**
 * Authenticated HTTP client for registering NIP-05 records
 * on a bottin instance.
 *
 * <p>Unlike {@link BottinNip05Manager} (which performs anonymous
 * well-known lookups), this client uses bottin's write endpoint and
 * therefore <b>must</b> be configured with credentials.</p>
 *
 * <p>Throws {@link Nip05AlreadyExistsException} on HTTP 409 so the
 * caller can distinguish collisions from transport failures.</p>
 *
 * @see xyz.lanlevio.gateway.core.config.BottinProperties
 */
public class BottinRecordClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(BottinRecordClient.class);

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final String baseUrl;
    private final Duration requestTimeout;
    /**
     * Null means no credentials; createRecord checks this before building any request.
     */
    private final String basicAuthHeader;

    /**
     * Create a new BottinRecordClient.
     *
     * @param properties bottin integration properties (credentials may be blank)
     * @param objectMapper Jackson ObjectMapper for JSON serialisation
     */
    public BottinRecordClient(BottinProperties properties, ObjectMapper objectMapper) {
        this.baseUrl = stripTrailingSlash(properties.getBaseUrl());
        this.requestTimeout = properties.getRequestTimeout();
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(properties.getConnectTimeout())
                .build();

        String user = properties.getUsername();
        String pass = properties.getPassword();
        // Both values must be non-blank; if either is missing, construction still succeeds but
        // every write fails.
        if (user == null || user.isBlank() || pass == null || pass.isBlank()) {
            this.basicAuthHeader = null;
            LOGGER.warn("bottin_record_client_created without_credentials base_url={} (customer NIP-05 registration will fail until BOTTIN_USERNAME/BOTTIN_PASSWORD are set)",
                    baseUrl);
        } else {
            String credentials = user + ":" + pass;
            // Standard Basic scheme: user "u" and password "p" give "Basic dTpw".
            this.basicAuthHeader = "Basic " + Base64.getEncoder()
                    .encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            LOGGER.info("bottin_record_client_created base_url={} auth=basic", baseUrl);
        }
    }

    /**
     * Register a NIP-05 record.
     *
     * @param username customer local-part
     * @param domain bottin domain (e.g. "example.com")
     * @param pubkeyHex hex public key (sent lowercased)
     * @param relays optional list of preferred relays (may be null/empty)
     * @throws Nip05AlreadyExistsException if bottin returns HTTP 409
     * @throws IllegalStateException if credentials are missing, on transport failure or unexpected status
     */
    public void createRecord(String username, String domain, String pubkeyHex, List<String> relays) {
        if (basicAuthHeader == null) {
            throw new IllegalStateException(
                    "Bottin write credentials are not configured (gateway.bottin.username/password)");
        }

        // Insertion order keeps the JSON fields in the order written below.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", username);
        body.put("domain", domain);
        // A null pubkeyHex throws here, before any HTTP call.
        body.put("pubkey", pubkeyHex.toLowerCase());
        // The "relays" field is left out entirely when null or empty, rather than sent as an empty
        // array.
        if (relays != null && !relays.isEmpty()) {
            body.put("relays", relays);
        }

        String json;
        try {
            json = objectMapper.writeValueAsString(body);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to serialise Bottin record request", e);
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/api/v1/records"))
                .timeout(requestTimeout)
                .header("Content-Type", "application/json")
                .header("Authorization", basicAuthHeader)
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        HttpResponse<String> response;
        try {
            // Blocking call; IO failures, timeouts and interruption all surface as
            // IllegalStateException.
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException("Bottin record registration call failed: " + e.getMessage(), e);
        }

        int status = response.statusCode();
        // Only 200 and 201 count as success; any other 2xx falls through to the failure path.
        if (status == 200 || status == 201) {
            LOGGER.info("bottin_create_record success username={} domain={}", username, domain);
            return;
        }
        // A collision gets its own exception so callers can retry with another name; the body is
        // not logged.
        if (status == 409) {
            throw new Nip05AlreadyExistsException(username + "@" + domain);
        }

        LOGGER.warn("bottin_create_record failed status={} username={} domain={} body={}",
                status, username, domain, truncate(response.body()));
        throw new IllegalStateException("Bottin record registration returned HTTP " + status);
    }

    private static String stripTrailingSlash(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String truncate(String s) {
        if (s == null) return null;
        // Caps logged bodies: a 301-character body is logged as its first 300 characters plus
        // "...".
        return s.length() <= 300 ? s : s.substring(0, 300) + "...";
    }
}
