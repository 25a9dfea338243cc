/*
 * Runs a JDK HttpServer on a free loopback port that answers as the customer wallet the gateway
 * calls. It records what it receives in concurrent collections that tests read. Profile lookups
 * need no credential, while every path under /internal/v1/wallet/ first checks X-Service-Token
 * against SERVICE_TOKEN. Tests steer failures through the volatile flags and the latch, which the
 * handler threads read on each request.
 */
package xyz.lanlevio.gateway.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Test double of the customer wallet program (005), the part of the system the core calls over
 * HTTP: merchant profiles, voucher issue and read, NIP-17 token DMs and token receipt. It answers
 * only callers that present the atomic-ops service credential.
 */
final class FakeCustomerWallet {

    /**
     * Must match CUSTOMER_WALLET_SVC_CRED_ATOMIC_OPS, which CoreTestBase gives the gateway.
     */
    static final String SERVICE_TOKEN = "atomic-ops-test-token";

    private static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules();

    /**
     * Keyed by the text after /api/v1/nostr/profiles/; tests fill it before the gateway looks a
     * profile up.
     */
    final Map<String, Map<String, Object>> profiles = new ConcurrentHashMap<>();
    /**
     * Keyed by the generated voucher id; filled by issue requests and read by the lookup path.
     */
    final Map<String, Map<String, Object>> vouchers = new ConcurrentHashMap<>();
    /**
     * Request bodies of accepted token DMs and swaps, in arrival order. Copy-on-write lists let
     * handler threads add entries while a test iterates.
     */
    final List<JsonNode> dms = new CopyOnWriteArrayList<>();
    final List<JsonNode> received = new CopyOnWriteArrayList<>();
    /** While set, token DMs fail as when no relay takes them (502); the refused ones are kept. */
    volatile boolean relaysDown;
    /** While set, voucher issue fails (503). */
    volatile boolean vouchersDown;
    /** While set, voucher issue waits for this latch. */
    volatile CountDownLatch voucherGate;
    /**
     * Bodies of DM sends refused while relaysDown is set; these never reach dms.
     */
    final List<JsonNode> refusedDms = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    FakeCustomerWallet() throws IOException {
        // Port 0 picks a free port, which url() reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/nostr/profiles/", exchange -> {
            // An unknown key gives 404 with an empty body.
            String pubkey = exchange.getRequestURI().getPath().substring("/api/v1/nostr/profiles/".length());
            Map<String, Object> profile = profiles.get(pubkey);
            reply(exchange, profile == null ? 404 : 200, profile);
        });
        server.createContext("/internal/v1/wallet/", exchange -> {
            // The credential is checked before any routing, so a wrong or missing token gets 401
            // even on unknown paths.
            if (!SERVICE_TOKEN.equals(exchange.getRequestHeaders().getFirst("X-Service-Token"))) {
                reply(exchange, 401, Map.of("error", "unauthorized"));
                return;
            }
            String path = exchange.getRequestURI().getPath();
            // The body is read only for POST. Lookups are GET and leave it null.
            JsonNode body = "POST".equals(exchange.getRequestMethod())
                    ? JSON.readTree(exchange.getRequestBody()) : null;
            // The latch is read once into a local. Only the exact issue path waits, for at most 30
            // seconds, and then goes on even if the latch was never counted down. The wait comes
            // before the vouchersDown check, so a held request released while that flag is set
            // gets 503.
            CountDownLatch gate = voucherGate;
            if (path.equals("/internal/v1/wallet/vouchers") && gate != null) {
                try {
                    gate.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (path.equals("/internal/v1/wallet/vouchers") && vouchersDown) {
                reply(exchange, 503, Map.of("error", "unavailable"));
            } else if (path.equals("/internal/v1/wallet/vouchers")) {
                // The id is "v_" plus the first eight characters of a UUID, and the token text is
                // built from it. face_unit falls back to sat when the request omits it.
                String id = "v_" + UUID.randomUUID().toString().substring(0, 8);
                Map<String, Object> voucher = Map.of("voucher_id", id,
                        "face_value", body.path("face_value").asLong(),
                        "face_unit", body.path("face_unit").asText("sat"),
                        "status", "ISSUED", "token", "cashuBfake" + id,
                        "issued_at", Instant.now().toString());
                vouchers.put(id, voucher);
                reply(exchange, 201, voucher);
            } else if (path.startsWith("/internal/v1/wallet/vouchers/")) {
                Map<String, Object> voucher = vouchers.get(path.substring("/internal/v1/wallet/vouchers/".length()));
                reply(exchange, voucher == null ? 404 : 200, voucher);
            } else if (path.equals("/internal/v1/wallet/dm/tokens/send") && relaysDown) {
                refusedDms.add(body);
                reply(exchange, 502, Map.of("error_code", "RELAY_PUBLISH_FAILED"));
            } else if (path.equals("/internal/v1/wallet/dm/tokens/send")) {
                dms.add(body);
                reply(exchange, 200, Map.of("event_id", UUID.randomUUID().toString().replace("-", ""),
                        "relays_published", List.of("ws://127.0.0.1")));
            } else if (path.equals("/internal/v1/wallet/swap")) {
                received.add(body);
                reply(exchange, 200, Map.of("amount", 1, "unit", "sat", "imported_count", 1));
            } else {
                reply(exchange, 404, Map.of("error", "not_found"));
            }
        });
        // A cached pool means a request held at the gate does not block the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A null body is sent with length -1, which the JDK server treats as no response body; the
     * JSON Content-Type is added either way.
     */
    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
