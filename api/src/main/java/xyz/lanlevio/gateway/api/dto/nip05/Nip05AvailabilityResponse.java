package xyz.lanlevio.gateway.api.dto.nip05;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response indicating NIP-05 username availability for a domain.
 *
 * @param nip05 The full NIP-05 identifier checked
 * @param available Whether the username is available for registration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Nip05AvailabilityResponse(
        @JsonProperty("nip05")
        String nip05,

        @JsonProperty("available")
        boolean available
) {

    /**
     * Creates a response indicating the name is available.
     *
     * @param nip05 The full NIP-05 identifier
     * @return Response with available = true
     */
    public static Nip05AvailabilityResponse available(String nip05) {
        // The identifier is passed through without format checks; "available" is a primitive and
        // is always present.
        return new Nip05AvailabilityResponse(nip05, true);
    }

    /**
     * Creates a response indicating the name is taken.
     *
     * @param nip05 The full NIP-05 identifier
     * @return Response with available = false
     */
    public static Nip05AvailabilityResponse taken(String nip05) {
        // Same as available(), only with the flag false.
        return new Nip05AvailabilityResponse(nip05, false);
    }
}
