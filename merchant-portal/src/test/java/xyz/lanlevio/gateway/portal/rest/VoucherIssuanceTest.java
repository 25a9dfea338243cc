/*
 * Issues vouchers through the portal's voucher endpoint and compares the results with what the
 * wallet fake recorded in UpstreamFakes.VOUCHERS. The wallet's rules set by UpstreamFakes drive
 * the outcomes: the 100_000 single-voucher cap with its advised split, the 512-character memo
 * limit, and issuance limits for EUR only. The tests cover a normal issue of two vouchers, limits
 * that are present or absent, a split the portal performs, refusals it passes back, and a device
 * permission scoped to another pubkey.
 */
package xyz.lanlevio.gateway.portal.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;

/** Voucher issuance and issuance limits, served by the customer wallet. */
class VoucherIssuanceTest extends PortalTest {

    @Test
    void merchantIssuesAVoucherFromTheWallet() {
        String pubkey = newPubkey();
        HttpHeaders headers = merchant(pubkey);
        headers.set("Idempotency-Key", "order-1");

        ResponseEntity<String> created = call(HttpMethod.POST, "/api/v1/portal/vouchers", headers,
                Map.of("face_value_minor", 500, "currency", "EUR", "quantity", 2, "memo", "thanks"));

        assertThat(created.getStatusCode().value()).isEqualTo(201);
        JsonNode items = read(created).path("items");
        assertThat(items).hasSize(2);
        for (JsonNode item : items) {
            VoucherResponse issued = UpstreamFakes.VOUCHERS.get(item.path("voucher_id").asText());
            assertThat(issued.issuerId()).isEqualTo(pubkey);
            // Each returned token has to be the one the wallet minted for that voucher id, and the
            // issuer has to be the signed-in merchant.
            assertThat(item.path("token").asText()).isEqualTo(issued.token());
        }
    }

    @Test
    void issuanceLimitsComeFromTheWalletOrAreAbsent() {
        HttpHeaders headers = merchant(newPubkey());

        ResponseEntity<String> eur = call(HttpMethod.GET, "/api/v1/portal/vouchers/issuance-limits?currency=EUR", headers, null);
        assertThat(eur.getStatusCode().value()).isEqualTo(200);
        // max_single_minor carries over the wallet's single-voucher cap from its EUR limits.
        assertThat(read(eur).path("max_single_minor").asLong()).isEqualTo(UpstreamFakes.MAX_SINGLE_VOUCHER);

        assertThat(call(HttpMethod.GET, "/api/v1/portal/vouchers/issuance-limits?currency=JPY", headers, null)
                .getStatusCode().value()).isEqualTo(204);
    }

    @Test
    void aFaceValueTheWalletRefusesAsTooLargeIsSplitAsAdvised() {
        ResponseEntity<String> created = call(HttpMethod.POST, "/api/v1/portal/vouchers", merchant(newPubkey()),
                Map.of("face_value_minor", 250_000, "currency", "EUR", "quantity", 1));

        assertThat(created.getStatusCode().value()).isEqualTo(201);
        JsonNode items = read(created).path("items");
        assertThat(items).hasSize(3);
        assertThat(StreamSupport.stream(items.spliterator(), false)
                .mapToLong(item -> item.path("face_value_minor").asLong()).sum()).isEqualTo(250_000);
    }

    @Test
    void aSplitBeyondEightPartsIsPassedBackAsTheWalletsRefusal() {
        assertThat(call(HttpMethod.POST, "/api/v1/portal/vouchers", merchant(newPubkey()),
                Map.of("face_value_minor", 900_001, "currency", "EUR", "quantity", 1)).getStatusCode().value())
                .isEqualTo(400);
    }

    @Test
    void aVoucherTheWalletRefusesIsNotIssued() {
        assertThat(call(HttpMethod.POST, "/api/v1/portal/vouchers", merchant(newPubkey()),
                Map.of("face_value_minor", 500, "currency", "EUR", "quantity", 1, "memo", "x".repeat(600)))
                .getStatusCode().is2xxSuccessful()).isFalse();
    }

    @Test
    void aDeviceEnrolledForAnotherStallCannotIssue() {
        assertThat(call(HttpMethod.POST, "/api/v1/portal/vouchers",
                merchant(newPubkey(), "voucher:issue:" + newPubkey()),
                Map.of("face_value_minor", 500, "currency", "EUR", "quantity", 1)).getStatusCode().value())
                .isEqualTo(501);
    }
}
