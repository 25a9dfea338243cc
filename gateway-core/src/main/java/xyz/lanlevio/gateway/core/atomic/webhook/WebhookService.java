package xyz.lanlevio.gateway.core.atomic.webhook;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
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
import xyz.lanlevio.gateway.core.rest.exception.ResourceAlreadyExistsException;
import xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException;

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
     * Create a new webhook for a client.
     *
     * @param clientId The client ID
     * @param request The create request
     * @return The created webhook response
     */
    public WebhookResponse createWebhook(String clientId, CreateWebhookRequest request) {
        // Check for duplicate URL
        if (webhookRepository.existsByClientIdAndUrl(clientId, request.url())) {
            throw new ResourceAlreadyExistsException("Webhook", request.url(), ErrorCode.WEBHOOK_ALREADY_EXISTS);
        }

        // Validate event types
        validateEventTypes(request.events());

        // A UUID, the key the webhook_deliveries queue and WebhookRedeliveryJob look webhooks up by.
        String id = UUID.randomUUID().toString();
        Set<String> events = new HashSet<>(request.events());

        Webhook webhook = new Webhook(
                id,
                clientId,
                request.url(),
                events,
                request.secret(),
                request.description()
        );

        webhook = webhookRepository.save(webhook);

        return toResponse(webhook);
    }

    /**
     * Update an existing webhook.
     *
     * @param clientId The client ID
     * @param webhookId The webhook ID
     * @param request The update request
     * @return The updated webhook response
     */
    public WebhookResponse updateWebhook(String clientId, String webhookId, UpdateWebhookRequest request) {
        Webhook webhook = webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));

        // Apply updates
        if (request.url() != null) {
            if (!request.url().equals(webhook.getUrl())
                    && webhookRepository.existsByClientIdAndUrl(clientId, request.url())) {
                throw new ResourceAlreadyExistsException("Webhook", request.url(), ErrorCode.WEBHOOK_ALREADY_EXISTS);
            }
            webhook.setUrl(request.url());
        }
        if (request.events() != null) {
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

        return toResponse(webhook);
    }

    /**
     * Get a webhook by ID.
     *
     * @param clientId The client ID
     * @param webhookId The webhook ID
     * @return The webhook response
     */
    public WebhookResponse getWebhook(String clientId, String webhookId) {
        Webhook webhook = webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));

        return toResponse(webhook);
    }

    /**
     * List all webhooks for a client.
     *
     * @param clientId The client ID
     * @return List of webhooks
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
     * @param clientId The client ID
     * @param webhookId The webhook ID
     */
    public void deleteWebhook(String clientId, String webhookId) {
        webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));

        // Delete deliveries first
        deliveryRepository.deleteByWebhookId(webhookId);

        // Delete webhook
        webhookRepository.deleteById(webhookId);
    }

    /**
     * Get delivery history for a webhook.
     *
     * @param clientId The client ID
     * @param webhookId The webhook ID
     * @param limit Maximum number of results
     * @param offset Number of results to skip
     * @return Delivery list response
     */
    public WebhookDeliveryListResponse getDeliveryHistory(String clientId, String webhookId,
                                                           int limit, int offset) {
        // Verify ownership
        webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));

        List<WebhookDelivery> deliveries = deliveryRepository.findByWebhookId(webhookId, limit, offset);
        int total = deliveryRepository.countByWebhookId(webhookId);
        boolean hasMore = offset + deliveries.size() < total;

        List<WebhookDeliveryResponse> responses = deliveries.stream()
                .map(this::toDeliveryResponse)
                .toList();

        return WebhookDeliveryListResponse.of(responses, total, hasMore);
    }

    /**
     * Rotate webhook secret.
     *
     * @param clientId The client ID
     * @param webhookId The webhook ID
     * @return The new secret
     */
    public String rotateSecret(String clientId, String webhookId) {
        Webhook webhook = webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));

        String newSecret = generateSecret();
        webhook.setSecret(newSecret);
        webhookRepository.save(webhook);

        return newSecret;
    }

    /**
     * Enable or disable a webhook.
     *
     * @param clientId The client ID
     * @param webhookId The webhook ID
     * @param enabled Whether to enable
     * @return Updated webhook response
     */
    public WebhookResponse updateStatus(String clientId, String webhookId, boolean enabled) {
        Webhook webhook = webhookRepository.findByIdAndClientId(webhookId, clientId)
                .orElseThrow(() -> ResourceNotFoundException.webhook(webhookId));

        webhook.setEnabled(enabled);
        webhook = webhookRepository.save(webhook);

        return toResponse(webhook);
    }

    private String generateSecret() {
        byte[] bytes = new byte[SECRET_BYTES];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void validateEventTypes(List<String> events) {
        for (String event : events) {
            try {
                WebhookEventType.fromValue(event);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid event type: " + event);
            }
        }
    }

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
