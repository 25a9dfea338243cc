// Stand-in for the outside servers the programs call (stubs.servers): see the README's stubs section.
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import xyz.lanlevio.cashu.common.util.JsonUtils;

/**
 * One program serving, each on its own port of this machine, the outside servers the gateway
 * programs call: a Cashu mint, LNbits, LNURL-pay over TLS, a Nostr relay, the exchange-rate
 * feeds (TLS), Bottin, a web-push receiver, the cashback-claim service and phoenixd's mock
 * payment. Settings are properties: built-in defaults, then each argument that is a file path
 * (a properties file), then each {@code key=value} argument. A port of 0 takes a free port, a
 * negative one leaves that server out.
 */
public final class Servers implements AutoCloseable {

    static final ObjectMapper JSON = JsonUtils.JSON_MAPPER;

    private static final String[] DEFAULTS = {
        "host=127.0.0.1",
        "mint.port=3338", "lnbits.port=5001", "relay.port=7000", "feeds.port=8091", "bottin.port=8092",
        "push.port=8093", "cashback.port=8086", "phoenixd.port=9740", "lnurl.port=8443",
        "tls.keystore=" + Path.of(System.getProperty("java.io.tmpdir"), "servers-tls.p12"),
        "tls.password=changeit",
        "mint.seed=stand-in mint", "mint.quote-expiry-seconds=3600",
        "lnbits.wallet.escrow=escrow-admin-key,escrow-invoice-key,0",
        "lnbits.wallet.merchant=merchant-admin-key,merchant-invoice-key,0",
        "lnbits.wallet.customer=customer-admin-key,customer-invoice-key,100000",
        "rates=USD:100000,EUR:92000,GBP:79000,CHF:88000,JPY:15000000",
        "bottin.username=bottin", "bottin.password=bottin-secret",
        "cashback.api-token=",
    };

    private static final java.util.Set<String> TLS = java.util.Set.of("lnurl", "feeds");

    private final Undertow undertow;
    private final Map<String, String> urls = new LinkedHashMap<>();

    private Servers(Properties settings) throws Exception {
        String host = settings.getProperty("host");
        // the keystore is made before anything in this JVM sets up its default TLS context
        SSLContext tls = Integer.parseInt(settings.getProperty("lnurl.port")) < 0
                && Integer.parseInt(settings.getProperty("feeds.port")) < 0 ? null
                : tls(Path.of(settings.getProperty("tls.keystore")), settings.getProperty("tls.password"));
        Lightning lightning = new Lightning();
        LnBits lnbits = new LnBits(lightning, settings);
        Map<String, HttpHandler> handlers = new LinkedHashMap<>();
        handlers.put("mint", http(new Mint(lightning, settings)));
        handlers.put("lnbits", http(lnbits::api));
        handlers.put("lnurl", http(lnbits::lnurl));
        handlers.put("relay", new Relay().handler());
        handlers.put("feeds", http(new Feeds(settings.getProperty("rates"))));
        handlers.put("bottin", http(new Bottin(settings)));
        handlers.put("push", http(new PushReceiver()));
        handlers.put("cashback", http(new CashbackClaim(settings.getProperty("cashback.api-token"))));
        handlers.put("phoenixd", http(lightning::phoenixd));
        Undertow.Builder builder = Undertow.builder();
        Map<String, Boolean> secure = new LinkedHashMap<>();
        for (Map.Entry<String, HttpHandler> server : handlers.entrySet()) {
            int port = Integer.parseInt(settings.getProperty(server.getKey() + ".port"));
            if (port < 0) {
                continue;
            }
            boolean isTls = TLS.contains(server.getKey());
            builder.addListener(new Undertow.ListenerBuilder()
                    .setType(isTls ? Undertow.ListenerType.HTTPS : Undertow.ListenerType.HTTP)
                    .setHost(host).setPort(port).setSslContext(isTls ? tls : null)
                    .setRootHandler(server.getValue()));
            secure.put(server.getKey(), isTls);
        }
        undertow = builder.build();
        undertow.start();
        int i = 0;
        for (Map.Entry<String, Boolean> server : secure.entrySet()) {
            InetSocketAddress address = (InetSocketAddress) undertow.getListenerInfo().get(i++).getAddress();
            String scheme = "relay".equals(server.getKey()) ? "ws" : server.getValue() ? "https" : "http";
            urls.put(server.getKey(), scheme + "://" + host + ":" + address.getPort());
        }
    }

