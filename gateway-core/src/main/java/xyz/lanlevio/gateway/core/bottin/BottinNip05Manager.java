package xyz.lanlevio.gateway.core.bottin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.core.config.BottinProperties;
import xyz.lanlevio.nsecbunker.account.nip05.Nip05Manager;
import xyz.lanlevio.nsecbunker.account.nip05.Nip05Record;

/**
 * NIP-05 manager implementation backed by bottin's HTTP API.
 *
 * <p>Implements the {@link Nip05Manager} interface from the identity SDK,
 * allowing bottin to be used as the backend for NIP-05 identity lookups.
 * Only lookups by NIP-05 address are performed; the other operations
 * return empty or default results.</p>
 */
public class BottinNip05Manager implements Nip05Manager {

    private static final Logger LOGGER = LoggerFactory.getLogger(BottinNip05Manager.class);

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final String baseUrl;
    private final String defaultDomain;

    /**
     * Create a new BottinNip05Manager.
     *
     * @param properties bottin integration properties
     * @param objectMapper Jackson ObjectMapper for JSON parsing
     */
    public BottinNip05Manager(BottinProperties properties, ObjectMapper objectMapper) {
        this.baseUrl = properties.getBaseUrl();
        this.defaultDomain = properties.getDefaultDomain();
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(properties.getConnectTimeout())
                .build();

        LOGGER.info("bottin_nip05_manager_created base_url={} default_domain={}", baseUrl, defaultDomain);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Nothing is registered here; this returns a record for the given
     * username and domain with an empty pubkey.</p>
     */
    @Override
    public CompletableFuture<Nip05Record> setupNip05(String username, String domain) {
        String nip05 = username + "@" + domain;
        LOGGER.info("bottin_setup_nip05 username={} domain={}", username, domain);

        return CompletableFuture.completedFuture(
                Nip05Record.of(username, domain, ""));
    }

    /**
     * {@inheritDoc}
     *
     * <p>Fetches the NIP-05 from bottin's well-known endpoint.</p>
     */
    @Override
    public CompletableFuture<Optional<Nip05Record>> findByNip05(String nip05) {
        // Split nip05 into username and domain
        String[] parts = nip05.split("@");
        // Anything without exactly one "@" counts as not found: "a@b@c" gives 3 parts, and "user@"
        // gives 1 because split drops trailing empty strings. "@example.com" still passes, with an
        // empty username.
        if (parts.length != 2) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // The username is not normalised; the same string is both the query value and the key
        // looked up in "names".
        String username = parts[0];
        String domain = parts[1];

        // Query the base URL with the domain as Host header and the username as ?name=
        String url = baseUrl + "/.well-known/nostr.json?name=" + URLEncoder.encode(username, StandardCharsets.UTF_8);

        // The request goes to baseUrl's host; the Host header names the domain to resolve. The
        // fixed 10 s timeout ignores the configured request timeout.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Host", domain)
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .<Optional<Nip05Record>>thenApply(response -> {
                    // Every non-200 status, including redirects and server errors, is reported as
                    // not found.
                    if (response.statusCode() != 200) {
                        LOGGER.debug("bottin_find_nip05 not_found nip05={} status={}",
                                nip05, response.statusCode());
                        return Optional.empty();
                    }

                    try {
                        JsonNode root = objectMapper.readTree(response.body());
                        JsonNode names = root.get("names");

                        if (names != null && names.has(username)) {
                            String pubkey = names.get(username).asText();

                            // Try to get relays
                            List<String> relays = List.of();
                            JsonNode relaysNode = root.get("relays");
                            // Relays are keyed by the pubkey, not the username, so they can be
                            // found only after the pubkey is known.
                            if (relaysNode != null && relaysNode.has(pubkey)) {
                                relays = objectMapper.convertValue(
                                        relaysNode.get(pubkey),
                                        objectMapper.getTypeFactory()
                                                .constructCollectionType(List.class, String.class));
                            }

                            // A pubkey shorter than 8 characters makes substring throw here; the
                            // catch below turns that into an empty result.
                            LOGGER.debug("bottin_find_nip05 found nip05={} pubkey={}",
                                    nip05, pubkey.substring(0, 8) + "...");

                            Nip05Record record = Nip05Record.of(username, domain, pubkey, relays);
                            return Optional.of(record);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("bottin_find_nip05 parse_error nip05={} error={}",
                                nip05, e.getMessage());
                    }

                    return Optional.empty();
                })
                .exceptionally(e -> {
                    LOGGER.warn("bottin_find_nip05 error nip05={} error={}", nip05, e.getMessage());
                    return Optional.empty();
                });
    }

    /**
     * {@inheritDoc}
     *
     * <p>Reverse lookup by pubkey is not supported; always returns empty.</p>
     */
    @Override
    public CompletableFuture<Optional<Nip05Record>> findByPubkey(String pubkey) {
        // Requires a non-null pubkey of at least 8 characters; otherwise this throws synchronously
        // instead of returning a future.
        LOGGER.debug("bottin_find_by_pubkey not_supported pubkey={}", pubkey.substring(0, 8) + "...");
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<List<Nip05Record>> findByDomain(String domain) {
        LOGGER.debug("bottin_find_by_domain domain={}", domain);
        // Domain-based queries are not supported; return an empty list
        return CompletableFuture.completedFuture(List.of());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Boolean> verifyNip05(String nip05) {
        // False covers both a missing record and any lookup or parse failure.
        return findByNip05(nip05).thenApply(Optional::isPresent);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Note: NIP-05 deletion is not implemented.</p>
     */
    @Override
    public CompletableFuture<Boolean> deleteNip05(String nip05) {
        LOGGER.warn("bottin_delete_nip05 not_implemented nip05={}", nip05);
        // Return false to indicate the operation is not supported
        return CompletableFuture.completedFuture(false);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Note: Relay updates are not implemented.</p>
     */
    @Override
    public CompletableFuture<Optional<Nip05Record>> updateRelays(String nip05, List<String> relays) {
        LOGGER.warn("bottin_update_relays not_implemented nip05={}", nip05);
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /**
     * {@inheritDoc}
     *
     * <p>Note: Counting is not supported; always returns 0.</p>
     */
    @Override
    public CompletableFuture<Long> count() {
        return CompletableFuture.completedFuture(0L);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Note: Counting is not supported; always returns 0.</p>
     */
    @Override
    public CompletableFuture<Long> countByDomain(String domain) {
        return CompletableFuture.completedFuture(0L);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Bottin serves its own .well-known/nostr.json, so this method
     * returns an empty JSON object.</p>
     */
    @Override
    public String generateWellKnown(Nip05Record record) {
        return "{}";
    }
}
