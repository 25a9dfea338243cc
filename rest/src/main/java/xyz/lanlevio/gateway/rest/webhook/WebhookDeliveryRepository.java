package xyz.lanlevio.gateway.rest.webhook;

import java.util.List;
import java.util.Optional;

/**
 * Repository interface for WebhookDelivery entity operations.
 */
public interface WebhookDeliveryRepository {

    /**
     * Each retry is a separate delivery record, so one event can yield several rows per webhook.
     */
    WebhookDelivery save(WebhookDelivery delivery);

    Optional<WebhookDelivery> findById(String id);

    /**
     * limit and offset pick one slice of a webhook's history; countByWebhookId gives the total.
     */
    List<WebhookDelivery> findByWebhookId(String webhookId, int limit, int offset);

    int countByWebhookId(String webhookId);

    List<WebhookDelivery> findByEventId(String eventId);

    void deleteByWebhookId(String webhookId);
}
