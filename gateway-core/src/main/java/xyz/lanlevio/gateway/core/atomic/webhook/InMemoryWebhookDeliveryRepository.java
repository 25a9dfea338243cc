/*
 * Keeps webhook delivery records in a process-local concurrent map keyed by delivery id, so they
 * are not shared between instances and do not outlive the process. Every query other than findById
 * scans all stored deliveries and filters in a stream, so its cost grows with the total number of
 * deliveries rather than with the number per webhook.
 */
package xyz.lanlevio.gateway.core.atomic.webhook;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

/**
 * @see WebhookDeliveryRepository
 */
@Repository
public class InMemoryWebhookDeliveryRepository implements WebhookDeliveryRepository {

    private final ConcurrentHashMap<String, WebhookDelivery> deliveries = new ConcurrentHashMap<>();

    @Override
    public WebhookDelivery save(WebhookDelivery delivery) {
        // Saving an id that is already present replaces the earlier record, and the same instance
        // is handed back.
        deliveries.put(delivery.getId(), delivery);
        return delivery;
    }

    @Override
    public Optional<WebhookDelivery> findById(String id) {
        return Optional.ofNullable(deliveries.get(id));
    }

    @Override
    public List<WebhookDelivery> findByWebhookId(String webhookId, int limit, int offset) {
        // Sorts the newest attemptedAt first and only then pages, so offset 20 with limit 10
        // yields the 21st to 30th most recent attempts for that webhook.
        return deliveries.values().stream()
                .filter(delivery -> delivery.getWebhookId().equals(webhookId))
                .sorted(Comparator.comparing(WebhookDelivery::getAttemptedAt).reversed())
                .skip(offset)
                .limit(limit)
                .toList();
    }

    @Override
    public int countByWebhookId(String webhookId) {
        return (int) deliveries.values().stream()
                .filter(delivery -> delivery.getWebhookId().equals(webhookId))
                .count();
    }

    @Override
    public List<WebhookDelivery> findByEventId(String eventId) {
        return deliveries.values().stream()
                .filter(delivery -> delivery.getEventId().equals(eventId))
                .toList();
    }

    @Override
    public void deleteByWebhookId(String webhookId) {
        deliveries.entrySet().removeIf(entry -> entry.getValue().getWebhookId().equals(webhookId));
    }
}
