package xyz.lanlevio.gateway.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * Request containing the relay list and its signed relay list event.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record RelayListUpdateRequest(
        @JsonProperty("relay_list")
        @Valid
        RelayListDto relayList,

        @NotNull(message = "relay_list_signed_event is required")
        @JsonProperty("relay_list_signed_event")
        @Valid
        SignedEventRequest relayListSignedEvent
) {
}
