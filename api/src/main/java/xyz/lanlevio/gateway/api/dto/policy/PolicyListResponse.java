/*
 * Carries one page of policy responses and its paging counts as JSON. The constructor stores an
 * unmodifiable copy of the list, and the two factories fill the counts either from the list itself
 * or from the caller's values.
 */
package xyz.lanlevio.gateway.api.dto.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response containing a list of policies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PolicyListResponse(
    /**
     * List of policies.
     */
    @JsonProperty("policies")
    List<PolicyResponse> policies,

    /**
     * Total number of policies (for pagination).
     */
    @JsonProperty("total")
    int total,

    /**
     * Current page number (1-based).
     */
    @JsonProperty("page")
    int page,

    /**
     * Page size.
     */
    @JsonProperty("page_size")
    int pageSize
) {

    public PolicyListResponse {
        // A null list stays null; otherwise List.copyOf makes an unmodifiable copy and throws on
        // any null element.
        policies = policies == null ? null : List.copyOf(policies);
    }

    public static PolicyListResponse of(List<PolicyResponse> policies) {
        // Treats the list as one whole page, so seven policies give total 7, page 1 and page size
        // 7; a null list throws here.
        return new PolicyListResponse(
            policies,
            policies.size(),
            1,
            policies.size()
        );
    }

    public static PolicyListResponse paginated(
            List<PolicyResponse> policies,
            int total,
            int page,
            int pageSize
    ) {
        return new PolicyListResponse(policies, total, page, pageSize);
    }
}
