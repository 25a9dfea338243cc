package xyz.lanlevio.gateway.rest.webhook;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.error.ErrorCode;
import xyz.lanlevio.gateway.api.dto.webhook.CreateWebhookRequest;
import xyz.lanlevio.gateway.api.dto.webhook.UpdateWebhookRequest;
import xyz.lanlevio.gateway.api.dto.webhook.WebhookDeliveryListResponse;
import xyz.lanlevio.gateway.api.dto.webhook.WebhookDeliveryResponse;
import xyz.lanlevio.gateway.api.dto.webhook.WebhookEventType;
import xyz.lanlevio.gateway.api.dto.webhook.WebhookListResponse;
import xyz.lanlevio.gateway.api.dto.webhook.WebhookResponse;
import xyz.lanlevio.gateway.rest.exception.ResourceAlreadyExistsException;
import xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException;

/**
 * Service for managing webhooks.
 * Handles CRUD operations for webhooks and delivery history.
 */
@Service
public class WebhookService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookService.class);
    private static final int SECRET_BYTES = 32;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final WebhookRepository webhookRepository;
    private final WebhookDeliveryRepository deliveryRepository;

    public WebhookService(WebhookRepository webhookRepository,
                          WebhookDeliveryRepository deliveryRepository) {
        this.webhookRepository = webhookRepository;
        this.deliveryRepository = deliveryRepository;
    }

    /**
     * Create a new webhook.
     *
     * @param clientId the client ID
     * @param request  the create request
     * @return the created webhook
     */
    public WebhookResponse createWebhook(String clientId, CreateWebhookRequest request) {
        LOGGER.info("webhook_create_request client_id={} url={} events_count={}",
                clientId, request.url(), request.events().size());

        // Uniqueness is per client and URL, so two clients may register the same URL. This check
        // runs before event validation, so a duplicate URL is reported even when the event list is
        // also invalid.
        if (webhookRepository.existsByClientIdAndUrl(clientId, request.url())) {
            throw new ResourceAlreadyExistsException(
                    "Webhook", request.url(), ErrorCode.WEBHOOK_ALREADY_EXISTS);
        }

        validateEventTypes(request.events());

        // A UUID without dashes is 32 hex characters; the first 16 are kept, giving "wh_" plus 16
        // hex characters (19 in all). For a random UUID the 13th hex character is always the
        // version digit 4, so 15 of the 16 vary.
        String id = "wh_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // Duplicate event names collapse here and order is not kept. The count logged above is
        // taken from the request list, duplicates included.
        Set<String> events = new HashSet<>(request.events());

        // The secret is stored as supplied. rotateSecret is the only method here that generates
        // one.
        Webhook webhook = new Webhook(id, clientId, request.url(), events,
                request.secret(), request.description());

        webhook = webhookRepository.save(webhook);
        LOGGER.info("webhook_created webhook_id={} client_id={} url={}",
                webhook.getId(), clientId, webhook.getUrl());

        return toResponse(webhook);
    }

    /**
     * Update a webhook.
     *
     * @param clientId  the client ID
     * @param webhookId the webhook ID
     * @param request   the update request
     * @return the updated webhook
     */
    public WebhookResponse updateWebhook(String clientId, String webhookId,
                                          UpdateWebhookRequest request) {
        LOGGER.debug("webhook_update_request client_id={} webhook_id={}", clientId, webhookId);

        // Lookups are scoped to the client, so another client's webhook yields the same not-found
        // error as an unknown id.
        Webhook webhook = webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));

        // A null field means "leave unchanged", so this method cannot clear a field back to null.
        if (request.url() != null) {
            if (!request.url().equals(webhook.getUrl())
                    && webhookRepository.existsByClientIdAndUrl(clientId, request.url())) {
                throw new ResourceAlreadyExistsException(
                        "Webhook", request.url(), ErrorCode.WEBHOOK_ALREADY_EXISTS);
            }
            webhook.setUrl(request.url());
        }
        if (request.events() != null) {
            // An invalid event type throws before save is reached, so nothing from this request is
            // persisted.
            validateEventTypes(request.events());
            webhook.setEvents(new HashSet<>(request.events()));
        }
        if (request.secret() != null) {
            webhook.setSecret(request.secret());
        }
        if (request.description() != null) {
            webhook.setDescription(request.description());
        }
        if (request.enabled() != null) {
            webhook.setEnabled(request.enabled());
        }

        webhook = webhookRepository.save(webhook);
        LOGGER.info("webhook_updated webhook_id={} client_id={}", webhookId, clientId);

        return toResponse(webhook);
    }

    /**
     * Get a webhook by ID for a specific client.
     *
     * @param clientId  the client ID
     * @param webhookId the webhook ID
     * @return the webhook
     */
    public WebhookResponse getWebhook(String clientId, String webhookId) {
        Webhook webhook = webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));
        return toResponse(webhook);
    }

    /**
     * Get a webhook by ID (internal use).
     *
     * @param webhookId the webhook ID
     * @return the webhook if found
     */
    public Optional<Webhook> getWebhookById(String webhookId) {
        // Unlike the other lookups, this one is not scoped to a client.
        return webhookRepository.findById(webhookId);
    }

    /**
     * List all webhooks for a client.
     *
     * @param clientId the client ID
     * @return list of webhooks
     */
    public WebhookListResponse listWebhooks(String clientId) {
        List<Webhook> webhooks = webhookRepository.findByClientId(clientId);
        List<WebhookResponse> responses = webhooks.stream()
                .map(this::toResponse)
                .toList();
        return WebhookListResponse.of(responses);
    }

    /**
     * Delete a webhook.
     *
     * @param clientId  the client ID
     * @param webhookId the webhook ID
     */
    public void deleteWebhook(String clientId, String webhookId) {
        LOGGER.info("webhook_delete_request client_id={} webhook_id={}", clientId, webhookId);

        // The lookup only enforces ownership; a foreign or unknown id throws before anything is
        // deleted.
        Webhook webhook = webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));

        // Delivery records go first, so no delivery row is left for a webhook id that no longer
        // exists.
        deliveryRepository.deleteByWebhookId(webhookId);
        webhookRepository.deleteById(webhookId);

        LOGGER.info("webhook_deleted webhook_id={} client_id={}", webhookId, clientId);
    }

    /**
     * Find webhooks subscribed to an event type.
     *
     * @param eventType the event type
     * @return list of matching webhooks
     */
    public List<Webhook> findSubscribedWebhooks(String eventType) {
        return webhookRepository.findByEventType(eventType);
    }

    /**
     * Get delivery history for a webhook.
     *
     * @param clientId  the client ID
     * @param webhookId the webhook ID
     * @param limit     maximum number of results
     * @param offset    pagination offset
     * @return delivery history response
     */
    public WebhookDeliveryListResponse getDeliveryHistory(String clientId, String webhookId,
                                                           int limit, int offset) {
        // Verify ownership
        webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));

        // Limit and offset are passed to the repository as given.
        List<WebhookDelivery> deliveries = deliveryRepository
                .findByWebhookId(webhookId, limit, offset);
        int total = deliveryRepository.countByWebhookId(webhookId);
        // Example: offset 20, 10 rows returned, total 35. Then 30 < 35, so hasMore is true.
        boolean hasMore = offset + deliveries.size() < total;

        List<WebhookDeliveryResponse> responses = deliveries.stream()
                .map(this::toDeliveryResponse)
                .toList();

        return WebhookDeliveryListResponse.of(responses, total, hasMore);
    }

    /**
     * Create a delivery record.
     *
     * @param webhookId the webhook ID
     * @param eventId   the event ID
     * @param eventType the event type
     * @param attempt   the attempt number
     * @return the created delivery
     */
    public WebhookDelivery createDelivery(String webhookId, String eventId,
                                           String eventType, int attempt) {
        // Same scheme as webhook ids: "del_" plus the first 16 hex characters of a random UUID.
        String id = "del_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        WebhookDelivery delivery = new WebhookDelivery(id, webhookId, eventId, eventType, attempt);
        return deliveryRepository.save(delivery);
    }

    /**
     * Save a delivery record.
     *
     * @param delivery the delivery to save
     * @return the saved delivery
     */
    public WebhookDelivery saveDelivery(WebhookDelivery delivery) {
        return deliveryRepository.save(delivery);
    }

    /**
     * Record a successful delivery for a webhook.
     *
     * @param webhookId the webhook ID
     */
    public void recordDeliverySuccess(String webhookId) {
        // If the webhook was deleted in the meantime, the counters are silently not updated.
        webhookRepository.findById(webhookId).ifPresent(webhook -> {
            webhook.recordSuccessfulDelivery();
            webhookRepository.save(webhook);
        });
    }

    /**
     * Record a failed delivery for a webhook.
     *
     * @param webhookId the webhook ID
     */
    public void recordDeliveryFailure(String webhookId) {
        webhookRepository.findById(webhookId).ifPresent(webhook -> {
            webhook.recordFailedDelivery();
            webhookRepository.save(webhook);
        });
    }

    // ==================== Webhook Secret Rotation ====================

    /**
     * Rotate the webhook signing secret.
     * The new secret is returned and must be stored by the client.
     *
     * @param clientId  the client ID
     * @param webhookId the webhook ID
     * @return the new secret (only shown once)
     */
    public String rotateSecret(String clientId, String webhookId) {
        LOGGER.info("webhook_rotate_secret_request client_id={} webhook_id={}", clientId, webhookId);

        Webhook webhook = webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));

        // This return value is the only way the caller sees the secret, because toResponse never
        // copies it.
        String newSecret = generateSecret();
        webhook.setSecret(newSecret);
        webhookRepository.save(webhook);

        LOGGER.info("webhook_secret_rotated webhook_id={} client_id={}", webhookId, clientId);
        return newSecret;
    }

    /**
     * Update webhook enabled status.
     *
     * @param clientId  the client ID
     * @param webhookId the webhook ID
     * @param enabled   whether to enable or disable
     * @return the updated webhook
     */
    public WebhookResponse updateStatus(String clientId, String webhookId, boolean enabled) {
        LOGGER.info("webhook_update_status_request client_id={} webhook_id={} enabled={}",
                clientId, webhookId, enabled);

        Webhook webhook = webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));

        webhook.setEnabled(enabled);
        webhook = webhookRepository.save(webhook);

        LOGGER.info("webhook_status_updated webhook_id={} client_id={} enabled={}",
                webhookId, clientId, enabled);

        return toResponse(webhook);
    }

    // ==================== Private Helpers ====================

    private String generateSecret() {
        byte[] bytes = new byte[SECRET_BYTES];
        SECURE_RANDOM.nextBytes(bytes);
        // 32 random bytes (256 bits) encode to 43 URL-safe characters with no padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Stops at the first invalid entry, so later invalid entries go unreported. An empty list
     * passes.
     */
    private void validateEventTypes(List<String> events) {
        for (String event : events) {
            try {
                WebhookEventType.fromValue(event);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid event type: " + event);
            }
        }
    }

    /**
     * The secret is not part of the response.
     */
    private WebhookResponse toResponse(Webhook webhook) {
        return WebhookResponse.builder()
                .id(webhook.getId())
                .url(webhook.getUrl())
                .events(webhook.getEventsList())
                .description(webhook.getDescription())
                .enabled(webhook.isEnabled())
                .createdAt(webhook.getCreatedAt())
                .updatedAt(webhook.getUpdatedAt())
                .lastDeliveryAt(webhook.getLastDeliveryAt())
                .deliveryStats(WebhookResponse.DeliveryStats.builder()
                        .totalDeliveries(webhook.getTotalDeliveries())
                        .successfulDeliveries(webhook.getSuccessfulDeliveries())
                        .failedDeliveries(webhook.getFailedDeliveries())
                        .build())
                .build();
    }

    private WebhookDeliveryResponse toDeliveryResponse(WebhookDelivery delivery) {
        return WebhookDeliveryResponse.builder()
                .id(delivery.getId())
                .webhookId(delivery.getWebhookId())
                .eventId(delivery.getEventId())
                .eventType(delivery.getEventType())
                .status(delivery.getStatus())
                .httpStatus(delivery.getHttpStatus())
                .attemptedAt(delivery.getAttemptedAt())
                .durationMs(delivery.getDurationMs())
                .attemptNumber(delivery.getAttemptNumber())
                .errorMessage(delivery.getErrorMessage())
                .build();
    }
}
