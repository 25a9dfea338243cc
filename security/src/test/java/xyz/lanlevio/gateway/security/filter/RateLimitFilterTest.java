package xyz.lanlevio.gateway.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Anonymous budgets keyed by the client address found one trusted proxy hop into X-Forwarded-For. */
class RateLimitFilterTest {

    /**
     * JUnit builds a new test instance per test method, so request counts carry across the status
     * calls within one test but not between tests.
     */
    private final RateLimitFilter filter = new RateLimitFilter(new ObjectMapper().findAndRegisterModules(), 1000,
            Duration.ofMinutes(5), 2, 1, 100, 100);

    @Test
    void anonymousBudgetFollowsTheTrustedHopNotTheSpoofableEntries() throws Exception {
        assertEquals(200, status("1.1.1.1, 203.0.113.5"));
        assertEquals(200, status("2.2.2.2, 203.0.113.5"));
        // Same client behind the proxy: a different client-written entry does not buy a new budget.
        MockHttpServletRequest third = request("3.3.3.3, 203.0.113.5");
        MockHttpServletResponse refused = new MockHttpServletResponse();
        filter.doFilter(third, refused, (req, res) -> { });
        assertEquals(429, refused.getStatus());
        // The refusal reports the anonymous budget, 2, as the limit.
        assertEquals("2", refused.getHeader("X-RateLimit-Limit"));
        // Another client behind the same proxy keeps its own budget.
        assertEquals(200, status("203.0.113.6"));
    }

    @Test
    void resolverSkipsTrustedHopsAndFallsBackToThePeer() {
        assertEquals("198.51.100.7", new ClientIpResolver(2).resolve(request("6.6.6.6, 198.51.100.7, 10.0.0.2")));
        // With no hops trusted, the header is ignored and the peer address is used.
        assertEquals("10.0.0.1", new ClientIpResolver(0).resolve(request("198.51.100.7")));
        // Three hops are asked for but only two entries exist, so resolution falls back to the
        // peer.
        assertEquals("10.0.0.1", new ClientIpResolver(3).resolve(request("198.51.100.7, 10.0.0.2")));
    }

    @Test
    void addressKeyedPathUnderABroaderLimitIsAcceptedAndLimitedByAddress() throws Exception {
        // The limit of 1 on /api/v1/nip05 covers the register path listed last. Resolver 0 keys on
        // the peer, and neither request sets one, so both share the mock's default remote address
        // and the second is refused.
        PathRateLimitFilter pathFilter = new PathRateLimitFilter(new ObjectMapper().findAndRegisterModules(),
                Map.of("/api/v1/nip05", 1), 100, Duration.ofMinutes(5), new ClientIpResolver(0),
                Set.of("/api/v1/nip05/register"));
        pathFilter.doFilter(new MockHttpServletRequest("POST", "/api/v1/nip05/register"),
                new MockHttpServletResponse(), (req, res) -> { });
        MockHttpServletResponse second = new MockHttpServletResponse();
        pathFilter.doFilter(new MockHttpServletRequest("POST", "/api/v1/nip05/register"), second, (req, res) -> { });
        assertEquals(429, second.getStatus());
    }

    private int status(String forwardedFor) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request(forwardedFor), response, (req, res) -> { });
        return response.getStatus();
    }

    private static MockHttpServletRequest request(String forwardedFor) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/v1/portal/vouchers");
        request.setRemoteAddr("10.0.0.1");
        request.addHeader("X-Forwarded-For", forwardedFor);
        return request;
    }
}
