/*
 * Looks up a Nostr profile for a public key through the customer wallet service's HTTP API and
 * maps the JSON reply to NostrProfileDto. The constructor builds one shared HttpClient with a
 * fixed 3-second connect timeout, while each request gets the configured overall timeout.
 * getProfile turns a 404, any other non-2xx status and every exception into an empty Optional, so
 * callers never see errors and cannot tell "not found" from "unreachable". Log lines carry only a
 * shortened pubkey via truncate.
 */
package xyz.lanlevio.gateway.core.atomic.client;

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
 * HTTP client for querying Nostr profiles from Customer Wallet.
 *
 * This client queries the Customer Wallet's Nostr profile endpoint
 * to look up a customer's profile, including the Lightning address (lud16).
 */
@Component
public class NostrQueryClient {

    private static final Logger log = LoggerFactory.getLogger(NostrQueryClient.class);

    private final String customerWalletBaseUrl;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Bounds each whole request in getProfile, separately from the fixed connect timeout set on
     * the client.
     */
    private final Duration requestTimeout;

    public NostrQueryClient(
            @Value("${gateway.customer-wallet.base-url:http://localhost:8082}") String customerWalletBaseUrl,
            @Value("${gateway.customer-wallet.request-timeout:PT3S}") Duration requestTimeout) {
        // A null base URL becomes an empty string rather than failing startup; requests then fail
        // inside getProfile and come back empty.
        this.customerWalletBaseUrl = stripTrailingSlash(customerWalletBaseUrl);
        this.requestTimeout = requestTimeout;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3))
                .build();
        this.objectMapper = new ObjectMapper();
        log.info("nostr_query_client_initialized base_url={} timeout={}",
                this.customerWalletBaseUrl, this.requestTimeout);
    }

    /**
     * Get Nostr profile for a given public key.
     *
     * Queries the Customer Wallet's Nostr profile endpoint for
     * the customer's Lightning address and profile information.
     *
     * @param pubkey the Nostr public key
     * @param forceRefresh whether to request a refreshed profile
     * @return Optional containing NostrProfileDto if found, empty if not found or error
     */
    public Optional<NostrProfileDto> getProfile(String pubkey, boolean forceRefresh) {
        // Blank or null keys return empty without any network call.
        if (pubkey == null || pubkey.isBlank()) {
            return Optional.empty();
        }

        // The pubkey goes into the path as given; characters URI.create rejects raise
        // IllegalArgumentException, which the catch-all below turns into empty. forceRefresh is
        // rendered as "true" or "false".
        String url = customerWalletBaseUrl + "/api/v1/nostr/profiles/" + pubkey +
                "?refresh=" + forceRefresh;

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(requestTimeout)
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 404) {
                log.debug("nostr_query_client_get_profile_not_found pubkey={}", truncate(pubkey));
                return Optional.empty();
            }

            // Integer division groups statuses by class: 200 or 204 gives 2 and passes, 302 gives
            // 3 and is rejected.
            if (response.statusCode() / 100 != 2) {
                log.warn("nostr_query_client_get_profile_non_2xx pubkey={} status={}",
                        truncate(pubkey), response.statusCode());
                return Optional.empty();
            }

            NostrProfileDto profile = objectMapper.readValue(
                    response.body(), NostrProfileDto.class);

            log.debug("nostr_query_client_get_profile_success pubkey={} has_lud16={}",
                    truncate(pubkey),
                    profile.lud16() != null && !profile.lud16().isBlank());
            return Optional.of(profile);

        } catch (InterruptedIOException | InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the stack.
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

    private static String truncate(String value) {
        if (value == null || value.length() <= 16) {
            return value;
        }
        // A 64-character key becomes its first 8 characters, "...", and its last 8, 19 characters
        // in all; values of 16 or fewer characters are returned whole.
        return value.substring(0, 8) + "..." + value.substring(value.length() - 8);
    }
}
