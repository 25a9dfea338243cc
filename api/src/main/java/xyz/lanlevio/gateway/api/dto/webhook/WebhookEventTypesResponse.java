package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Response DTO for available webhook event types.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record WebhookEventTypesResponse(
        @JsonProperty("event_types")
        List<WebhookEventTypeInfo> eventTypes,

        @JsonProperty("categories")
        Map<String, List<WebhookEventTypeInfo>> categories
) {

    /**
     * Creates a new WebhookEventTypesResponse.
     *
     * @param eventTypes list of all event types
     * @param categories map of category to event types
     */
    public WebhookEventTypesResponse {
        // Copies hold the lists by reference. The infos inside are records, so nothing further
        // needs copying.
        eventTypes = eventTypes == null ? null : List.copyOf(eventTypes);
        // Map.copyOf throws on null keys or values, and its iteration order is unspecified.
        // Category order in the JSON may therefore vary between runs.
        categories = categories == null ? null : Map.copyOf(categories);
    }

    /**
     * Creates a response from all valid event types.
     *
     * @return the response
     */
    public static WebhookEventTypesResponse all() {
        // One entry per enum constant, in declaration order.
        List<WebhookEventTypeInfo> allTypes = Arrays.stream(WebhookEventType.values())
                .map(WebhookEventTypeInfo::from)
                .toList();

        // Within each category, groupingBy keeps the declaration order of the source list.
        Map<String, List<WebhookEventTypeInfo>> grouped = allTypes.stream()
                .collect(Collectors.groupingBy(WebhookEventTypeInfo::category));

        return new WebhookEventTypesResponse(allTypes, grouped);
    }
}
