/*
 * Declares storage operations for webhooks: save, find by id alone or together with a client id,
 * list by client or event type, check a client's URL, and delete.
 */
package xyz.lanlevio.gateway.rest.webhook;

import java.util.List;
import java.util.Optional;

/**
 * Repository interface for Webhook entity operations.
 */
public interface WebhookRepository {

    Webhook save(Webhook webhook);

    Optional<Webhook> findById(String id);

    Optional<Webhook> findByIdAndClientId(String id, String clientId);

    List<Webhook> findByClientId(String clientId);

    List<Webhook> findByEventType(String eventType);

    boolean existsByClientIdAndUrl(String clientId, String url);

    void deleteById(String id);
}
