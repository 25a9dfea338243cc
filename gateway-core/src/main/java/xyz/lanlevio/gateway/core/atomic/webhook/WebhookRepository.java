package xyz.lanlevio.gateway.core.atomic.webhook;

import java.util.List;
import java.util.Optional;

/**
 * Repository interface for Webhook persistence.
 */
public interface WebhookRepository {

    /**
     * Save a webhook.
     *
     * @param webhook The webhook to save
     * @return The saved webhook
     */
    Webhook save(Webhook webhook);

    /**
     * Find a webhook by ID.
     *
     * @param webhookId The webhook ID
     * @return Optional containing the webhook if found
     */
    Optional<Webhook> findById(String webhookId);

    /**
     * Find a webhook by ID and client ID.
     *
     * @param webhookId The webhook ID
     * @param clientId The client ID (for authorization)
     * @return Optional containing the webhook if found and owned by client
     */
    Optional<Webhook> findByIdAndClientId(String webhookId, String clientId);

    /**
     * Find all webhooks for a client.
     *
     * @param clientId The client ID
     * @return List of webhooks owned by the client
     */
    List<Webhook> findByClientId(String clientId);

    /**
     * Find webhooks for an event type.
     *
     * @param eventType The event type to filter by
     * @return List of webhooks that subscribe to this event type
     */
    List<Webhook> findByEventType(String eventType);

    /**
     * Check if a webhook with the given URL exists for the client.
     *
     * @param clientId The client ID
     * @param url The webhook URL
     * @return true if exists
     */
    boolean existsByClientIdAndUrl(String clientId, String url);

    /**
     * Delete a webhook by ID.
     *
     * @param webhookId The webhook ID to delete
     */
    void deleteById(String webhookId);
}
