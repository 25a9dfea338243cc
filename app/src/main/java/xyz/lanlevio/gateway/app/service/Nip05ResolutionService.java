package xyz.lanlevio.gateway.app.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.port.Nip05ResolutionPort;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.domain.Nip05Record;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Service for resolving NIP-05 identifiers to their associated Nostr public keys.
 *
 * <p>This implementation combines local resolution via Bottin API with external
 * resolution via the .well-known/nostr.json endpoint as a fallback.
 *
 * <h2>Resolution Strategy</h2>
 * <ol>
 *   <li>First, attempt to resolve via local Bottin service</li>
 *   <li>If not found locally, resolve via .well-known endpoint</li>
 * </ol>
 *
 * @see Nip05ResolutionPort
 */
public class Nip05ResolutionService implements Nip05ResolutionPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip05ResolutionService.class);
    /**
     * Bounds both connecting (client builder) and each request (request builder), so one external
     * lookup cannot block a thread indefinitely.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(10);

    /**
     * May be null: resolve then goes straight to the external fetch and findByPubkey returns an
     * empty result.
     */
    private final Nip05Port nip05Port;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;

    /**
     * Creates a new Nip05ResolutionService.
     *
     * @param nip05Port the local NIP-05 port for Bottin resolution
     */
    public Nip05ResolutionService(Nip05Port nip05Port) {
        this.nip05Port = nip05Port;
        // Redirects are never followed, so a 3xx answer fails the status check in
        // resolveExternalSync and yields empty instead of reaching a host that isPublicHost never
        // checked.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(HTTP_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Creates a Nip05ResolutionService with custom HTTP client.
     *
     * @param nip05Port the local NIP-05 port
     * @param httpClient custom HTTP client
     * @param objectMapper custom object mapper
     */
    Nip05ResolutionService(Nip05Port nip05Port, HttpClient httpClient, ObjectMapper objectMapper) {
        // nip05Port may be null here as well; only the HTTP client and mapper are required.
        this.nip05Port = nip05Port;
        this.httpClient = Objects.requireNonNull(httpClient);
        this.objectMapper = Objects.requireNonNull(objectMapper);
    }

    @Override
    public CompletableFuture<Optional<Nip05Resolution>> resolve(String nip05Identifier) {
        Objects.requireNonNull(nip05Identifier, "NIP-05 identifier cannot be null");
        // Runs before any lookup, so a malformed identifier throws Nip05ResolutionException
        // directly from this call rather than producing a failed future.
        validateNip05Format(nip05Identifier);

        LOGGER.debug("nip05_resolve starting nip05={}", nip05Identifier);

        // First try local resolution
        if (nip05Port != null) {
            return nip05Port.findByNip05(nip05Identifier)
                    .thenCompose(localResult -> {
                        if (localResult.isPresent()) {
                            LOGGER.info("nip05_resolve success nip05={} source=LOCAL", nip05Identifier);
                            return CompletableFuture.completedFuture(
                                    Optional.of(toResolution(localResult.get(), ResolutionSource.LOCAL)));
                        }

                        LOGGER.debug("nip05_resolve local_not_found nip05={} trying_external", nip05Identifier);
                        return resolveExternal(nip05Identifier);
                    })
                    .exceptionally(error -> {
                        // A failed local lookup triggers the external fetch synchronously on the
                        // thread that completes the failure. Because resolveExternalSync never
                        // throws, the returned future then completes normally.
                        LOGGER.warn("nip05_resolve local_failed nip05={} error={} trying_external",
                                nip05Identifier, error.getMessage());
                        return resolveExternalSync(nip05Identifier);
                    });
        }

        // If no local port, go straight to external
        return resolveExternal(nip05Identifier);
    }

    @Override
    public CompletableFuture<Optional<Nip05Resolution>> resolveExternal(String nip05Identifier) {
        Objects.requireNonNull(nip05Identifier, "NIP-05 identifier cannot be null");
        validateNip05Format(nip05Identifier);

        // supplyAsync with no executor runs the blocking HTTP call on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> resolveExternalSync(nip05Identifier));
    }

    @Override
    public CompletableFuture<Optional<Nip05Resolution>> findByPubkey(String hexPubkey) {
        Objects.requireNonNull(hexPubkey, "Pubkey cannot be null");

        if (nip05Port == null) {
            LOGGER.debug("nip05_find_by_pubkey skipped no_local_port");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        LOGGER.debug("nip05_find_by_pubkey pubkey={}", truncate(hexPubkey));

        // whenComplete only logs; the mapped result or the original error reaches the caller
        // unchanged.
        return nip05Port.findByPubkey(PublicKey.fromHex(hexPubkey))
                .thenApply(opt -> opt.map(record -> toResolution(record, ResolutionSource.LOCAL)))
                .whenComplete((result, error) -> {
                    if (error == null) {
                        LOGGER.debug("nip05_find_by_pubkey pubkey={} found={}",
                                truncate(hexPubkey), result.isPresent());
                    } else {
                        LOGGER.warn("nip05_find_by_pubkey pubkey={} error={}",
                                truncate(hexPubkey), error.getMessage());
                    }
                });
    }

    /**
     * Synchronously resolves via .well-known/nostr.json endpoint.
     */
    private Optional<Nip05Resolution> resolveExternalSync(String nip05Identifier) {
        // Validation guarantees an '@' with non-empty sides, so both parts exist. With limit 2,
        // everything after the first '@' becomes the domain. For example, "a@b@c" gives username
        // "a" and domain "b@c".
        String[] parts = nip05Identifier.split("@", 2);
        String username = parts[0];
        String domain = parts[1];

        // Only the username is URL-encoded; the domain is placed into the authority as is, which
        // is why isPublicHost compares the parsed host back to it.
        String url = "https://" + domain + "/.well-known/nostr.json?name="
                + URLEncoder.encode(username, StandardCharsets.UTF_8);
        LOGGER.debug("nip05_resolve_external fetching url={}", url);

        try {
            URI uri = URI.create(url);
            // Continuing the "a@b@c" example, the URI parses with user info "b" and host "c", so
            // the check rejects it and the result is empty.
            if (!isPublicHost(uri, domain)) {
                LOGGER.warn("nip05_resolve_external rejected_domain nip05={}", nip05Identifier);
                return Optional.empty();
            }

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(uri)
                    .timeout(HTTP_TIMEOUT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                LOGGER.debug("nip05_resolve_external failed nip05={} status={}",
                        nip05Identifier, response.statusCode());
                return Optional.empty();
            }

            // The names lookup uses the username exactly as given, with no lowercasing, so the
            // match against JSON keys is case-sensitive.
            JsonNode root = objectMapper.readTree(response.body());
            JsonNode names = root.get("names");

            if (names == null || !names.has(username)) {
                LOGGER.debug("nip05_resolve_external not_found nip05={}", nip05Identifier);
                return Optional.empty();
            }

            String hexPubkey = names.get(username).asText();
            // Only the length is checked here. A 64-character value that Bech32 cannot convert
            // still succeeds, with toNpub returning the hex in the npub field.
            if (hexPubkey == null || hexPubkey.length() != 64) {
                LOGGER.warn("nip05_resolve_external invalid_pubkey nip05={} pubkey={}",
                        nip05Identifier, hexPubkey);
                return Optional.empty();
            }

            // Extract relays if available
            List<String> relays = new ArrayList<>();
            JsonNode relaysNode = root.get("relays");
            // Relays are looked up under the pubkey string exactly as it appears in names. A
            // missing entry, or one that is not an array, leaves the list empty.
            if (relaysNode != null && relaysNode.has(hexPubkey)) {
                JsonNode userRelays = relaysNode.get(hexPubkey);
                if (userRelays.isArray()) {
                    for (JsonNode relay : userRelays) {
                        relays.add(relay.asText());
                    }
                }
            }

            String npub = toNpub(hexPubkey);

            LOGGER.info("nip05_resolve_external success nip05={} source=EXTERNAL pubkey={}",
                    nip05Identifier, truncate(hexPubkey));

            return Optional.of(new Nip05Resolution(
                    nip05Identifier,
                    npub,
                    hexPubkey,
                    relays,
                    ResolutionSource.EXTERNAL
            ));

        } catch (Exception e) {
            // Catches malformed URIs, DNS failures from isPublicHost, I/O or interruption from
            // send, and JSON parse errors, mapping each to empty.
            LOGGER.warn("nip05_resolve_external error nip05={} error={}",
                    nip05Identifier, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Converts a Nip05Record to a Nip05Resolution.
     */
    private Nip05Resolution toResolution(Nip05Record record, ResolutionSource source) {
        String hexPubkey = record.getPublicKey().toHex();
        String npub = toNpub(hexPubkey);

        return new Nip05Resolution(
                record.toIdentifier(),
                npub,
                hexPubkey,
                record.getRelays(),
                source
        );
    }

    /**
     * Converts a hex pubkey to bech32 npub format.
     */
    private String toNpub(String hexPubkey) {
        try {
            // On any conversion error the hex string itself is returned, so callers always receive
            // a non-exception value in the npub slot.
            return Bech32.toBech32(Bech32Prefix.NPUB, hexPubkey);
        } catch (Exception e) {
            LOGGER.warn("npub_conversion_failed hex={} error={}", truncate(hexPubkey), e.getMessage());
            return hexPubkey; // Fallback to hex if bech32 fails
        }
    }

    /**
     * Validates NIP-05 identifier format.
     */
    private void validateNip05Format(String nip05Identifier) {
        // The contains check is needed first; otherwise split would return a single element and
        // parts[1] would throw.
        if (!nip05Identifier.contains("@")) {
            throw new Nip05ResolutionException(nip05Identifier,
                    "Invalid format. Expected 'username@domain'");
        }
        String[] parts = nip05Identifier.split("@", 2);
        // With limit 2, trailing empties are kept, so "alice@" splits to ["alice", ""] and is
        // rejected here, as is "@example.com".
        if (parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new Nip05ResolutionException(nip05Identifier,
                    "Invalid format. Username and domain cannot be empty");
        }
    }

    /**
     * Checks that the URI host is exactly the given domain and resolves only to public addresses.
     */
    private static boolean isPublicHost(URI uri, String domain) throws UnknownHostException {
        // A port of -1 means the URI has no explicit port. A domain such as "example.com:8443"
        // parses with port 8443 and is rejected, as is any host that differs from domain ignoring
        // case.
        String host = uri.getHost();
        if (host == null || !host.equalsIgnoreCase(domain)
                || uri.getPort() != -1 || uri.getRawUserInfo() != null) {
            return false;
        }
        // Every resolved address must pass, so a single private or local address among several
        // rejects the whole domain; an unresolvable name throws UnknownHostException to the
        // caller.
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || address.isMulticastAddress() || isUniqueLocalOrSharedAddress(address)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for IPv6 unique-local (fc00::/7) and IPv4 shared address space (100.64.0.0/10).
     */
    private static boolean isUniqueLocalOrSharedAddress(InetAddress address) {
        byte[] bytes = address.getAddress();
        if (bytes.length == 16) {
            return (bytes[0] & 0xFE) == 0xFC;
        }
        return (bytes[0] & 0xFF) == 100 && (bytes[1] & 0xC0) == 64;
    }

    private static String truncate(String value) {
        // A 64-character hex key becomes its first 8 characters, "...", then its last 8, for 19
        // characters in total. Values of 16 characters or fewer, and null, pass through unchanged.
        if (value == null || value.length() <= 16) return value;
        return value.substring(0, 8) + "..." + value.substring(value.length() - 8);
    }
}