    /** Starts the servers; arguments as in {@link #main}. */
    public static Servers start(String... args) throws Exception {
        Properties settings = new Properties();
        for (String line : DEFAULTS) {
            settings.setProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
        for (String arg : args) {
            if (arg.contains("=")) {
                settings.setProperty(arg.substring(0, arg.indexOf('=')).replaceFirst("^--", ""),
                        arg.substring(arg.indexOf('=') + 1));
            } else {
                try (InputStream in = new FileInputStream(arg)) {
                    settings.load(in);
                }
            }
        }
        return new Servers(settings);
    }

    /** {@code [settings.properties ...] [key=value ...]}; prints each server's URL and runs until stopped. */
    public static void main(String[] args) throws Exception {
        Servers servers = start(args);
        servers.urls.forEach((name, url) -> System.out.println(name + " " + url));
        Runtime.getRuntime().addShutdownHook(new Thread(servers::close));
    }

    /** The base URL of one server (mint, lnbits, lnurl, relay, feeds, bottin, push, cashback, phoenixd). */
    public String url(String name) {
        return urls.get(name);
    }

    @Override
    public void close() {
        undertow.stop();
    }

    /** A key pair and self-signed certificate for localhost and 127.0.0.1, made once by keytool. */
    private static SSLContext tls(Path keystore, String password) throws Exception {
        if (!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "servers", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", password)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        }
        KeyStore store = KeyStore.getInstance(keystore.toFile(), password.toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ---- the little HTTP layer every stand-in uses

    /** One request as a stand-in sees it. */
    record Call(String method, String path, Map<String, Deque<String>> query, HeaderMap headers, byte[] raw) {

        String body() {
            return new String(raw, StandardCharsets.UTF_8);
        }

        String param(String name) {
            Deque<String> values = query.get(name);
            return values == null ? null : values.peekFirst();
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        /** The host the caller addressed, as in its Host header. */
        String host() {
            return header("Host");
        }

        /** The body as JSON; an empty object for an empty body. */
        JsonNode json() {
            try {
                return body().isBlank() ? JSON.createObjectNode() : JSON.readTree(body());
            } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                throw new Refusal(400, null, "body is not JSON: " + e.getOriginalMessage());
            }
        }

        /** Whether method and path match; a {@code *} in the pattern matches one path segment. */
        boolean is(String method, String pattern) {
            return this.method.equals(method) && path.matches(pattern.replace("*", "[^/]+"));
        }

        /** The path's last segment. */
        String last() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The path segment at an index (0 is the first after the leading slash). */
        String segment(int index) {
            return path.substring(1).split("/")[index];
        }
    }

    /** An answer: status and a body written as JSON (a String is sent as it is; null sends none). */
    record Reply(int status, Object body) {
        static Reply ok(Object body) {
            return new Reply(200, body);
        }
    }

    /** A refused request: its status and a Cashu-style error body {@code {"detail","code"}}. */
    static final class Refusal extends RuntimeException {
        final int status;
        final Integer code;

        Refusal(int status, Integer code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }

    interface Route {
        Reply handle(Call call) throws Exception;
    }

    static HttpHandler http(Route route) {
        return new BlockingHandler(exchange -> {
            Call call = new Call(exchange.getRequestMethod().toString(), exchange.getRequestPath(),
                    exchange.getQueryParameters(), exchange.getRequestHeaders(), exchange.getInputStream().readAllBytes());
            Reply reply;
            try {
                reply = route.handle(call);
            } catch (Refusal refusal) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("detail", refusal.getMessage());
                error.put("code", refusal.code);
                reply = new Reply(refusal.status, error);
            } catch (Exception e) {
                reply = new Reply(500, Map.of("detail", String.valueOf(e)));
            }
            exchange.setStatusCode(reply.status());
            if (reply.body() != null) {
                exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
                exchange.getResponseSender().send(reply.body() instanceof String text ? text
                        : JSON.writeValueAsString(reply.body()));
            }
        });
    }

    static Refusal notFound(Call call) {
        return new Refusal(404, null, "no route " + call.method() + " " + call.path());
    }
}
