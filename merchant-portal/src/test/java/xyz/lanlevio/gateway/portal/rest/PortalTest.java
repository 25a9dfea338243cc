/*
 * Base class for the portal's HTTP tests: it boots the application with fixed service credentials,
 * very high rate limits and one trusted proxy, and points its upstream URLs at UpstreamFakes.
 * Subclasses build merchant headers with merchant, send requests with call and parse responses
 * with read. Database rows and the static maps in UpstreamFakes are shared across tests, so each
 * test makes fresh pubkeys with newPubkey to keep its data apart.
 */
package xyz.lanlevio.gateway.portal.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the portal as its main class does, on a random port against merchant_portal_test,
 * with the customer wallet and core answered by {@link UpstreamFakes} and the relay and
 * cashback-claim service by stubs/servers. Callers reach it
 * through the edge-proxy headers unless a test signs NIP-98 itself.
 */
@SpringBootTest(classes = PortalApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {
                "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/merchant_portal_test",
                "gateway.portal.edge-shared-secret=" + PortalTest.EDGE_SECRET,
                "gateway.customer-wallet.service-token=" + UpstreamFakes.WALLET_TOKEN,
                "gateway.core.service-token=" + UpstreamFakes.CORE_TOKEN,
                "gateway.security.rate-limit.authenticated-requests-per-minute=100000",
                "gateway.security.rate-limit.anonymous-requests-per-minute=100000",
                "gateway.security.trusted-proxy-count=1",
                "portal.cashback.expiry-sweep-interval=PT24H"
        })
abstract class PortalTest {

    static final String EDGE_SECRET = "edge-secret-of-at-least-thirty-two-chars";

    // The suppliers are resolved when the properties are read, which starts the fake servers on
    // first use and hands their random ports and the claim token to the portal.
    @DynamicPropertySource
    static void upstreams(DynamicPropertyRegistry registry) {
        registry.add("gateway.customer-wallet.base-url", () -> UpstreamFakes.baseUrl() + "/wallet");
        registry.add("gateway.core.base-url", () -> UpstreamFakes.baseUrl() + "/core");
        registry.add("gateway.portal.relay.primary", () -> UpstreamFakes.servers().url("relay"));
        registry.add("cashback.claim.base-url", () -> UpstreamFakes.servers().url("cashback"));
        registry.add("cashback.claim.api-token", () -> UpstreamFakes.CLAIM_TOKEN);
    }

    @Autowired
    TestRestTemplate http;

    @Autowired
    ObjectMapper json;

    static String newPubkey() {
        // Two dashless UUIDs give 64 hex characters, which CashbackExpirySweepTest also parses
        // into bytes; the random value makes every call a new merchant.
        return (UUID.randomUUID() + "" + UUID.randomUUID()).replace("-", "");
    }

    /** Headers the edge proxy sets for a signed-in merchant. */
    static HttpHeaders merchant(String pubkey, String... extraPermissions) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Auth-Pubkey", pubkey);
        headers.set("X-Edge-Auth", EDGE_SECRET);
        // Every merchant gets coupon:issue, followed by any extra permissions, all joined with
        // commas.
        headers.set("X-Auth-Permissions", String.join(",", "coupon:issue", String.join(",", extraPermissions)));
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    ResponseEntity<String> call(HttpMethod method, String path, HttpHeaders headers, Object body) {
        // Paths are relative, and TestRestTemplate resolves them against the random port. It
        // returns 4xx and 5xx replies as responses instead of throwing, so tests can assert on
        // error statuses.
        return http.exchange(path, method, new HttpEntity<>(body, headers), String.class);
    }

    JsonNode read(ResponseEntity<String> response) {
        try {
            return json.readTree(response.getBody());
        } catch (Exception e) {
            // A body that is not JSON fails the test and shows the body in the message.
            throw new AssertionError("not JSON: " + response.getBody(), e);
        }
    }
}
