/*
 * Drives the portal's Nostr HTTP auth over a real port. No credentials give 401. A signed kind
 * 27235 event from a pubkey added to UpstreamFakes.MERCHANTS gives 200, and the same kind of
 * signature from a pubkey not added gives 403.
 */
package xyz.lanlevio.gateway.portal.rest;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Base64;
import java.util.HexFormat;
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
        // This line is the only difference from the 403 case below.
        UpstreamFakes.MERCHANTS.add(pubkey);

        assertThat(call(HttpMethod.GET, "/api/v1/portal/campaigns", signed(secret, pubkey, "/api/v1/portal/campaigns"), null)
                .getStatusCode().value()).isEqualTo(200);
    }

    @Test
    void nip98CustomerWithoutCouponIssueIsForbidden() throws Exception {
        byte[] secret = Schnorr.generatePrivateKey();
        String pubkey = HexFormat.of().formatHex(Schnorr.genPubKey(secret));

        // 403 rather than 401 shows the signature was accepted and only the authority was missing.
        assertThat(call(HttpMethod.GET, "/api/v1/portal/campaigns", signed(secret, pubkey, "/api/v1/portal/campaigns"), null)
                .getStatusCode().value()).isEqualTo(403);
    }

    private HttpHeaders signed(byte[] secret, String pubkey, String path) throws Exception {
        // The u tag carries the absolute URL with the live port, and the method tag is fixed to
        // GET. These headers therefore fit only a GET to that path.
        Map<String, Object> event = VoucherLedger.signed(secret, pubkey, 27235,
                List.of(List.of("u", "http://localhost:" + port + path), List.of("method", "GET")), "");
        HttpHeaders headers = new HttpHeaders();
        // The event JSON is Base64-encoded and sent after the Nostr scheme word.
        headers.set("Authorization", "Nostr " + Base64.getEncoder().encodeToString(json.writeValueAsBytes(event)));
        return headers;
    }
}
