/*
 * Describes one signing policy with its rules, expiry and client count. NON_NULL drops null fields
 * from the JSON, while active and clientCount are primitives and are always written.
 */
package xyz.lanlevio.gateway.api.dto.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * A signing policy with its rules.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PolicyResponse(
    @JsonProperty("id")
    String id,

    @JsonProperty("name")
    String name,

    @JsonProperty("description")
    String description,

    @JsonProperty("rules")
    List<PolicyRuleDto> rules,

    @JsonProperty("active")
    boolean active,

    @JsonProperty("created_at")
    Instant createdAt,

    @JsonProperty("expires_at")
    Instant expiresAt,

    @JsonProperty("client_count")
    int clientCount
) {

    public PolicyResponse {
        // List.copyOf makes rules an unmodifiable snapshot, so later changes to the caller's list
        // do not show through. A null element throws NullPointerException. A null list stays null
        // and is then omitted.
        rules = rules == null ? null : List.copyOf(rules);
    }
}
