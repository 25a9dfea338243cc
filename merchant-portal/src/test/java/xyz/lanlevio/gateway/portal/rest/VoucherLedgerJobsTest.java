/*
 * Publishes vouchers into a fresh VoucherLedger, then calls the portal endpoints with merchant
 * headers built from that ledger's pubkey and checks what comes back. The endpoints covered are
 * list, status filter, CSV export, detail, retry-burn, revoke, sync status and the dashboard
 * views. Each test uses its own ledger and its own voucher-id prefix. Apart from the HTTP
 * responses, the revoke test also reads UpstreamFakes.VOUCHERS.
 */
package xyz.lanlevio.gateway.portal.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;

/** Voucher list, export, detail, revoke and retry-burn, and the dashboard, read from the relay ledger. */
class VoucherLedgerJobsTest extends PortalTest {

    @Test
    void merchantListsExportsInspectsAndRevokesLedgerVouchers() throws Exception {
        VoucherLedger ledger = new VoucherLedger();
        // Every voucher in this test expires three days from now.
        Instant soon = Instant.now().plus(3, ChronoUnit.DAYS);
        ledger.publish("v-open", 500, "ISSUED", soon, "=1+1");
        ledger.publish("v-spent", 700, "REDEEMED", soon, null);
        // Only v-open is placed in UpstreamFakes.VOUCHERS, with the ledger's pubkey as issuer. The
        // detail, retry-burn and revoke calls below all target v-open.
        UpstreamFakes.VOUCHERS.put("v-open", VoucherResponse.builder().voucherId("v-open").faceValue(500)
                .faceUnit("EUR").issuerId(ledger.pubkey).status("ISSUED").issuedAt(Instant.now()).build());
        HttpHeaders merchant = merchant(ledger.pubkey);

        assertThat(read(call(HttpMethod.GET, "/api/v1/portal/vouchers", merchant, null)).path("items")).hasSize(2);
        JsonNode redeemed = read(call(HttpMethod.GET, "/api/v1/portal/vouchers?status=REDEEMED", merchant, null));
        assertThat(redeemed.path("items")).hasSize(1);
        assertThat(redeemed.path("items").get(0).path("voucher_id").asText()).isEqualTo("v-spent");
        // v-spent was published with null as its last argument, and its item is expected to have
        // no memo key at all.
        assertThat(redeemed.path("items").get(0).has("memo")).isFalse();

        ResponseEntity<String> csv = call(HttpMethod.GET, "/api/v1/portal/vouchers/export.csv", merchant, null);
        // Two vouchers give three lines. The last field of v-open starts with an apostrophe before
        // =1+1, so a spreadsheet shows it as text instead of evaluating it.
        assertThat(csv.getBody().lines()).hasSize(3).anyMatch(line -> line.startsWith("v-open,500,EUR,ISSUED,")
                && line.endsWith(",'=1+1"));

        assertThat(read(call(HttpMethod.GET, "/api/v1/portal/vouchers/v-open", merchant, null)).path("status").asText())
                .isEqualTo("ISSUED");
        // In this setup, retry-burn on v-open is expected to answer with burn_status
        // "unavailable".
        assertThat(read(call(HttpMethod.POST, "/api/v1/portal/vouchers/v-open/retry-burn", merchant, null))
                .path("burn_status").asText()).isEqualTo("unavailable");

        ResponseEntity<String> revoked = call(HttpMethod.POST, "/api/v1/portal/vouchers/v-open/revoke", merchant, null);
        assertThat(read(revoked).path("status").asText()).isEqualTo("REVOKED");
        // The revoke must change the upstream fake's stored status, not only the portal response.
        assertThat(UpstreamFakes.VOUCHERS.get("v-open").status()).isEqualTo("REVOKED");
    }

