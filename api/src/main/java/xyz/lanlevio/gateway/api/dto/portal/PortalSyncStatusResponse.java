/*
 * Reports the sync state of portal data as JSON, leaving null fields out. Three factories build
 * the READY, BACKFILLING and FAILED shapes, and each fills only the fields that fit its state.
 */
package xyz.lanlevio.gateway.api.dto.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Portal sync status.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PortalSyncStatusResponse(
        @JsonProperty("state")
        String state,
        @JsonProperty("snapshot_at")
        Instant snapshotAt,
        @JsonProperty("last_synced_at")
        Instant lastSyncedAt,
        @JsonProperty("progress_pct")
        Integer progressPct,
        @JsonProperty("retry_after_seconds")
        Integer retryAfterSeconds
) {
    public static final String STATE_READY = "READY";
    public static final String STATE_BACKFILLING = "BACKFILLING";
    public static final String STATE_FAILED = "FAILED";

    public static PortalSyncStatusResponse ready(Instant snapshotAt) {
        // Ready reports full progress and uses the one snapshot time for both the snapshot and
        // last-synced fields.
        return new PortalSyncStatusResponse(STATE_READY, snapshotAt, snapshotAt, 100, null);
    }

    public static PortalSyncStatusResponse backfilling(int progressPct, int retryAfterSeconds) {
        // Both times stay null, so the JSON holds only the state, progress and retry delay.
        return new PortalSyncStatusResponse(STATE_BACKFILLING, null, null, progressPct, retryAfterSeconds);
    }

    public static PortalSyncStatusResponse failed(int retryAfterSeconds) {
        // Only the state and retry delay are serialized.
        return new PortalSyncStatusResponse(STATE_FAILED, null, null, null, retryAfterSeconds);
    }
}
