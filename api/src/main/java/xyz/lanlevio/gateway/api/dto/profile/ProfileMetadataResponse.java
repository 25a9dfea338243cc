package xyz.lanlevio.gateway.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Response DTO for user profile metadata (kind 0).
 *
 * <p>All fields except the pubkey may be null if not set.
 *
 * @param pubkey  the subject's 64-character lowercase hex-encoded public key
 * @param name    display name or nickname (may be null)
 * @param about   bio or description (may be null)
 * @param picture profile picture URL (may be null)
 * @param nip05   NIP-05 identifier, e.g., "user@example.com" (may be null)
 * @param lud16   Lightning address for zaps, e.g., "user@example.com" (may be null)
 * @param banner  banner image URL (may be null)
 * @param website website URL (may be null)
 * @param merchant whether this profile represents a merchant
 * @see ProfileMetadataRequest
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ProfileMetadataResponse(
        String pubkey,
        String name,
        String about,
        String picture,
        String nip05,
        String lud16,
        String banner,
        String website,
        Boolean merchant
) {
}
