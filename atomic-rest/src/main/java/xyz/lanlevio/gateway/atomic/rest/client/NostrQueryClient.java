/*
 * Fetches a Nostr profile for a public key from the customer wallet service with the JDK
 * HttpClient and decodes the JSON into NostrProfileDto. getProfile builds the URL from the
 * slash-trimmed base URL and sends a GET bounded by the configured request timeout. It maps every
 * failure to Optional.empty(): a blank key, a bad status, an I/O error or a parse error. It logs
 * the key only in shortened form.
 */
package xyz.lanlevio.gateway.atomic.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.dto.nostr.NostrProfileDto;

/**
 * Outbound HTTP client for querying customer-wallet-service's Nostr profile
 * endpoints. Wraps Java 11's built-in {@link HttpClient}.
 *
 * <p>Errors degrade silently to {@link Optional#empty()}; the caller is
 * responsible for user-facing messaging.
 */
@Component
public class NostrQueryClient {

    private static final Logger log = LoggerFactory.getLogger(NostrQueryClient.class);

    private final String customerWalletBaseUrl;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Bounds each whole request; the connect phase has its own fixed 3-second limit, set on the
     * client below.
     */
    private final Duration requestTimeout;

    /**
     * Constructs the client with the configured customer-wallet-service base URL
     * and per-request timeout.
     */
    public NostrQueryClient(
            @Value("${gateway.customer-wallet.base-url:http://localhost:8082}") String customerWalletBaseUrl,
            @Value("${gateway.customer-wallet.request-timeout:PT3S}") Duration requestTimeout) {
        this.customerWalletBaseUrl = stripTrailingSlash(customerWalletBaseUrl);
        this.requestTimeout = requestTimeout;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3))
                .build();
        this.objectMapper = new ObjectMapper();
        log.info("nostr_query_client_initialized base_url={} timeout={}", this.customerWalletBaseUrl, this.requestTimeout);
    }

    /**
     * Resolves the latest profile published under {@code pubkey}.
     *
     * @param pubkey the Nostr public key
     * @param forceRefresh passed to the endpoint as the {@code refresh} query parameter
     * @return the parsed {@link NostrProfileDto}, or {@link Optional#empty()}
     *         on any of: 404, connect refused, timeout, non-2xx status, malformed
     *         response, or empty pubkey
     */
    public Optional<NostrProfileDto> getProfile(String pubkey, boolean forceRefresh) {
        if (pubkey == null || pubkey.isBlank()) {
            return Optional.empty();
        }
        // The key is not URL-encoded; for pubkey abc and forceRefresh false the URL ends
        // /api/v1/nostr/profiles/abc?refresh=false. Characters not legal in a URI make URI.create
        // throw, and the last catch turns that into empty.
        String url = customerWalletBaseUrl + "/api/v1/nostr/profiles/" + pubkey
                + "?refresh=" + forceRefresh;
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(requestTimeout)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 404) {
                log.debug("nostr_query_client_get_profile_not_found pubkey={}", truncate(pubkey));
                return Optional.empty();
            }
            // Integer division groups statuses by class: 503 / 100 is 5 and is rejected, while 204
            // / 100 is 2 and passes, after which parsing the empty body throws and falls to the
            // last catch.
            if (response.statusCode() / 100 != 2) {
                log.warn("nostr_query_client_get_profile_non_2xx pubkey={} status={}",
                        truncate(pubkey), response.statusCode());
                return Optional.empty();
            }
            NostrProfileDto profile = objectMapper.readValue(response.body(), NostrProfileDto.class);
            log.debug("nostr_query_client_get_profile_success pubkey={} has_lud16={}",
                    truncate(pubkey), profile.lud16() != null && !profile.lud16().isBlank());
            return Optional.of(profile);
        } catch (InterruptedIOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("nostr_query_client_get_profile_interrupted pubkey={}", truncate(pubkey));
            return Optional.empty();
        } catch (ConnectException | HttpConnectTimeoutException e) {
            log.warn("nostr_query_client_get_profile_unreachable pubkey={} error={}",
                    truncate(pubkey), e.getMessage());
            return Optional.empty();
        } catch (Exception e) {
            log.warn("nostr_query_client_get_profile_failed pubkey={} error={}",
                    truncate(pubkey), e.getMessage());
            return Optional.empty();
        }
    }

    private static String stripTrailingSlash(String url) {
        if (url == null) {
            return "";
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Keys of 16 characters or fewer are logged whole; a 64-character key becomes its first 8
     * characters, three dots and its last 8, 19 characters in all.
     */
    private static String truncate(String value) {
        if (value == null || value.length() <= 16) {
            return value;
        }
        return value.substring(0, 8) + "..." + value.substring(value.length() - 8);
    }
}
