package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Response DTO for wallet sync status.
 *
 * <p>Serialized with Jackson using snake_case field names.</p>
 *
 * @param enabled whether wallet sync is enabled
 * @param lastSyncAt timestamp of last successful sync
 * @param lastSnapshotId identifier of the last synced snapshot
 * @param configuredRelays list of configured relay URLs
 * @param connectedRelays list of currently connected relay URLs
 * @param syncIntervalSeconds sync interval in seconds
 * @param autoSync whether automatic sync is enabled
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record WalletSyncStatusResponse(
        @JsonProperty("enabled") boolean enabled,
        @JsonProperty("last_sync_at") Instant lastSyncAt,
        @JsonProperty("last_snapshot_id") String lastSnapshotId,
        @JsonProperty("configured_relays") List<String> configuredRelays,
        @JsonProperty("connected_relays") List<String> connectedRelays,
        @JsonProperty("sync_interval_seconds") int syncIntervalSeconds,
        @JsonProperty("auto_sync") boolean autoSync
) {

    /**
     * Each relay list is copied on its own into an unmodifiable list. Either may be null, and
     * NON_NULL then omits it. A null entry in either list throws NullPointerException.
     */
    public WalletSyncStatusResponse {
        configuredRelays = configuredRelays == null ? null : List.copyOf(configuredRelays);
        connectedRelays = connectedRelays == null ? null : List.copyOf(connectedRelays);
    }

    /**
     * enabled, syncIntervalSeconds and autoSync are primitives, so NON_NULL always writes them.
     * Unset values appear as false or 0, not as missing keys.
     */
    @JsonProperty("enabled")
    @Override
    public boolean enabled() {
        return enabled;
    }

    @JsonProperty("last_sync_at")
    @Override
    public Instant lastSyncAt() {
        return lastSyncAt;
    }

    @JsonProperty("last_snapshot_id")
    @Override
    public String lastSnapshotId() {
        return lastSnapshotId;
    }

    @JsonProperty("configured_relays")
    @Override
    public List<String> configuredRelays() {
        return configuredRelays;
    }

    @JsonProperty("connected_relays")
    @Override
    public List<String> connectedRelays() {
        return connectedRelays;
    }

    /**
     * The value is in seconds and has no range check. For example, 300 means five minutes, and 0
     * is written as 0.
     */
    @JsonProperty("sync_interval_seconds")
    @Override
    public int syncIntervalSeconds() {
        return syncIntervalSeconds;
    }

    @JsonProperty("auto_sync")
    @Override
    public boolean autoSync() {
        return autoSync;
    }

    /**
     * Builder for {@link WalletSyncStatusResponse}.
     */
    public static class Builder {
        /**
         * Defaults are false, null and 0. A builder with nothing set reports sync disabled, no
         * relays and a zero interval.
         */
        private boolean enabled;
        private Instant lastSyncAt;
        private String lastSnapshotId;
        private List<String> configuredRelays;
        private List<String> connectedRelays;
        private int syncIntervalSeconds;
        private boolean autoSync;

        /**
         * Sets whether wallet sync is enabled.
         *
         * @param enabled true if sync is enabled
         * @return this builder
         */
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Sets the timestamp of the last sync.
         *
         * @param lastSyncAt the last sync timestamp
         * @return this builder
         */
        public Builder lastSyncAt(Instant lastSyncAt) {
            this.lastSyncAt = lastSyncAt;
            return this;
        }

        /**
         * Sets the ID of the last synced snapshot.
         *
         * @param lastSnapshotId the snapshot ID
         * @return this builder
         */
        public Builder lastSnapshotId(String lastSnapshotId) {
            this.lastSnapshotId = lastSnapshotId;
            return this;
        }

        /**
         * Sets the configured relay URLs.
         *
         * @param configuredRelays the list of configured relay URLs
         * @return this builder
         */
        public Builder configuredRelays(List<String> configuredRelays) {
            this.configuredRelays = configuredRelays;
            return this;
        }

        /**
         * Sets the connected relay URLs.
         *
         * @param connectedRelays the list of connected relay URLs
         * @return this builder
         */
        public Builder connectedRelays(List<String> connectedRelays) {
            this.connectedRelays = connectedRelays;
            return this;
        }

        /**
         * Sets the sync interval in seconds.
         *
         * @param syncIntervalSeconds the interval
         * @return this builder
         */
        public Builder syncIntervalSeconds(int syncIntervalSeconds) {
            this.syncIntervalSeconds = syncIntervalSeconds;
            return this;
        }

        /**
         * Sets whether automatic sync is enabled.
         *
         * @param autoSync true if auto-sync is enabled
         * @return this builder
         */
        public Builder autoSync(boolean autoSync) {
            this.autoSync = autoSync;
            return this;
        }

        /**
         * Builds the WalletSyncStatusResponse.
         *
         * @return the built response
         */
        public WalletSyncStatusResponse build() {
            // configuredRelays and connectedRelays are both List<String>, and enabled and autoSync
            // are both booleans. Swapping either pair compiles, so keep component order.
            return new WalletSyncStatusResponse(
                    enabled, lastSyncAt, lastSnapshotId, configuredRelays,
                    connectedRelays, syncIntervalSeconds, autoSync
            );
        }
    }

    /**
     * Creates a new builder for WalletSyncStatusResponse.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }
}
