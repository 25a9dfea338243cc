/*
 * Boots the whole gateway core on a random port against a PostgreSQL test database and drives it
 * over real HTTP. Flyway drops and rebuilds the schema each time a Spring context starts. The
 * outside servers and the fake customer wallet live in static fields, so they start once per JVM,
 * before Spring reads the dynamic properties that point the gateway at their ports. Helpers send
 * plain, API-key or NIP-98 signed requests, make throwaway API keys through the store, and build
 * voucher tokens signed by a freshly made mint key set. Subclasses share the servers, the JSON
 * mapper and the HTTP client across all their tests.
 */
package xyz.lanlevio.gateway.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.interaso.webpush.VapidKeys;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nostr.crypto.schnorr.Schnorr;

import stubs.servers.Servers;


import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.flyway.FlywayMigrationStrategy;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import xyz.lanlevio.cashu.common.BlindedMessage;
import xyz.lanlevio.cashu.common.KeysetId;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.TokenV4;
import xyz.lanlevio.cashu.common.crypto.BDHKE;
import xyz.lanlevio.cashu.common.crypto.MintKeySet;
import xyz.lanlevio.cashu.common.nut18.VoucherSecret;
import xyz.lanlevio.cashu.common.nut18.VoucherWellKnownSecret;
import xyz.lanlevio.cashu.voucher.domain.VoucherSignatureService;
import xyz.lanlevio.gateway.core.voucher.SignedVoucherCodec;
import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;
import xyz.lanlevio.gateway.security.crypto.Nip01EventId;

