/*
 * Runs IdempotencyFilter over an in-memory store with a chain that drains the body, sets 201 and
 * writes a voucher numbered by a counter, so the counter shows how often the chain really ran. The
 * test puts a Nostr authentication into SecurityContext first, and the @AfterEach clear removes it
 * afterwards.
 */
package xyz.lanlevio.gateway.security.idempotency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import xyz.lanlevio.gateway.security.auth.NostrAuthentication;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

class IdempotencyFilterTest {

    /**
     * Only /api/v1/vouchers is covered. Store and filter live per test instance, so a key stored
     * by the first post is visible to later posts in the same test.
     */
    private final IdempotencyFilter filter =
            new IdempotencyFilter(new InMemoryIdempotencyStore(), Set.of("/api/v1/vouchers"));
    private final AtomicInteger created = new AtomicInteger();

    @AfterEach
    void clear() {
        SecurityContext.clear();
    }

    @Test
    void sameKeyAndBodyReplaysTheStoredResponse() throws Exception {
        // The pubkey is 64 hex characters ("ab" repeated 32 times), and the method and URL match
        // the posts below.
        SecurityContext.setNostrAuthentication(new NostrAuthentication("ab".repeat(32), "e1", "POST",
                "https://gw.test/api/v1/vouchers", Instant.now()));

        MockHttpServletResponse first = post("key-1", "{\"amount\":5}");
        assertEquals(201, first.getStatus());
        assertNull(first.getHeader(IdempotencyFilter.IDEMPOTENCY_REPLAYED_HEADER));

        MockHttpServletResponse replay = post("key-1", "{\"amount\":5}");
        assertEquals(201, replay.getStatus());
        assertEquals("true", replay.getHeader(IdempotencyFilter.IDEMPOTENCY_REPLAYED_HEADER));
        assertEquals(first.getContentAsString(), replay.getContentAsString());
        // A count of 1 shows the replay came from the store without running the chain again.
        assertEquals(1, created.get());

        // The same key with another body is a new request.
        assertEquals("{\"voucher\":2}", post("key-1", "{\"amount\":6}").getContentAsString());
        // The chain ran a second time and numbered this voucher 2, so the body takes part in
        // matching a stored request.
        assertEquals(2, created.get());
    }

    private MockHttpServletResponse post(String key, String body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/v1/vouchers");
        request.addHeader(IdempotencyFilter.IDEMPOTENCY_HEADER, key);
        request.setContent(body.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, (req, res) -> {
            // The chain consumes the body as a handler would, after the filter has already used it
            // for matching.
            req.getInputStream().readAllBytes();
            var http = (jakarta.servlet.http.HttpServletResponse) res;
            http.setStatus(201);
            // incrementAndGet yields 1 on the first run and 2 on the next, so the content tells
            // which run produced a response.
            http.getWriter().write("{\"voucher\":" + created.incrementAndGet() + "}");
        });
        return response;
    }
}
