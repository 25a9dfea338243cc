/*
 * Holds one client's webhook registration as a mutable object: its URL, subscribed event types,
 * secret, description, enabled flag, timestamps and delivery counters. Every setter calls touch,
 * so updatedAt moves on each set, even when the new value equals the old one. The event set is
 * copied when it comes in and when it goes out, so no caller ever shares the instance's set. The
 * delivery counters and lastDeliveryAt have getters only here, and they start at 0 and null.
 */
package xyz.lanlevio.gateway.core.atomic.webhook;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A client's webhook registration: the target URL, the subscribed event types, the signing
 * secret and delivery counters.
 */
public class Webhook {

    private final String id;
    private final String clientId;
    private String url;
    private Set<String> events;
    private String secret;
    private String description;
    /**
     * Starts true. While false, isSubscribedTo reports false for every type, but the event set is
     * kept.
     */
    private boolean enabled = true;
    private final Instant createdAt;
    private Instant updatedAt;
    private Instant lastDeliveryAt;
    private long totalDeliveries;
    private long successfulDeliveries;
    private long failedDeliveries;

    /**
     * updatedAt starts equal to createdAt. Events are copied into a new HashSet, so duplicates
     * collapse and a null set throws NullPointerException.
     */
    public Webhook(String id, String clientId, String url, Set<String> events, String secret, String description) {
        this.id = id;
        this.clientId = clientId;
        this.url = url;
        this.events = new HashSet<>(events);
        this.secret = secret;
        this.description = description;
        this.createdAt = Instant.now();
        this.updatedAt = createdAt;
    }

    /**
     * Uses an exact, case-sensitive string match. A disabled webhook that lists "X" still returns
     * false for "X".
     */
    public boolean isSubscribedTo(String eventType) {
        return enabled && events.contains(eventType);
    }

    public String getId() {
        return id;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        touch();
    }

    /**
     * Builds a new list on each call. Its order follows HashSet iteration and is unspecified.
     */
    public List<String> getEventsList() {
        return new ArrayList<>(events);
    }

    /**
     * Replaces the set with a copy rather than merging, so types left out of the argument are
     * dropped.
     */
    public void setEvents(Set<String> events) {
        this.events = new HashSet<>(events);
        touch();
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
        touch();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        touch();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        touch();
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getUpdatedAt() {
        return updatedAt;
    }

    public Instant getLastDeliveryAt() {
        return lastDeliveryAt;
    }

    public long getTotalDeliveries() {
        return totalDeliveries;
    }

    public long getSuccessfulDeliveries() {
        return successfulDeliveries;
    }

    public long getFailedDeliveries() {
        return failedDeliveries;
    }

    private void touch() {
        updatedAt = Instant.now();
    }
}
