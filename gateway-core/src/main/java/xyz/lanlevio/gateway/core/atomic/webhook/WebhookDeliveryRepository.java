package xyz.lanlevio.gateway.core.atomic.webhook;

import java.util.List;
import java.util.Optional;

/**
 * Repository interface for Webhook Delivery persistence.
 */
public interface WebhookDeliveryRepository {

    /**
     * Save a webhook delivery.
     *
     * @param delivery The delivery to save
     * @return The saved delivery
     */
    WebhookDelivery save(WebhookDelivery delivery);

    /**
     * Find a delivery by ID.
     *
     * @param deliveryId The delivery ID
     * @return Optional containing the delivery if found
     */
    Optional<WebhookDelivery> findById(String deliveryId);

    /**
     * Find deliveries for a webhook with pagination.
     *
     * @param webhookId The webhook ID
     * @param limit Maximum number of results
     * @param offset Number of results to skip
     * @return List of deliveries
     */
    List<WebhookDelivery> findByWebhookId(String webhookId, int limit, int offset);

    /**
     * Count deliveries for a webhook.
     *
     * @param webhookId The webhook ID
     * @return Total number of deliveries
     */
    int countByWebhookId(String webhookId);

    /**
     * Find all deliveries for an event.
     *
     * @param eventId The webhook event ID
     * @return List of deliveries for the event
     */
    List<WebhookDelivery> findByEventId(String eventId);

    /**
     * Delete all deliveries for a webhook.
     *
     * @param webhookId The webhook ID
     */
    void deleteByWebhookId(String webhookId);
}
