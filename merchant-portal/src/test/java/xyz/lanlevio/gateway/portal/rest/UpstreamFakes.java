/*
 * In-process HTTP fakes of the customer wallet's voucher API and gateway core's
 * merchant-permissions lookup, served from one JDK HttpServer on a random port, alongside the
 * relay and cashback-claim servers of stubs/servers. The synchronized baseUrl and servers methods
 * start these lazily, and PortalTest calls them while wiring properties. Vouchers live in the
 * static VOUCHERS map, which the server threads write and the tests read to check what the portal
 * did. Tests add ids to FAILING_REVOKES to make revokes fail. A wallet or core request without the
 * merchant-portal service id and the matching token gets 401.
 */
package xyz.lanlevio.gateway.portal.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.servers.Servers;
import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.error.ErrorResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalIssuanceLimitsResponse;
import xyz.lanlevio.gateway.api.dto.voucher.CreateVoucherRequest;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherListResponse;
import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;

/**
 * In-test stand-ins for the two sibling programs the portal calls: the customer wallet's
 * internal voucher API and gateway core's merchant permissions. Both require the
 * merchant-portal service credentials, as the real ones do. The relay and the
 * cashback-claim service come from stubs/servers.
 */
final class UpstreamFakes {

    static final String WALLET_TOKEN = "wallet-service-token";
    static final String CORE_TOKEN = "core-service-token";
    /** The wallet refuses a single voucher above this face value, advising a split. */
    static final long MAX_SINGLE_VOUCHER = 100_000;

    /**
     * Keyed by voucher id. It is concurrent because HttpServer handler threads write it while
     * tests read it, and nothing here removes entries, so the tests of one run see each other's
     * vouchers.
     */
    static final Map<String, VoucherResponse> VOUCHERS = new ConcurrentHashMap<>();
    /**
     * Voucher ids whose revoke is answered with 500 and left ISSUED.
     */
    static final Set<String> FAILING_REVOKES = ConcurrentHashMap.newKeySet();
    /**
     * Pubkeys that core reports with the full merchant permission set; any other pubkey gets only
     * coupon:pay and coupon:receive.
     */
    static final Set<String> MERCHANTS = ConcurrentHashMap.newKeySet();

    private static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    static final String CLAIM_TOKEN = "claim-api-token";

    /**
     * Both are created on first use and then reused for the rest of the JVM's life.
     */
    private static HttpServer server;
    private static Servers servers;

    private UpstreamFakes() {
    }

