/*
 * Stores webhook subscriptions in a concurrent map keyed by webhook id; lookups by client,
 * subscribed event type, or client plus URL scan all stored values.
 */
package xyz.lanlevio.gateway.atomic.rest.webhook;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

/**
 * In-memory implementation of WebhookRepository.
 */
@Repository
public class InMemoryWebhookRepository implements WebhookRepository {

    private final ConcurrentHashMap<String, Webhook> webhooks = new ConcurrentHashMap<>();

    @Override
    public Webhook save(Webhook webhook) {
        // Saving with an id already present replaces the earlier webhook.
        webhooks.put(webhook.getId(), webhook);
        return webhook;
    }

    @Override
    public Optional<Webhook> findById(String id) {
        return Optional.ofNullable(webhooks.get(id));
    }

    @Override
    public Optional<Webhook> findByIdAndClientId(String id, String clientId) {
        // An id that belongs to another client yields an empty result, just as a missing id does.
        return findById(id)
            .filter(w -> w.getClientId().equals(clientId));
    }

    @Override
    public List<Webhook> findByClientId(String clientId) {
        return webhooks.values().stream()
            .filter(w -> w.getClientId().equals(clientId))
            .toList();
    }

    @Override
    public List<Webhook> findByEventType(String eventType) {
        return webhooks.values().stream()
            .filter(w -> w.isSubscribedTo(eventType))
            .toList();
    }

    @Override
    public boolean existsByClientIdAndUrl(String clientId, String url) {
        // Reports whether the client already has a webhook with this URL; the comparison is an
        // exact string match.
        return webhooks.values().stream()
            .anyMatch(w -> w.getClientId().equals(clientId) && w.getUrl().equals(url));
    }

    @Override
    public void deleteById(String id) {
        webhooks.remove(id);
    }
}
