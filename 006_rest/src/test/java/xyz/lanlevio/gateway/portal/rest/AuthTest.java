package xyz.lanlevio.gateway.portal.rest;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import nostr.crypto.schnorr.Schnorr;

/** NIP-98 callers get their authorities from core's merchant permissions. */
class AuthTest extends PortalTest {

    @LocalServerPort
    int port;

    @Test
    void callerWithoutCredentialsIsRefused() {
        assertThat(call(HttpMethod.GET, "/api/v1/portal/campaigns", new HttpHeaders(), null).getStatusCode().value())
                .isEqualTo(401);
    }

    @Test
    void nip98MerchantIsGrantedCouponIssueByCore() throws Exception {
        byte[] secret = Schnorr.generatePrivateKey();
        String pubkey = HexFormat.of().formatHex(Schnorr.genPubKey(secret));
        UpstreamFakes.MERCHANTS.add(pubkey);

        assertThat(call(HttpMethod.GET, "/api/v1/portal/campaigns", signed(secret, pubkey, "/api/v1/portal/campaigns"), null)
                .getStatusCode().value()).isEqualTo(200);
    }

    @Test
    void nip98CustomerWithoutCouponIssueIsForbidden() throws Exception {
        byte[] secret = Schnorr.generatePrivateKey();
        String pubkey = HexFormat.of().formatHex(Schnorr.genPubKey(secret));

        assertThat(call(HttpMethod.GET, "/api/v1/portal/campaigns", signed(secret, pubkey, "/api/v1/portal/campaigns"), null)
                .getStatusCode().value()).isEqualTo(403);
    }

    private HttpHeaders signed(byte[] secret, String pubkey, String path) throws Exception {
        long createdAt = Instant.now().getEpochSecond();
        List<List<String>> tags = List.of(List.of("u", "http://localhost:" + port + path), List.of("method", "GET"));
        byte[] id = MessageDigest.getInstance("SHA-256").digest(json.writeValueAsString(
                List.of(0, pubkey, createdAt, 27235, tags, "")).getBytes(StandardCharsets.UTF_8));
        byte[] aux = new byte[32];
        new SecureRandom().nextBytes(aux);
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("id", HexFormat.of().formatHex(id));
        event.put("pubkey", pubkey);
        event.put("created_at", createdAt);
        event.put("kind", 27235);
        event.put("tags", tags);
        event.put("content", "");
        event.put("sig", HexFormat.of().formatHex(Schnorr.sign(id, secret, aux)));
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Nostr " + Base64.getEncoder().encodeToString(json.writeValueAsBytes(event)));
        return headers;
    }
}
