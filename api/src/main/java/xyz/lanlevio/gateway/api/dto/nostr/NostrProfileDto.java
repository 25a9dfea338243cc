package xyz.lanlevio.gateway.api.dto.nostr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Nostr user profile DTO.
 *
 * <p>Represents a Nostr profile (kind 0 metadata event) parsed into structured fields.</p>
 *
 * @param pubkey      User's public key
 * @param name        Username (short identifier)
 * @param displayName Display name (friendly name)
 * @param about       About/bio text
 * @param picture     Profile picture URL
 * @param banner      Banner image URL
 * @param website     Website URL
 * @param nip05       NIP-05 verification identifier
 * @param lud16       Lightning address (LUD-16)
 * @param eventId     Event ID of the profile event (for reference)
 * @param createdAt   Unix timestamp of profile update
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NostrProfileDto(
        String pubkey,
        String name,
        @JsonProperty("display_name") String displayName,
        String about,
        String picture,
        String banner,
        String website,
        String nip05,
        String lud16,
        @JsonProperty("event_id") String eventId,
        @JsonProperty("created_at") Long createdAt
) {

    /**
     * Create a profile with only pubkey (when no metadata is available).
     */
    public static NostrProfileDto minimal(String pubkey) {
        // All metadata fields are null, including eventId and createdAt. createdAt is a boxed Long
        // so it can be absent here.
        return new NostrProfileDto(pubkey, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Create a profile from an event and metadata.
     */
    public static NostrProfileDto fromEvent(NostrEventDto event, ProfileMetadata metadata) {
        // Pubkey, id and timestamp come from the event, the rest from the parsed metadata, and
        // both arguments must be non-null. This DTO serialises the timestamp as "created_at",
        // while NostrEventDto uses "createdAt".
        return new NostrProfileDto(
                event.pubkey(),
                metadata.name(),
                metadata.displayName(),
                metadata.about(),
                metadata.picture(),
                metadata.banner(),
                metadata.website(),
                metadata.nip05(),
                metadata.lud16(),
                event.id(),
                event.createdAt()
        );
    }

    /**
     * Intermediate record for parsing kind-0 content.
     */
    public record ProfileMetadata(
            String name,
            @JsonProperty("display_name") String displayName,
            String about,
            String picture,
            String banner,
            String website,
            String nip05,
            String lud16
    ) {}
}
