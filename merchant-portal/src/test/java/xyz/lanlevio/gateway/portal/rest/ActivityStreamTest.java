/*
 * Runs the portal on a real port and checks the activity Server-Sent Events stream end to end. A
 * session POST hands out a stream token, both as a JSON field and as an HttpOnly __Host- cookie.
 * The stream opened with that cookie delivers activity published for the same merchant, and a
 * deleted session makes the stream report system.auth_expired. A burn event is checked only
 * through the log line it produces. The helpers open the stream with a raw HTTP client and scan
 * its lines for a named event.
 */
package xyz.lanlevio.gateway.portal.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import xyz.lanlevio.gateway.api.dto.portal.PortalActivityEvent;
import xyz.lanlevio.gateway.api.dto.portal.PortalSseEvent;
import xyz.lanlevio.messaging.messages.burn.VoucherBurnEvent;

/** The activity SSE stream with its session token, and the activity and burn listeners. */
@ExtendWith(OutputCaptureExtension.class)
class ActivityStreamTest extends PortalTest {

    /**
     * The raw HttpClient in open needs the server's real port to build an absolute URL.
     */
    @LocalServerPort
    int port;

    @Autowired
    ApplicationEventPublisher events;

    @Test
    void streamOpenedWithTheSessionCookieCarriesTheMerchantsActivity() {
        String pubkey = newPubkey();
        ResponseEntity<String> session = call(HttpMethod.POST, "/api/v1/portal/events/session", merchant(pubkey), null);
        assertThat(session.getStatusCode().value()).isEqualTo(201);
        assertThat(session.getHeaders().getFirst(HttpHeaders.SET_COOKIE)).contains("__Host-portal_stream=", "HttpOnly");
        String token = read(session).path("stream_token").asText();

        // readLine blocks until the server writes. The preemptive timeout therefore turns a
        // missing event into a failure after 20 seconds instead of a hung test.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            try (BufferedReader stream = open("__Host-portal_stream=" + token)) {
                // Publishing only after connected has arrived ensures the stream is open when the
                // activity event is sent.
                awaitEvent(stream, "connected");
                events.publishEvent(new PortalActivityEvent(pubkey, "voucher.redeemed",
                        new PortalSseEvent("v-42", null, 500, "EUR", Instant.now())));
                assertThat(awaitEvent(stream, "voucher.redeemed")).contains("\"voucher_id\":\"v-42\"");
            }
        });
    }

    @Test
    void endedSessionRevokesTheStreamToken() {
        HttpHeaders headers = merchant(newPubkey());
        String token = read(call(HttpMethod.POST, "/api/v1/portal/events/session", headers, null))
                .path("stream_token").asText();
        assertThat(call(HttpMethod.DELETE, "/api/v1/portal/events/session", headers, null).getStatusCode().value())
                .isEqualTo(204);

        // open still requires 200 here, so a revoked token is expected to be reported as an event
        // inside the stream, not as an HTTP error status.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            try (BufferedReader stream = open("__Host-portal_stream=" + token)) {
                awaitEvent(stream, "system.auth_expired");
            }
        });
    }

    @Test
    void burnEventsAreConsumed(CapturedOutput output) {
        events.publishEvent(new VoucherBurnEvent("burn-7", "v-7", "http://127.0.0.1:3338", 21, "sat",
                "COMPLETED", null, newPubkey(), Instant.now()));

        // Asserted right after publishing, so this relies on the listener having logged by the
        // time publishEvent returns.
        assertThat(output).contains("burn_event_received burn_id=burn-7 voucher_id=v-7 status=COMPLETED");
    }

    private BufferedReader open(String cookie) throws Exception {
        // ofInputStream hands back the body as it arrives, so events can be read while the
        // connection stays open. Closing the reader in the tests ends it.
        HttpResponse<java.io.InputStream> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/v1/portal/events"))
                        .header("Cookie", cookie).header("Accept", "text/event-stream").build(),
                HttpResponse.BodyHandlers.ofInputStream());
        assertThat(response.statusCode()).isEqualTo(200);
        return new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8));
    }

    /** Reads up to the named event and returns its data line. */
    private static String awaitEvent(BufferedReader stream, String name) throws Exception {
        // named is set by each event: line and changed only by the next one. For "event:
        // connected" followed by "data: {...}", the data line is returned whole, prefix included.
        boolean named = false;
        for (String line = stream.readLine(); line != null; line = stream.readLine()) {
            if (line.startsWith("event:")) {
                named = line.substring(6).trim().equals(name);
            } else if (named && line.startsWith("data:")) {
                return line;
            }
        }
        // readLine returns null once the server closes the stream, so a stream that ends before
        // the named event fails the test here.
        throw new AssertionError("stream ended before " + name);
    }
}