/**
 * Starts the gateway core as its main class does, against PostgreSQL (gateway_core_test, schema
 * rebuilt by Flyway once per context), and calls it over HTTP. NIP-98 requests are signed for
 * the configured public base URL.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/gateway_core_test",
        "spring.flyway.clean-disabled=false",
        // SSE streams a test has left stay open; a graceful shutdown would wait for them.
        "server.shutdown=immediate",
        "gateway.api-keys.master-key=test-master-key-0123456789abcdef0123456789",
        "gateway.security.nip98.public-base-url=" + CoreTestBase.BASE,
        "gateway.webhook.payment.secret=" + CoreTestBase.PAYMENT_WEBHOOK_SECRET,
        // Every test call comes from 127.0.0.1: the per-address caps are raised for the suite.
        "gateway.security.rate-limit.anonymous-requests-per-minute=6000",
        "gateway.security.rate-limit.address-aggregate-requests-per-minute=60000",
        "ENVIRONMENT=test",
        "gateway.atomic-purchase.client-side-mint-enabled=true",
        "gateway.atomic-purchase.client-mint-ttl-seconds=300",
        "gateway.atomic-purchase.client-mint-grace-seconds=600",
        "GATEWAY_CORE_SVC_CRED_CUSTOMER_WALLET=" + CoreTestBase.CUSTOMER_WALLET_TOKEN,
        "gateway.core.nostr.wallet-home=${java.io.tmpdir}/gateway-core-test/wallet",
        "nostrdb.path=${java.io.tmpdir}/gateway-core-test/nostrdb"
})
@Import(CoreTestBase.FreshSchema.class)
public abstract class CoreTestBase {

    // NIP-98 events sign the URL BASE + path, and the gateway's public base URL is set to the same
    // value. That is why signatures verify even though requests really go to localhost on the
    // random port.
    public static final String BASE = "http://gateway.test";
    // The same constant goes into the gateway's payment webhook setting, so tests and the gateway
    // agree on it.
    public static final String PAYMENT_WEBHOOK_SECRET = "payment-webhook-test-secret";
    // Set as the gateway's credential for the customer-wallet service; tests send it as
    // X-Service-Token together with X-Service-Id customer-wallet.
    public static final String CUSTOMER_WALLET_TOKEN = "customer-wallet-test-token";

    static {
        // As GatewayCoreApplication.main does, before any java.net.http use: Bottin lookups send
        // the NIP-05 domain as the Host header.
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
    }

    // Shared by Reply.json, callUrl, map-built bodies and NostrUser event building.
    protected static final ObjectMapper JSON = new ObjectMapper();
    // One client serves every call in the JVM, including calls from subclasses and static helpers.
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    // A new VAPID key pair per JVM; vapidKeys below hands both halves to the gateway's push
    // settings.
    private static final VapidKeys VAPID = VapidKeys.generate();

    // Filled in after the context starts; call builds every gateway URL from it.
    @LocalServerPort
    protected int port;

    // Used by apiKey to create keys directly, without going through the HTTP API.
    @Autowired
    protected ApiKeyStore apiKeyStore;

    /** The stand-in outside servers (mint, LNbits, LNURL, relay, rate feeds, Bottin, ...), on free ports. */
    protected static final Servers SERVERS = startServers();

    // Every server is asked for port 0, so each binds a free port, which SERVERS.url(name) reports
    // later. The trust store properties are set right after start, before the gateway context
    // makes any TLS call. Any failure is wrapped as an unchecked exception, so the class's static
    // initialization fails and no test in the suite runs.
    private static Servers startServers() {
        try {
            Servers servers = Servers.start("mint.port=0", "lnbits.port=0", "relay.port=0", "feeds.port=0",
                    "bottin.port=0", "push.port=0", "cashback.port=0", "phoenixd.port=0", "lnurl.port=0");
            // The LNURL and rate-feed hosts serve TLS with the certificate in this store.
            System.setProperty("javax.net.ssl.trustStore",
                    System.getProperty("java.io.tmpdir") + "/servers-tls.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            return servers;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The customer wallet program, as a test double on a free port. */
    protected static final FakeCustomerWallet CUSTOMER_WALLET = startCustomerWallet();

    // The constructor binds and starts a server; its checked IOException is wrapped in the same
    // way as for startServers.
    private static FakeCustomerWallet startCustomerWallet() {
        try {
            return new FakeCustomerWallet();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The LNURL host as a lightning-address domain, e.g. {@code localhost:43121}. */
    protected static String lnurlDomain() {
        // Only the port is taken from the server URL and the host is always written as localhost;
        // for example, a URL on port 43121 gives localhost:43121.
        return "localhost:" + URI.create(SERVERS.url("lnurl")).getPort();
    }

    // The suppliers read the static servers, which already exist when the class is loaded, so the
    // ports are known by the time the context resolves these properties. Every mint-related
    // setting points at the one mint server, and both relay lists hold the one relay.
    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) {
        registry.add("gateway.bottin.base-url", () -> SERVERS.url("bottin"));
        registry.add("gateway.bottin.mint-url", () -> SERVERS.url("mint"));
        registry.add("gateway.wallet.mint-url", () -> SERVERS.url("mint"));
        registry.add("gateway.atomic-purchase.mint-recovery.mint-url", () -> SERVERS.url("mint"));
        registry.add("gateway.atomic-purchase.escrow.lnbits-url", () -> SERVERS.url("lnbits"));
        // The exchange-rate URL is handed over with its query ending in an empty vs_currencies
        // value.
        registry.add("gateway.atomic-purchase.exchange-rate.coingecko-url",
                () -> SERVERS.url("feeds") + "/coingecko/api/v3/simple/price?ids=bitcoin&vs_currencies=");
        // The escrow refund lightning address uses the LNURL host, for example
        // escrow@localhost:43121.
        registry.add("escrow.refund.lud16", () -> "escrow@" + lnurlDomain());
        registry.add("gateway.core.nostr.relays[0]", () -> SERVERS.url("relay"));
        registry.add("gateway.bunker.relays[0]", () -> SERVERS.url("relay"));
        registry.add("gateway.customer-wallet.base-url", CUSTOMER_WALLET::url);
        registry.add("gateway.atomic-purchase.delivery.nip17.customer-wallet-base-url", CUSTOMER_WALLET::url);
        registry.add("gateway.atomic-send.delivery.nip17.customer-wallet-base-url", CUSTOMER_WALLET::url);
        // The gateway presents this credential to the customer wallet; it must equal
        // FakeCustomerWallet.SERVICE_TOKEN or every internal wallet call gets 401.
        registry.add("CUSTOMER_WALLET_SVC_CRED_ATOMIC_OPS", () -> FakeCustomerWallet.SERVICE_TOKEN);
    }

    @DynamicPropertySource
    static void vapidKeys(DynamicPropertyRegistry registry) {
        // Both keys are encoded as URL-safe base64 without padding.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        registry.add("push.vapid.public-key", () -> b64.encodeToString(VAPID.getApplicationServerKey()));
        registry.add("push.vapid.private-key", () -> {
            // BigInteger.toByteArray is big-endian two's complement, so the scalar can come out as
            // 33 bytes with a leading sign byte, or shorter than 32 bytes when it is small.
            byte[] s = VAPID.getPrivateKey().getS().toByteArray();
            byte[] out = new byte[32];
            // The copy right-aligns the scalar into exactly 32 bytes. With 33 bytes it skips the
            // first byte and copies 32. With 31 bytes it copies all 31 to offset 1, leaving one
            // leading zero.
            System.arraycopy(s, Math.max(0, s.length - 32), out, Math.max(0, 32 - s.length), Math.min(32, s.length));
            return b64.encodeToString(out);
        });
    }

    /** Rebuilds the test database's schema from the migrations when the context starts. */
    @TestConfiguration
    static class FreshSchema {
        /**
         * Clean needs spring.flyway.clean-disabled=false, set above. Spring caches contexts by
         * configuration, so a subclass with its own test properties gets its own context, and with
         * it a new rebuild of the schema.
         */
        @Bean
        FlywayMigrationStrategy cleanMigrate() {
            return flyway -> {
                flyway.clean();
                flyway.migrate();
            };
        }
    }

    /** An HTTP response with its body parsed as JSON when it is JSON. */
    protected record Reply(int status, String body, Map<String, List<String>> headers) {
        /**
         * Parses the body on every call. A body that is not JSON raises an IllegalStateException
         * whose message quotes the body.
         */
        public JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (Exception e) {
                throw new IllegalStateException("not JSON: " + body, e);
            }
        }
    }

    // The path is appended directly after the port, so it must begin with "/" and carry any query
    // string.
    protected Reply call(String method, String path, Object body, String... headers) {
        return callUrl(method, "http://localhost:" + port + path, body, headers);
    }

    /** As {@link #call}, to any URL (the stand-in servers, say). */
    protected static Reply callUrl(String method, String url, Object body, String... headers) {
        try {
            // A String body is sent as it stands, treated as ready-made JSON, and any other object
            // is serialized by Jackson. A null body sends no body and no Content-Type.
            String payload = body == null ? "" : body instanceof String s ? s : JSON.writeValueAsString(body);
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(payload));
            if (body != null) {
                request.header("Content-Type", "application/json");
            }
            // Headers come as name/value pairs. An odd count overruns the array, and that error is
            // wrapped like the others.
            for (int i = 0; i < headers.length; i += 2) {
                request.header(headers[i], headers[i + 1]);
            }
            // Error statuses do not throw; every status comes back in the Reply, and only
            // transport failures are wrapped.
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Reply(response.statusCode(), response.body(), response.headers().map());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh API key of the given client holding every permission, made through the key store. */
    protected String apiKey(String clientId) {
        // The key gets the "*" scope and the unlimited rate-limit config. The returned string is
        // the key text from the store's create result, which callers put in X-API-Key.
        return apiKeyStore.create(new ApiKeyStore.ApiKeyCreateCommand(clientId, java.util.Set.of("*"),
                ApiKeyAuthentication.RateLimitConfig.UNLIMITED, "test", null, null)).apiKey();
    }

    /**
     * A voucher token of the stand-in mint worth {@code sats} (issuance ratio 1): one proof per
     * power of two, each over a VOUCHER secret carrying the terms the issuer signed, signed with
     * the mint's key for its amount (C = k·Y, as unblinding gives).
     */
    protected static String voucherToken(NostrUser issuer, long sats) {
        // The issuer signs its own terms.
        return voucherToken(issuer, issuer.pubkey, sats);
    }

    /** As above, signed by {@code signer} for the issuer key it names. */
    protected static String voucherToken(NostrUser signer, String issuerPubkey, long sats) {
        // A random voucher id makes each token distinct, even for equal amounts and issuers.
        VoucherSecret terms = VoucherSecret.builder().voucherId(java.util.UUID.randomUUID()).issuerId(issuerPubkey)
                .unit("sat").faceValue(sats).backingStrategy("PROPORTIONAL").issuanceRatio(1.0).build();
        // The signed voucher is serialized once and embedded in the secret of every proof.
        byte[] voucher = new SignedVoucherCodec().serialize(
                VoucherSignatureService.createSigned(terms, signer.nsecHex(), issuerPubkey));
        // A new key set is made on every call, and its id is written into the token below.
        MintKeySet keys = new MintKeySet("stand-in mint", "sat", 31);
        List<TokenV4.TokenData.TokenProof> proofs = new java.util.ArrayList<>();
        // The amount is split into its binary digits: for sats = 13 (binary 1101) the loop makes
        // proofs of 1, 4 and 8. For sats = 0 it makes none.
        for (int amount = 1; amount <= sats; amount <<= 1) {
            if ((sats & amount) != 0) {
                // All proofs of one token share the same secret text.
                String secret = new VoucherWellKnownSecret(voucher).toString();
                // Y is the secret hashed to the curve, in compressed form. Signing Y itself as the
                // blinded message gives k·Y, which is what unblinding would produce.
                byte[] y = BDHKE.hashToCurve(secret.getBytes(StandardCharsets.UTF_8)).getEncoded(true);
                TokenV4.TokenData.TokenProof proof = new TokenV4.TokenData.TokenProof();
                proof.setAmount(amount);
                proof.setSecret(secret);
                proof.setSignature(keys.sign(new BlindedMessage(amount, KeysetId.fromString(keys.getId()),
                        PublicKey.fromBytes(y, false))).getBlindedSignature().getBytes());
                proofs.add(proof);
            }
        }
        TokenV4.TokenData data = new TokenV4.TokenData();
        // Token V4 carries the key set id as raw bytes, so the hex id is parsed.
        data.setKeySetId(HexFormat.of().parseHex(keys.getId()));
        data.setProofs(proofs);
        TokenV4 token = new TokenV4();
        token.setMintUrl(SERVERS.url("mint"));
        token.setUnit("sat");
        token.setTokenDataList(List.of(data));
        return token.serialize(false);
    }

    /** A Nostr key pair that signs NIP-98 {@code Authorization} headers. */
    protected static final class NostrUser {
        /**
         * Each user gets a new random secret key.
         */
        public final byte[] secretKey = Schnorr.generatePrivateKey();
        public final String pubkey;

        public NostrUser() {
            try {
                // The public key is kept as hex, the form used in event pubkey fields and in the
                // comparisons the tests make.
                this.pubkey = HexFormat.of().formatHex(Schnorr.genPubKey(secretKey));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Used for voucher signing and, after Bech32 encoding, for importing the same key as an
         * identity.
         */
        public String nsecHex() {
            return HexFormat.of().formatHex(secretKey);
        }

        /** Signs a Nostr event of the given kind and returns it as JSON. */
        public ObjectNode event(int kind, String content, List<List<String>> tags) {
            try {
                // created_at is in whole seconds. The id is the NIP-01 hash over the pubkey, time,
                // kind, tags and content, and the Schnorr signature is made over the id's bytes.
                long createdAt = System.currentTimeMillis() / 1000;
                ArrayNode tagArray = JSON.valueToTree(tags);
                String id = Nip01EventId.compute(pubkey, createdAt, kind, tagArray, content);
                byte[] sig = Schnorr.sign(HexFormat.of().parseHex(id), secretKey, new byte[32]);
                ObjectNode event = JSON.createObjectNode();
                event.put("id", id).put("pubkey", pubkey).put("created_at", createdAt).put("kind", kind);
                event.set("tags", tagArray);
                event.put("content", content).put("sig", HexFormat.of().formatHex(sig));
                return event;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The NIP-98 header value for a request to {@code BASE + path} with this body. */
        public String nip98(String method, String path, String body) {
            try {
                // A random nonce gives two otherwise identical requests distinct events.
                List<List<String>> tags = new java.util.ArrayList<>(List.of(List.of("u", BASE + path), List.of("method", method),
                        List.of("nonce", java.util.UUID.randomUUID().toString())));
                // Only methods other than GET and HEAD get a payload tag: the SHA-256 of the body
                // text, where a null body is hashed as the empty string.
                if (!method.equals("GET") && !method.equals("HEAD")) {
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                            (body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
                    tags.add(List.of("payload", HexFormat.of().formatHex(hash)));
                }
                // Kind 27235 is the NIP-98 HTTP-auth event kind.
                String event = JSON.writeValueAsString(event(27235, "", tags));
                // The header value is "Nostr " followed by the event JSON in standard base64 with
                // padding.
                return "Nostr " + Base64.getEncoder().encodeToString(event.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A call signed with NIP-98 by the given user. */
    protected Reply signed(NostrUser user, String method, String path, Object body, String... headers) {
        try {
            // The body is serialized once, and that same string is both hashed into the payload
            // tag and sent. A second serialization could produce different bytes and break the
            // hash.
            String payload = body == null ? null : body instanceof String s ? s : JSON.writeValueAsString(body);
            // Authorization is appended after the caller's own header pairs.
            String[] all = java.util.Arrays.copyOf(headers, headers.length + 2);
            all[headers.length] = "Authorization";
            all[headers.length + 1] = user.nip98(method, path, payload);
            return call(method, path, payload, all);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Builds a map from alternating keys and values. A LinkedHashMap keeps the fields in the given
    // order when serialized, and unlike Map.of it accepts null values. Keys must be Strings, or
    // the cast fails.
    protected static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
