package xyz.lanlevio.gateway.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.Size;

/**
 * Request DTO for creating or updating user profile metadata (kind 0).
 *
 * <p>All fields are optional.
 *
 * <p>Validation rules enforced via Bean Validation annotations:
 * <ul>
 *   <li>{@code name} - optional display name (max 100 chars)</li>
 *   <li>{@code about} - optional bio/description (max 1000 chars)</li>
 *   <li>{@code picture} - optional profile picture URL (max 500 chars)</li>
 *   <li>{@code nip05} - optional NIP-05 identifier, e.g., "user@example.com" (max 100 chars)</li>
 *   <li>{@code lud16} - optional Lightning address for zaps, e.g., "user@example.com" (max 100 chars)</li>
 *   <li>{@code banner} - optional banner image URL (max 500 chars)</li>
 *   <li>{@code website} - optional website URL (max 500 chars)</li>
 *   <li>{@code merchant} - optional merchant flag</li>
 * </ul>
 *
 * @param name            display name or nickname
 * @param about           bio or description
 * @param picture         profile picture URL
 * @param nip05           NIP-05 identifier (user@domain format)
 * @param lud16           Lightning address for zaps (user@domain format)
 * @param banner          banner image URL
 * @param website         website URL
 * @param merchant        whether this profile represents a merchant
 * @see ProfileMetadataResponse
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ProfileMetadataRequest(

        @Size(max = 100, message = "Name must be at most 100 characters")
        String name,

        @Size(max = 1000, message = "About must be at most 1000 characters")
        String about,

        @Size(max = 500, message = "Picture URL must be at most 500 characters")
        String picture,

        @Size(max = 100, message = "NIP-05 identifier must be at most 100 characters")
        String nip05,

        @Size(max = 100, message = "Lightning address must be at most 100 characters")
        String lud16,

        @Size(max = 500, message = "Banner URL must be at most 500 characters")
        String banner,

        @Size(max = 500, message = "Website URL must be at most 500 characters")
        String website,

        Boolean merchant
) {
}
