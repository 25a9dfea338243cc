/*
 * Exercises the policies API through PortalTest's edge-proxy headers: one merchant creates, lists,
 * fetches and deletes a policy, and a second merchant is kept away from it. Every create sends the
 * same POLICY body, which holds a single ALLOW rule. Each test makes fresh pubkeys, so a list is
 * checked only for containing or lacking the new id, never for its exact contents.
 */
package xyz.lanlevio.gateway.portal.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class PolicyJobsTest extends PortalTest {

    /**
     * Sent as the JSON body of each create; the tests read the returned id and the name back from
     * later responses.
     */
    private static final Map<String, Object> POLICY = Map.of(
            "name", "sign-zaps",
            "description", "zaps only",
            "rules", List.of(Map.of("type", "ALLOW", "event_kind", 9734)));

    @Test
    void merchantCreatesListsGetsAndDeletesOwnPolicy() {
        HttpHeaders owner = merchant(newPubkey());

        ResponseEntity<String> created = call(HttpMethod.POST, "/api/v1/policies", owner, POLICY);
        assertThat(created.getStatusCode().value()).isEqualTo(201);
        String id = read(created).path("id").asText();

        JsonNode list = read(call(HttpMethod.GET, "/api/v1/policies", owner, null));
        assertThat(list.toString()).contains(id);
        assertThat(read(call(HttpMethod.GET, "/api/v1/policies/" + id, owner, null)).path("name").asText())
                .isEqualTo("sign-zaps");

        assertThat(call(HttpMethod.DELETE, "/api/v1/policies/" + id, owner, null).getStatusCode().value())
                .isEqualTo(204);
        // After the 204 delete, the id no longer appears in the owner's list.
        assertThat(read(call(HttpMethod.GET, "/api/v1/policies", owner, null)).toString()).doesNotContain(id);
    }

    @Test
    void anotherMerchantCannotSeeOrDeleteThePolicy() {
        HttpHeaders owner = merchant(newPubkey());
        HttpHeaders other = merchant(newPubkey());
        String id = read(call(HttpMethod.POST, "/api/v1/policies", owner, POLICY)).path("id").asText();

        assertThat(read(call(HttpMethod.GET, "/api/v1/policies", other, null)).toString()).doesNotContain(id);
        // The other merchant's get and delete only have to fail with a non-2xx status; the exact
        // code is left open. The owner's get that follows, answering 200, shows the delete did not
        // happen.
        assertThat(call(HttpMethod.GET, "/api/v1/policies/" + id, other, null).getStatusCode().is2xxSuccessful())
                .isFalse();
        assertThat(call(HttpMethod.DELETE, "/api/v1/policies/" + id, other, null).getStatusCode().is2xxSuccessful())
                .isFalse();
        assertThat(call(HttpMethod.GET, "/api/v1/policies/" + id, owner, null).getStatusCode().value()).isEqualTo(200);
    }
}
