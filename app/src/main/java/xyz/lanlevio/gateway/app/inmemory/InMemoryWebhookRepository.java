/*
 * Keeps webhook registrations in a concurrent map keyed by webhook id, and every client, URL or
 * event query is answered by scanning all entries. Saving under an existing id replaces the
 * earlier registration.
 */
package xyz.lanlevio.gateway.app.inmemory;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

import xyz.lanlevio.gateway.rest.webhook.Webhook;
import xyz.lanlevio.gateway.rest.webhook.WebhookRepository;

@Repository
public class InMemoryWebhookRepository implements WebhookRepository {

    private final Map<String, Webhook> webhooks = new ConcurrentHashMap<>();

    @Override
    public Webhook save(Webhook webhook) {
        webhooks.put(webhook.getId(), webhook);
        return webhook;
    }

    @Override
    public Optional<Webhook> findById(String id) {
        return Optional.ofNullable(webhooks.get(id));
    }

    @Override
    public Optional<Webhook> findByIdAndClientId(String id, String clientId) {
        // A webhook that exists but belongs to a different client yields an empty result, the same
        // as a missing id.
        return findById(id).filter(w -> w.getClientId().equals(clientId));
    }

    @Override
    public List<Webhook> findByClientId(String clientId) {
        return webhooks.values().stream()
                .filter(w -> w.getClientId().equals(clientId))
                .toList();
    }

    @Override
    public List<Webhook> findByEventType(String eventType) {
        // Whether a webhook matches is decided by its own subscription check, not by this
        // repository.
        return webhooks.values().stream()
                .filter(w -> w.isSubscribedTo(eventType))
                .toList();
    }

    @Override
    public boolean existsByClientIdAndUrl(String clientId, String url) {
        // True when this client already has a webhook with exactly this URL; other clients'
        // webhooks with the same URL are not counted.
        return webhooks.values().stream()
                .anyMatch(w -> w.getClientId().equals(clientId) && w.getUrl().equals(url));
    }

    @Override
    public void deleteById(String id) {
        webhooks.remove(id);
    }
}
