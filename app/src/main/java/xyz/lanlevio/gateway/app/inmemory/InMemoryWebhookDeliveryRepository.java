/*
 * Keeps webhook delivery records in a concurrent map keyed by delivery id, which lives only as
 * long as this repository instance. Lookups by webhook or event scan every record, and saving
 * under an existing id replaces that record.
 */
package xyz.lanlevio.gateway.app.inmemory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

import xyz.lanlevio.gateway.rest.webhook.WebhookDelivery;
import xyz.lanlevio.gateway.rest.webhook.WebhookDeliveryRepository;

@Repository
public class InMemoryWebhookDeliveryRepository implements WebhookDeliveryRepository {

    private final Map<String, WebhookDelivery> deliveries = new ConcurrentHashMap<>();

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
        // Newest attempts come first, then offset and limit page through them; with five matches,
        // offset 2 and limit 2 return the third and fourth newest.
        return deliveries.values().stream()
                .filter(d -> d.getWebhookId().equals(webhookId))
                .sorted(Comparator.comparing(WebhookDelivery::getAttemptedAt).reversed())
                .skip(offset)
                .limit(limit)
                .toList();
    }

    @Override
    public int countByWebhookId(String webhookId) {
        // The stream count is a long and is narrowed to int.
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
        // Matching ids are gathered in a first pass and removed in a second, so the map is not
        // changed while the loop walks its entries.
        List<String> toDelete = new ArrayList<>();
        for (Map.Entry<String, WebhookDelivery> entry : deliveries.entrySet()) {
            if (entry.getValue().getWebhookId().equals(webhookId)) {
                toDelete.add(entry.getKey());
            }
        }
        toDelete.forEach(deliveries::remove);
    }
}
