/*
 * Holds webhooks in a process-local concurrent map keyed by webhook id. Every lookup other than by
 * id scans all stored webhooks and filters them by client, subscription or URL.
 */
package xyz.lanlevio.gateway.core.atomic.webhook;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

/**
 * @see WebhookRepository
 */
@Repository
public class InMemoryWebhookRepository implements WebhookRepository {

    private final ConcurrentHashMap<String, Webhook> webhooks = new ConcurrentHashMap<>();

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
        // A webhook owned by a different client comes back empty exactly like a missing id, so
        // callers cannot tell the two cases apart.
        return findById(id)
                .filter(webhook -> webhook.getClientId().equals(clientId));
    }

    @Override
    public List<Webhook> findByClientId(String clientId) {
        return webhooks.values().stream()
                .filter(webhook -> webhook.getClientId().equals(clientId))
                .toList();
    }

    @Override
    public List<Webhook> findByEventType(String eventType) {
        return webhooks.values().stream()
                .filter(webhook -> webhook.isSubscribedTo(eventType))
                .toList();
    }

    @Override
    public boolean existsByClientIdAndUrl(String clientId, String url) {
        // Compares URLs by exact string equality, so URLs that differ only in case or by a
        // trailing slash count as distinct.
        return webhooks.values().stream()
                .anyMatch(webhook -> webhook.getClientId().equals(clientId)
                        && webhook.getUrl().equals(url));
    }

    @Override
    public void deleteById(String id) {
        webhooks.remove(id);
    }
}
