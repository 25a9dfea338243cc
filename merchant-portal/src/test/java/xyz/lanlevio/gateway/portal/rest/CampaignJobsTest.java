/*
 * Exercises the campaign endpoints over HTTP as a merchant. It covers the full create, list,
 * update, fetch, performance and delete path and the CSV export of a formula-like name. It also
 * checks that names are unique per merchant, that campaigns are hidden from other merchants and
 * that an end date before the start is refused.
 */
package xyz.lanlevio.gateway.portal.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class CampaignJobsTest extends PortalTest {

    /**
     * Builds the snake_case request body. Only the name and dates vary, and the other fields are
     * fixed.
     */
    private static Map<String, Object> campaign(String name, LocalDate start, LocalDate end) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", name);
        body.put("description", "spring sale");
        body.put("start_date", start.toString());
        body.put("end_date", end.toString());
        body.put("default_face_value_minor", 500);
        body.put("default_expiry_days", 30);
        return body;
    }

    @Test
    void merchantRunsACampaignFromCreateToDelete() {
        HttpHeaders owner = merchant(newPubkey());
        LocalDate today = LocalDate.now();

        ResponseEntity<String> created = call(HttpMethod.POST, "/api/v1/portal/campaigns", owner,
                campaign("Spring", today, today.plusDays(10)));
        assertThat(created.getStatusCode().value()).isEqualTo(201);
        String id = read(created).path("id").asText();

        JsonNode list = read(call(HttpMethod.GET, "/api/v1/portal/campaigns", owner, null));
        assertThat(list.path("items")).hasSize(1);
        assertThat(list.path("items").get(0).path("status").asText()).isEqualTo("ACTIVE");

        // Moving the start to five days ahead changes the status from ACTIVE, which a start of
        // today gave, to UPCOMING when fetched below.
        ResponseEntity<String> updated = call(HttpMethod.PUT, "/api/v1/portal/campaigns/" + id, owner,
                campaign("Summer", today.plusDays(5), today.plusDays(20)));
        assertThat(updated.getStatusCode().value()).isEqualTo(200);
        JsonNode fetched = read(call(HttpMethod.GET, "/api/v1/portal/campaigns/" + id, owner, null));
        assertThat(fetched.path("name").asText()).isEqualTo("Summer");
        assertThat(fetched.path("status").asText()).isEqualTo("UPCOMING");

        assertThat(call(HttpMethod.GET, "/api/v1/portal/campaigns/" + id + "/performance", owner, null)
                .getStatusCode().value()).isEqualTo(200);

        assertThat(call(HttpMethod.DELETE, "/api/v1/portal/campaigns/" + id, owner, null).getStatusCode().value())
                .isEqualTo(204);
        // After the 204 the campaign is gone from the owner's list, not only from its own URL.
        assertThat(read(call(HttpMethod.GET, "/api/v1/portal/campaigns", owner, null)).path("items")).isEmpty();
    }

    @Test
    void csvExportNeutralisesFormulasAndQuotesFields() {
        HttpHeaders owner = merchant(newPubkey());
        // Traced through CsvSafe.field, the name starts with = and so gets an apostrophe. It then
        // holds quotes and a comma, so it is quoted with each inner quote doubled, giving
        // "'=HYPERLINK(""x""), now".
        String id = read(call(HttpMethod.POST, "/api/v1/portal/campaigns", owner,
                campaign("=HYPERLINK(\"x\"), now", LocalDate.now(), LocalDate.now()))).path("id").asText();

        ResponseEntity<String> csv = call(HttpMethod.GET, "/api/v1/portal/campaigns/" + id + "/export.csv", owner, null);

        assertThat(csv.getStatusCode().value()).isEqualTo(200);
        // skip(1) passes the header row. A start and end of today give ACTIVE.
        assertThat(csv.getBody().lines().skip(1).findFirst().orElseThrow())
                .startsWith(id + ",\"'=HYPERLINK(\"\"x\"\"), now\",ACTIVE,");
    }

    @Test
    void campaignNamesAreUniquePerMerchantAndCampaignsStayPrivate() {
        HttpHeaders owner = merchant(newPubkey());
        HttpHeaders other = merchant(newPubkey());
        LocalDate today = LocalDate.now();
        String id = read(call(HttpMethod.POST, "/api/v1/portal/campaigns", owner,
                campaign("Launch", today, today))).path("id").asText();

        // Only a non-2xx result is required, so the test holds whatever error status a duplicate
        // maps to.
        assertThat(call(HttpMethod.POST, "/api/v1/portal/campaigns", owner, campaign("Launch", today, today))
                .getStatusCode().is2xxSuccessful()).isFalse();
        assertThat(call(HttpMethod.POST, "/api/v1/portal/campaigns", other, campaign("Launch", today, today))
                .getStatusCode().value()).isEqualTo(201);
        // The other merchant could reuse the name, yet still can't fetch the owner's campaign by
        // its id.
        assertThat(call(HttpMethod.GET, "/api/v1/portal/campaigns/" + id, other, null)
                .getStatusCode().is2xxSuccessful()).isFalse();
        // An end date one day before the start must be refused.
        assertThat(call(HttpMethod.POST, "/api/v1/portal/campaigns", owner,
                campaign("Backwards", today, today.minusDays(1))).getStatusCode().is2xxSuccessful()).isFalse();
    }
}