    static synchronized String baseUrl() {
        if (server == null) {
            try {
                // Port 0 asks the OS for a free port, and baseUrl reads the real one back from
                // getAddress.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Context paths match by prefix, so this one handler serves the collection,
            // /issuance-limits, /{id} and /{id}/revoke.
            server.createContext("/wallet/internal/v1/wallet/vouchers", UpstreamFakes::wallet);
            server.createContext("/core/internal/v1/merchants/", UpstreamFakes::core);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stand-in relay and cashback-claim service of stubs/servers. */
    static synchronized Servers servers() {
        if (servers == null) {
            try {
                // Relay and cashback take port 0 so they pick free ports. The cashback server gets
                // CLAIM_TOKEN as its API token, the same value PortalTest hands to the portal.
                servers = Servers.start("relay.port=0", "cashback.port=0", "cashback.api-token=" + CLAIM_TOKEN,
                        "mint.port=-1", "lnbits.port=-1", "lnurl.port=-1", "feeds.port=-1", "bottin.port=-1",
                        "push.port=-1", "phoenixd.port=-1");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return servers;
    }

    private static void wallet(HttpExchange ex) throws IOException {
        if (!credentialled(ex, WALLET_TOKEN)) {
            return;
        }
        // What remains after the fixed prefix selects the route: it is empty for the collection
        // and otherwise starts with a slash.
        String path = ex.getRequestURI().getPath().substring("/wallet/internal/v1/wallet/vouchers".length());
        String method = ex.getRequestMethod();
        // Checks run in the order mintUrl, memo, then size, and the first failure is answered with
        // 400.
        if (method.equals("POST") && path.isEmpty()) {
            CreateVoucherRequest req = JSON.readValue(ex.getRequestBody(), CreateVoucherRequest.class);
            if (req.mintUrl() != null && !req.mintUrl().startsWith("https://")) {
                send(ex, 400, ErrorResponse.of(ErrorCode.VALIDATION_FAILED, "mintUrl must be an https URL"));
                return;
            }
            if (req.memo() != null && req.memo().length() > 512) {
                send(ex, 400, ErrorResponse.of(ErrorCode.VALIDATION_FAILED, "memo cannot exceed 512 characters"));
                return;
            }
            if (req.faceValue() > MAX_SINGLE_VOUCHER) {
                // Ceiling division: for 250_000, (250_000 + 99_999) / 100_000 gives 3 parts, the
                // split VoucherIssuanceTest expects.
                int parts = (int) ((req.faceValue() + MAX_SINGLE_VOUCHER - 1) / MAX_SINGLE_VOUCHER);
                send(ex, 400, ErrorResponse.withFieldErrors(ErrorCode.VOUCHER_TOO_LARGE, "too large",
                        List.of(ErrorResponse.FieldError.of("parts_needed", "too large", parts))));
                return;
            }
            String id = "v-" + UUID.randomUUID();
            // expiresAt is set only when expiresInDays is given. The token is built from the id,
            // so each token belongs to exactly one voucher and can be traced back, as
            // CashbackJobsTest does.
            VoucherResponse voucher = VoucherResponse.builder()
                    .voucherId(id).faceValue(req.faceValue()).faceUnit(req.faceUnit()).issuerId(req.issuerId())
                    .status("ISSUED").memo(req.memo()).merchantMetadata(req.merchantMetadata())
                    .issuedAt(Instant.now())
                    .expiresAt(req.expiresInDays() == null ? null : Instant.now().plus(req.expiresInDays(), ChronoUnit.DAYS))
                    .token("cashuB-" + id)
                    .build();
            VOUCHERS.put(id, voucher);
            send(ex, 201, voucher);
        } else if (method.equals("GET") && path.isEmpty()) {
            send(ex, 200, VoucherListResponse.of(new ArrayList<>(VOUCHERS.values())));
        } else if (method.equals("GET") && path.equals("/issuance-limits")) {
            // Only EUR has limits; any other currency gets 204 with no body.
            if (ex.getRequestURI().getQuery().contains("currency=EUR")) {
                send(ex, 200, new PortalIssuanceLimitsResponse("EUR", MAX_SINGLE_VOUCHER, 1_000_000, 50_000, 500_000, 100));
            } else {
                send(ex, 204, null);
            }
        } else if (method.equals("POST") && path.endsWith("/revoke")) {
            // For the path /v-abc/revoke, this drops the leading slash and the suffix, leaving
            // v-abc.
            String id = path.substring(1, path.length() - "/revoke".length());
            VoucherResponse voucher = VOUCHERS.get(id);
            // An unknown id is answered with 404; an id in FAILING_REVOKES is answered with 500
            // and the voucher stays as it was.
            if (voucher == null || FAILING_REVOKES.contains(id)) {
                send(ex, voucher == null ? 404 : 500, Map.of("error", "revoke failed"));
                return;
            }
            // The revoked copy keeps the id, value, unit, issuer, metadata and issue time, but has
            // no memo, token or expiry.
            VoucherResponse revoked = VoucherResponse.builder().voucherId(id).faceValue(voucher.faceValue())
                    .faceUnit(voucher.faceUnit()).issuerId(voucher.issuerId()).status("REVOKED")
                    .merchantMetadata(voucher.merchantMetadata()).issuedAt(voucher.issuedAt()).build();
            VOUCHERS.put(id, revoked);
            send(ex, 200, revoked);
        } else if (method.equals("GET")) {
            // Any other GET fetches one voucher by the id after the slash.
            VoucherResponse voucher = VOUCHERS.get(path.substring(1));
            send(ex, voucher == null ? 404 : 200, voucher == null ? Map.of("error", "not found") : voucher);
        } else {
            send(ex, 405, null);
        }
    }

    private static void core(HttpExchange ex) throws IOException {
        if (!credentialled(ex, CORE_TOKEN)) {
            return;
        }
        // Splitting /core/internal/v1/merchants/{pubkey} on slashes gives an empty first element,
        // so the pubkey is at index 5.
        String pubkey = ex.getRequestURI().getPath().split("/")[5];
        List<String> permissions = MERCHANTS.contains(pubkey)
                ? List.of("coupon:issue", "coupon:redeem", "coupon:pay", "coupon:receive")
                : List.of("coupon:pay", "coupon:receive");
        send(ex, 200, Map.of("pubkey", pubkey, "permissions", permissions));
    }

    /**
     * This writes the 401 itself, so callers only need to return when it gives false.
     */
    private static boolean credentialled(HttpExchange ex, String token) throws IOException {
        if ("merchant-portal".equals(ex.getRequestHeaders().getFirst("X-Service-Id"))
                && token.equals(ex.getRequestHeaders().getFirst("X-Service-Token"))) {
            return true;
        }
        send(ex, 401, Map.of("error_code", "MISSING_CREDENTIALS"));
        return false;
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // A length of -1 tells HttpServer there is no body, while 0 would mean chunked, so empty
        // replies such as 204 and 405 have to use -1.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        // Closing the exchange ends the response; every path through a handler reaches exactly one
        // send, and so one close.
        ex.close();
    }
}
