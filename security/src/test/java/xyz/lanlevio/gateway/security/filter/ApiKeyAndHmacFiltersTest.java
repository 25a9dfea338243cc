/*
 * Runs POST requests through a MockFilterChain made of ApiKeyAuthFilter and then
 * HmacSignatureFilter, ending in a servlet that only increments a counter. The API key store
 * accepts one fixed key for client-1, and the HMAC validator returns a secret only for client-1.
 * The tests check response status, error codes in the body, and the counter, which shows how many
 * requests passed both filters.
 */
package xyz.lanlevio.gateway.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import xyz.lanlevio.gateway.security.auth.ApiKeyAuthentication;
import xyz.lanlevio.gateway.security.auth.ApiKeyStore;
import xyz.lanlevio.gateway.security.auth.HmacSignatureValidator;

/** API-key authentication followed by HMAC request signing, in the order the core chain runs them. */
class ApiKeyAndHmacFiltersTest {

    private static final String KEY = "sk_live_test_key";
    private static final String SECRET = "client-secret";
    private static final String PATH = "/api/v1/identities";
    private static final String BODY = "{\"name\":\"shop\"}";

    private final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();
    /**
     * Only validate is used by these tests; create and revoke are never reached.
     */
    private final ApiKeyStore store = new ApiKeyStore() {
        @Override
        public Optional<ApiKeyAuthentication> validate(String apiKey) {
            return KEY.equals(apiKey)
                    ? Optional.of(new ApiKeyAuthentication("client-1", "key-1", Set.of("identity:write"),
                            ApiKeyAuthentication.RateLimitConfig.DEFAULT))
                    : Optional.empty();
        }

        @Override
        public ApiKeyCreationResult create(String clientId, Set<String> permissions,
                                           ApiKeyAuthentication.RateLimitConfig rateLimit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean revoke(String apiKeyId) {
            return false;
        }
    };
    /**
     * The secret lookup answers only for client-1, the same client the store assigns to KEY, so
     * signatures made with SECRET match.
     */
    private final HmacSignatureValidator validator =
            new HmacSignatureValidator(clientId -> "client-1".equals(clientId) ? Optional.of(SECRET) : Optional.empty());
    /**
     * JUnit makes a new instance for each test method by default, so each test starts this count
     * at zero.
     */
    private final AtomicInteger handled = new AtomicInteger();

    @Test
    void apiKeyIsRequiredAndMustBeKnown() throws Exception {
        // With no X-API-Key header, the request is refused before it reaches the HMAC filter.
        assertEquals(401, run(null, null, 0, BODY).getStatus());
        MockHttpServletResponse wrongKey = run("sk_unknown", null, 0, BODY);
        assertEquals(401, wrongKey.getStatus());
        assertTrue(wrongKey.getContentAsString().contains("AUTH_002"));
        // A known key with no signature headers still reaches the handler, so this chain does not
        // require a signature on every request.
        assertEquals(200, run(KEY, null, 0, BODY).getStatus());
        // Only the third request above got through, which shows the two 401 responses stopped the
        // chain before the handler.
        assertEquals(1, handled.get());
    }

    @Test
    void signedRequestPassesAndTamperedBodyIsRefused() throws Exception {
        long now = Instant.now().getEpochSecond();
        // The signature covers POST, PATH, the timestamp and the hash of BODY, which matches
        // exactly what run sends here.
        assertEquals(200, run(KEY, sign(now), now, BODY).getStatus());

        // A fresh signature over the original body, sent with another body.
        MockHttpServletResponse tampered = run(KEY, sign(now - 1), now - 1, "{\"name\":\"other\"}");
        // The X-Timestamp header carries the signed value, so the body hash is the only mismatch
        // behind this refusal.
        assertEquals(401, tampered.getStatus());
        assertTrue(tampered.getContentAsString().contains("AUTH_004"));
        // Only the first, correctly signed request reached the handler.
        assertEquals(1, handled.get());
    }

    /**
     * The hash always comes from BODY, whatever body is later sent, which is what lets the
     * tampered case be built.
     */
    private String sign(long timestamp) {
        return validator.computeSignature(SECRET, timestamp, "POST", PATH,
                HmacSignatureValidator.hashBody(BODY.getBytes(StandardCharsets.UTF_8)));
    }

    private MockHttpServletResponse run(String apiKey, String signature, long timestamp, String body)
            throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", PATH);
        if (apiKey != null) {
            request.addHeader("X-API-Key", apiKey);
        }
        // The timestamp argument is used only when a signature is given; the unsigned calls pass 0
        // and send no X-Timestamp.
        if (signature != null) {
            request.addHeader("X-Signature", signature);
            request.addHeader("X-Timestamp", Long.toString(timestamp));
        }
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        HttpServlet handler = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                handled.incrementAndGet();
            }
        };
        // The filters run in the order they are listed, so the key check always comes before
        // signature checking.
        new MockFilterChain(handler,
                new ApiKeyAuthFilter(store, mapper, Set.of()),
                new HmacSignatureFilter(validator, mapper)).doFilter(request, response);
        return response;
    }
}
