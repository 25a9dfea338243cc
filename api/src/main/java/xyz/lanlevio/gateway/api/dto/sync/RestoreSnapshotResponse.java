package xyz.lanlevio.gateway.api.dto.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response DTO for wallet restore.
 *
 * <p>Serialized with Jackson using snake_case field names (e.g., {@code restored_from_event}).</p>
 *
 * @param success whether restoration succeeded
 * @param restoredFromEvent event ID restored from
 * @param snapshotCreatedAt timestamp when snapshot was created
 * @param proofsRestored number of proofs restored
 * @param message optional status/error message
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record RestoreSnapshotResponse(
        @JsonProperty("success") boolean success,
        @JsonProperty("restored_from_event") String restoredFromEvent,
        @JsonProperty("snapshot_created_at") Instant snapshotCreatedAt,
        @JsonProperty("proofs_restored") int proofsRestored,
        @JsonProperty("message") String message
) {

    /**
     * success and proofsRestored are primitives, so NON_NULL always writes them. A failed restore
     * still carries "success": false and "proofs_restored": 0.
     */
    @JsonProperty("success")
    @Override
    public boolean success() {
        return success;
    }

    @JsonProperty("restored_from_event")
    @Override
    public String restoredFromEvent() {
        return restoredFromEvent;
    }

    @JsonProperty("snapshot_created_at")
    @Override
    public Instant snapshotCreatedAt() {
        return snapshotCreatedAt;
    }

    @JsonProperty("proofs_restored")
    @Override
    public int proofsRestored() {
        return proofsRestored;
    }

    @JsonProperty("message")
    @Override
    public String message() {
        return message;
    }

    /**
     * Builder for {@link RestoreSnapshotResponse}.
     */
    public static class Builder {
        /**
         * Defaults are false and 0. A builder used without success(true) therefore describes a
         * failed restore with no proofs.
         */
        private boolean success;
        private String restoredFromEvent;
        private Instant snapshotCreatedAt;
        private int proofsRestored;
        private String message;

        /**
         * Sets whether the restore was successful.
         *
         * @param success true if restoration succeeded
         * @return this builder
         */
        public Builder success(boolean success) {
            this.success = success;
            return this;
        }

        /**
         * Sets the event ID that was restored from.
         *
         * @param restoredFromEvent the event ID
         * @return this builder
         */
        public Builder restoredFromEvent(String restoredFromEvent) {
            this.restoredFromEvent = restoredFromEvent;
            return this;
        }

        /**
         * Sets the timestamp when the snapshot was created.
         *
         * @param snapshotCreatedAt the creation time
         * @return this builder
         */
        public Builder snapshotCreatedAt(Instant snapshotCreatedAt) {
            this.snapshotCreatedAt = snapshotCreatedAt;
            return this;
        }

        /**
         * Sets the number of proofs restored.
         *
         * @param proofsRestored the count of restored proofs
         * @return this builder
         */
        public Builder proofsRestored(int proofsRestored) {
            // No range check is made. A negative count is passed through as given.
            this.proofsRestored = proofsRestored;
            return this;
        }

        /**
         * Sets an optional status message.
         *
         * @param message the message
         * @return this builder
         */
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Builds the RestoreSnapshotResponse.
         *
         * @return the built response
         */
        public RestoreSnapshotResponse build() {
            // Arguments follow component order. restoredFromEvent and message are both Strings, so
            // swapping them compiles.
            return new RestoreSnapshotResponse(
                    success, restoredFromEvent, snapshotCreatedAt, proofsRestored, message
            );
        }
    }

    /**
     * Creates a new builder for RestoreSnapshotResponse.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }
}
