/*
 * Keeps webhook delivery records in a concurrent map keyed by delivery id, so they live only as
 * long as the process. Saving stores or replaces a record, and every query scans all stored
 * records and filters them by webhook id or event id.
 */
package xyz.lanlevio.gateway.atomic.rest.webhook;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

/**
 * In-memory implementation of WebhookDeliveryRepository.
 */
@Repository
public class InMemoryWebhookDeliveryRepository implements WebhookDeliveryRepository {

    private final ConcurrentHashMap<String, WebhookDelivery> deliveries = new ConcurrentHashMap<>();

    @Override
    public WebhookDelivery save(WebhookDelivery delivery) {
        deliveries.put(delivery.getId(), delivery);
        return delivery;
    }

    @Override
    public Optional<WebhookDelivery> findById(String id) {
        return Optional.ofNullable(deliveries.get(id));
    }

    @Override
    public List<WebhookDelivery> findByWebhookId(String webhookId, int limit, int offset) {
        // Filters to the webhook, sorts by attempt time newest first, then skips offset records
        // and keeps at most limit, so offset 20 with limit 10 returns the 21st to 30th newest
        // deliveries.
        return deliveries.values().stream()
            .filter(d -> d.getWebhookId().equals(webhookId))
            .sorted(Comparator.comparing(WebhookDelivery::getAttemptedAt).reversed())
            .skip(offset)
            .limit(limit)
            .toList();
    }

    @Override
    public int countByWebhookId(String webhookId) {
        return (int) deliveries.values().stream()
            .filter(d -> d.getWebhookId().equals(webhookId))
            .count();
    }

    @Override
    public List<WebhookDelivery> findByEventId(String eventId) {
        return deliveries.values().stream()
            .filter(d -> d.getEventId().equals(eventId))
            .toList();
    }

    @Override
    public void deleteByWebhookId(String webhookId) {
        // Removes every delivery of the webhook in one pass over the map's entries.
        deliveries.entrySet().removeIf(entry -> entry.getValue().getWebhookId().equals(webhookId));
    }
}
