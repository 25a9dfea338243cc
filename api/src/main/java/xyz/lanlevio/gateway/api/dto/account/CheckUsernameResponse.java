package xyz.lanlevio.gateway.api.dto.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response from checking username availability.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CheckUsernameResponse(
    @JsonProperty("username") String username,

    @JsonProperty("domain") String domain,

    @JsonProperty("nip05") String nip05,

    @JsonProperty("available") boolean available
) {
    /**
     * Creates a CheckUsernameResponse with computed NIP-05 identifier.
     *
     * @param username  the username
     * @param domain    the domain
     * @param available whether the username is available
     * @return the response with NIP-05
     */
    public static CheckUsernameResponse of(String username, String domain, boolean available) {
        String nip05 = username + "@" + domain;
        return new CheckUsernameResponse(username, domain, nip05, available);
    }
}
