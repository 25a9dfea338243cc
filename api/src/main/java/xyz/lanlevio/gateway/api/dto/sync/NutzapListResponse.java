/*
 * Describes one page of received nutzaps with the paging fields total, limit, offset and hasMore,
 * built directly or through the mutable Builder. Nothing here checks that hasMore agrees with
 * total, limit and offset, so the caller must set each one consistently.
 */
package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of received nutzaps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NutzapListResponse(
        @JsonProperty("nutzaps") List<NutzapResponse> nutzaps,
        @JsonProperty("total") int total,
        @JsonProperty("limit") int limit,
        @JsonProperty("offset") int offset,
        @JsonProperty("has_more") boolean hasMore
) {

    public NutzapListResponse {
        // Snapshots the list as unmodifiable; a null element throws NullPointerException, while a
        // null list stays null and is serialized as JSON null.
        nutzaps = nutzaps == null ? null : List.copyOf(nutzaps);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter returns this so calls chain. Unset fields keep their defaults: a null list,
     * zeros and false.
     */
    public static final class Builder {
        private List<NutzapResponse> nutzaps;
        private int total;
        private int limit;
        private int offset;
        private boolean hasMore;

        public Builder nutzaps(List<NutzapResponse> nutzaps) {
            this.nutzaps = nutzaps;
            return this;
        }

        public Builder total(int total) {
            this.total = total;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder hasMore(boolean hasMore) {
            this.hasMore = hasMore;
            return this;
        }

        /**
         * Each call makes a new record that copies the current list, so reusing the builder
         * afterwards does not alter records already built.
         */
        public NutzapListResponse build() {
            return new NutzapListResponse(nutzaps, total, limit, offset, hasMore);
        }
    }
}
