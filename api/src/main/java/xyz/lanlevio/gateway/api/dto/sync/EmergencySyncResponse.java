package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response to an emergency sync request.
 *
 * @param accepted whether the sync message was accepted
 * @param reason the reason given with the response
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record EmergencySyncResponse(
        @JsonProperty("accepted")
        boolean accepted,

        @JsonProperty("reason")
        String reason
) {

    /**
     * Creates an accepted response.
     *
     * @param reason the reason given with the acceptance
     * @return an accepted EmergencySyncResponse
     */
    public static EmergencySyncResponse accepted(String reason) {
        // accepted and rejected differ only in the flag. Because of NON_NULL, a null reason is
        // left out of the JSON. accepted is always written because it is a primitive.
        return new EmergencySyncResponse(true, reason);
    }

    /**
     * Creates a rejected response with a reason.
     *
     * @param reason the reason for rejection
     * @return a rejected EmergencySyncResponse
     */
    public static EmergencySyncResponse rejected(String reason) {
        return new EmergencySyncResponse(false, reason);
    }
}