    @Test
    void anotherMerchantsLedgerIsNotShown() throws Exception {
        VoucherLedger ledger = new VoucherLedger();
        ledger.publish("v-theirs", 500, "ISSUED", Instant.now().plus(3, ChronoUnit.DAYS), null);

        // newPubkey() gives a merchant whose pubkey differs from the ledger's, so v-theirs must
        // not appear in that merchant's list.
        assertThat(read(call(HttpMethod.GET, "/api/v1/portal/vouchers", merchant(newPubkey()), null)).path("items"))
                .isEmpty();
    }

    @Test
    void dashboardSummarisesTheLedger() throws Exception {
        VoucherLedger ledger = new VoucherLedger();
        Instant soon = Instant.now().plus(3, ChronoUnit.DAYS);
        ledger.publish("d-open", 500, "ISSUED", soon, null);
        ledger.publish("d-spent", 700, "REDEEMED", soon, null);
        ledger.publish("d-void", 900, "REVOKED", soon, null);
        HttpHeaders merchant = merchant(ledger.pubkey);

        assertThat(call(HttpMethod.GET, "/api/v1/portal/sync-status", merchant, null).getStatusCode().value())
                .isEqualTo(200);
        // The second sync-status call reads the body. The state is expected to be BACKFILLING
        // here.
        assertThat(read(call(HttpMethod.GET, "/api/v1/portal/sync-status", merchant, null)).path("state").asText())
                .isEqualTo("BACKFILLING");
        // The dashboard root answers 202, while its status, activity, expiring and composite views
        // are read below.
        assertThat(call(HttpMethod.GET, "/api/v1/portal/dashboard", merchant, null).getStatusCode().value())
                .isEqualTo(202);

        JsonNode status = read(call(HttpMethod.GET, "/api/v1/portal/dashboard/status", merchant, null));
        // One voucher each is ISSUED, REDEEMED and REVOKED, so each of the three counts is 1.
        assertThat(status.path("active").asInt()).isEqualTo(1);
        assertThat(status.path("redeemed").asInt()).isEqualTo(1);
        assertThat(status.path("revoked").asInt()).isEqualTo(1);

        JsonNode day = read(call(HttpMethod.GET, "/api/v1/portal/dashboard/activity", merchant, null)).path("series").get(0);
        assertThat(day.path("date").asText()).isEqualTo(LocalDate.now(ZoneOffset.UTC).toString());
        assertThat(day.path("issued").asInt()).isEqualTo(2);
        assertThat(day.path("redeemed").asInt()).isEqualTo(1);

        JsonNode expiring = read(call(HttpMethod.GET, "/api/v1/portal/dashboard/expiring", merchant, null));
        // All three vouchers share the same expiry three days out, yet exactly one is expected in
        // this list.
        assertThat(expiring.path("vouchers")).hasSize(1);

        JsonNode composite = read(call(HttpMethod.GET, "/api/v1/portal/dashboard/composite?currency=EUR", merchant, null));
        assertThat(composite.path("dashboard").path("value_issued_minor").asLong()).isEqualTo(1400);
        assertThat(composite.path("liability").path("currency").asText()).isEqualTo("EUR");
        // The alerts must name both the expiring and the revoked vouchers.
        assertThat(composite.path("alerts").toString()).contains("expiring_vouchers", "revoked_vouchers");
    }

    @Test
    void outstandingLiabilityIsTheUnredeemedValue() throws Exception {
        VoucherLedger ledger = new VoucherLedger();
        Instant soon = Instant.now().plus(3, ChronoUnit.DAYS);
        ledger.publish("l-open", 500, "ISSUED", soon, null);
        ledger.publish("l-spent", 700, "REDEEMED", soon, null);

        JsonNode composite = read(call(HttpMethod.GET, "/api/v1/portal/dashboard/composite?currency=EUR",
                merchant(ledger.pubkey), null));
        // Of 500 ISSUED and 700 REDEEMED, only the 500 counts as outstanding.
        assertThat(composite.path("liability").path("outstanding_value_minor").asLong()).isEqualTo(500);
    }
}
