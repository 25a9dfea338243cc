/*
 * Describes a registered webhook for API responses: its endpoint, subscribed event names, enabled
 * flag, timestamps and nested delivery counts, serialized with snake_case keys. Instances come
 * either from the canonical constructor or from a fluent Builder whose setters only store values
 * and whose build passes them all to that constructor, so the event-list copying applies on both
 * paths. DeliveryStats is a nested record with its own builder and an all-zero factory.
 */
package xyz.lanlevio.gateway.api.dto.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * Response DTO for webhook information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record WebhookResponse(
        @JsonProperty("id")
        String id,

        @JsonProperty("url")
        String url,

        @JsonProperty("events")
        List<String> events,

        @JsonProperty("description")
        String description,

        @JsonProperty("enabled")
        boolean enabled,

        @JsonProperty("created_at")
        Instant createdAt,

        @JsonProperty("updated_at")
        Instant updatedAt,

        @JsonProperty("last_delivery_at")
        Instant lastDeliveryAt,

        @JsonProperty("delivery_stats")
        DeliveryStats deliveryStats
) {

    /**
     * Creates a new WebhookResponse.
     *
     * @param id webhook ID
     * @param url webhook URL
     * @param events subscribed events
     * @param description description
     * @param enabled enabled status
     * @param createdAt creation timestamp
     * @param updatedAt update timestamp
     * @param lastDeliveryAt last delivery timestamp
     * @param deliveryStats delivery statistics
     */
    public WebhookResponse {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's or the
        // builder's list do not show in the response; it throws NullPointerException on a null
        // element, while a null list stays null.
        events = events == null ? null : List.copyOf(events);
    }

    /**
     * Creates a new builder.
     *
     * @return new Builder
     */
    public static Builder builder() {
        // Each call returns a new builder with every field unset.
        return new Builder();
    }

    /**
     * Delivery statistics for a webhook.
     */
    public record DeliveryStats(
            @JsonProperty("total_deliveries")
            long totalDeliveries,

            @JsonProperty("successful_deliveries")
            long successfulDeliveries,

            @JsonProperty("failed_deliveries")
            long failedDeliveries
    ) {

        /**
         * Creates empty stats.
         *
         * @return empty DeliveryStats
         */
        public static DeliveryStats empty() {
            // All three counts are zero, for a webhook that has had no deliveries.
            return new DeliveryStats(0, 0, 0);
        }

        /**
         * Creates a new builder.
         *
         * @return new Builder
         */
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Builder for DeliveryStats.
         */
        public static class Builder {
            /**
             * As long primitives the counts start at zero, so building without calling any setter
             * gives a value equal to empty().
             */
            private long totalDeliveries;
            private long successfulDeliveries;
            private long failedDeliveries;

            public Builder totalDeliveries(long totalDeliveries) {
                this.totalDeliveries = totalDeliveries;
                return this;
            }

            public Builder successfulDeliveries(long successfulDeliveries) {
                this.successfulDeliveries = successfulDeliveries;
                return this;
            }

            public Builder failedDeliveries(long failedDeliveries) {
                this.failedDeliveries = failedDeliveries;
                return this;
            }

            /**
             * Stores the three counts as given in a new DeliveryStats; the builder keeps its
             * values and can build again.
             */
            public DeliveryStats build() {
                return new DeliveryStats(totalDeliveries, successfulDeliveries, failedDeliveries);
            }
        }
    }

    /**
     * Builder for WebhookResponse.
     */
    public static class Builder {
        /**
         * Fields start null except enabled, which as a primitive starts false, so an untouched
         * builder yields a disabled webhook with null id, url, timestamps and stats.
         */
        private String id;
        private String url;
        private List<String> events;
        private String description;
        private boolean enabled;
        private Instant createdAt;
        private Instant updatedAt;
        private Instant lastDeliveryAt;
        private DeliveryStats deliveryStats;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Only the reference is stored here; the copy is made when build runs the record
         * constructor, so changes to the list before build are included.
         */
        public Builder events(List<String> events) {
            this.events = events;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(Instant updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder lastDeliveryAt(Instant lastDeliveryAt) {
            this.lastDeliveryAt = lastDeliveryAt;
            return this;
        }

        public Builder deliveryStats(DeliveryStats deliveryStats) {
            this.deliveryStats = deliveryStats;
            return this;
        }

        /**
         * Each call creates a new record from the current fields, so one builder can produce
         * several responses, each with its own copy of events.
         */
        public WebhookResponse build() {
            return new WebhookResponse(
                    id, url, events, description, enabled,
                    createdAt, updatedAt, lastDeliveryAt, deliveryStats
            );
        }
    }
}
