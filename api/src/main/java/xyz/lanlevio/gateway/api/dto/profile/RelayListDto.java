package xyz.lanlevio.gateway.api.dto.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Nested DTO for relay list data, representing the "r" tags in NIP-65 relay lists.
 *
 * <p>This DTO contains the read and write relay URL lists as specified in the
 * relay list metadata. Both lists are immutable after construction via the
 * compact constructor.
 *
 * @param read  list of read relay URLs; defaults to empty list if null
 * @param write list of write relay URLs; defaults to empty list if null
 * @see RelayListUpdateRequest
 * @see RelayListResponse
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RelayListDto(
        @JsonProperty("read") List<String> read,
        @JsonProperty("write") List<String> write
) {
    /**
     * Compact constructor ensuring immutable lists.
     *
     * <ul>
     *   <li>Null values are replaced with empty lists.</li>
     *   <li>Collections are stored as {@link List#copyOf} defensive copies
     *       so callers cannot mutate the internal state.</li>
     * </ul>
     */
    public RelayListDto {
        // Null becomes an empty list, so callers can iterate without a null check. A null URL
        // entry makes List.copyOf throw NullPointerException.
        read = read == null ? List.of() : List.copyOf(read);
        // This follows the same rule as read. The write list is never null after construction, and
        // entry order is kept.
        write = write == null ? List.of() : List.copyOf(write);
    }
}
