package xyz.lanlevio.gateway.atomic.rest.controller;

import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.webhook.CreateWebhookRequest;
import xyz.lanlevio.gateway.api.dto.webhook.RotateSecretResponse;
import xyz.lanlevio.gateway.api.dto.webhook.UpdateStatusRequest;
import xyz.lanlevio.gateway.api.dto.webhook.UpdateWebhookRequest;
import xyz.lanlevio.gateway.api.dto.webhook.WebhookDeliveryListResponse;
import xyz.lanlevio.gateway.api.dto.webhook.WebhookEventTypesResponse;
import xyz.lanlevio.gateway.api.dto.webhook.WebhookListResponse;
import xyz.lanlevio.gateway.api.dto.webhook.WebhookResponse;
import xyz.lanlevio.gateway.atomic.rest.webhook.WebhookService;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST endpoints for webhook registration and management.
 *
 * <p>The client is taken from the current security context; when none is
 * present, {@code "unknown"} is used.</p>
 */
@RestController
@RequestMapping("/api/v1/webhooks")
public class WebhookController {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookController.class);

    private final WebhookService webhookService;
    private final AuditLogger auditLogger;

    /**
     * Both collaborators arrive through the constructor, and the controller holds only these two
     * final references.
     */
    public WebhookController(WebhookService webhookService, AuditLogger auditLogger) {
        this.webhookService = webhookService;
        this.auditLogger = auditLogger;
    }

    /**
     * List all webhooks for the authenticated client.
     *
     * @return List of webhooks
     */
    @GetMapping({"", "/"})
    public ResponseEntity<WebhookListResponse> listWebhooks() {
        // When the security context has no client, the literal "unknown" goes to the service, so
        // every such request is scoped to that same client id. Mapping both "" and "/" makes a
        // trailing slash optional.
        String clientId = SecurityContext.getCurrentClientId()
                .orElse("unknown");

        LOGGER.debug("list_webhooks_request client_id={}", clientId);

        WebhookListResponse response = webhookService.listWebhooks(clientId);
        return ResponseEntity.ok(response);
    }

    /**
     * Create a new webhook.
     *
     * @param request Webhook creation request
     * @param requestId Optional request ID for tracing
     * @return Created webhook details
     */
    @PostMapping({"", "/"})
    public ResponseEntity<WebhookResponse> createWebhook(
            @Valid @RequestBody CreateWebhookRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId()
                .orElse("unknown");

        // The request id is optional and logs as null when the X-Request-ID header is absent.
        LOGGER.info("create_webhook_request client_id={} url={} events_count={} request_id={}",
                clientId, request.url(), request.events().size(), requestId);

        WebhookResponse response = webhookService.createWebhook(clientId, request);

        // Auditing runs only after the service returns. If the service throws, nothing is audited,
        // so the success flag here is always true. The id comes from the response because it does
        // not exist before creation.
        auditLogger.logWebhookOperation(clientId, requestId, "create_webhook",
                response.id(), true);

        // 201 Created, with the new webhook in the body.
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Get a webhook by ID.
     *
     * @param webhookId Webhook ID
     * @return Webhook details
     */
    @GetMapping("/{webhookId}")
    public ResponseEntity<WebhookResponse> getWebhook(
            @PathVariable("webhookId") String webhookId) {

        String clientId = SecurityContext.getCurrentClientId()
                .orElse("unknown");

        // Reads are logged at debug level and are never audited.
        LOGGER.debug("get_webhook_request client_id={} webhook_id={}", clientId, webhookId);

        WebhookResponse response = webhookService.getWebhook(clientId, webhookId);
        return ResponseEntity.ok(response);
    }

    /**
     * Update a webhook.
     *
     * @param webhookId Webhook ID
     * @param request Update request
     * @param requestId Optional request ID for tracing
     * @return Updated webhook details
     */
    @PatchMapping("/{webhookId}")
    public ResponseEntity<WebhookResponse> updateWebhook(
            @PathVariable("webhookId") String webhookId,
            @Valid @RequestBody UpdateWebhookRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId()
                .orElse("unknown");

        LOGGER.info("update_webhook_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        WebhookResponse response = webhookService.updateWebhook(clientId, webhookId, request);

        // The audited id is the one from the path, not one taken from the response.
        auditLogger.logWebhookOperation(clientId, requestId, "update_webhook",
                webhookId, true);

        return ResponseEntity.ok(response);
    }

    /**
     * Delete a webhook.
     *
     * @param webhookId Webhook ID
     * @param requestId Optional request ID for tracing
     * @return No content
     */
    @DeleteMapping("/{webhookId}")
    public ResponseEntity<Void> deleteWebhook(
            @PathVariable("webhookId") String webhookId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId()
                .orElse("unknown");

        LOGGER.info("delete_webhook_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        webhookService.deleteWebhook(clientId, webhookId);

        auditLogger.logWebhookOperation(clientId, requestId, "delete_webhook",
                webhookId, true);

        // 204 with an empty body.
        return ResponseEntity.noContent().build();
    }

    /**
     * Get delivery history for a webhook.
     *
     * @param webhookId Webhook ID
     * @param limit Maximum number of deliveries to return
     * @param offset Offset for pagination
     * @return List of deliveries
     */
    @GetMapping("/{webhookId}/deliveries")
    public ResponseEntity<WebhookDeliveryListResponse> getDeliveryHistory(
            @PathVariable("webhookId") String webhookId,
            @RequestParam(name = "limit", defaultValue = "20") int limit,
            @RequestParam(name = "offset", defaultValue = "0") int offset) {

        String clientId = SecurityContext.getCurrentClientId()
                .orElse("unknown");

        // limit and offset default to 20 and 0 and reach the service unchecked, so negative values
        // pass through. A non-numeric value is rejected by Spring's binding before this method
        // runs.
        LOGGER.debug("get_webhook_deliveries_request client_id={} webhook_id={} limit={} offset={}",
                clientId, webhookId, limit, offset);

        WebhookDeliveryListResponse response = webhookService.getDeliveryHistory(
                clientId, webhookId, limit, offset);

        return ResponseEntity.ok(response);
    }

    /**
     * Test a webhook.
     *
     * @param webhookId Webhook ID
     * @param requestId Optional request ID for tracing
     * @return Accepted
     */
    @PostMapping("/{webhookId}/test")
    public ResponseEntity<Void> testWebhook(
            @PathVariable("webhookId") String webhookId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId()
                .orElse("unknown");

        LOGGER.info("test_webhook_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        // Verify webhook ownership first
        webhookService.getWebhook(clientId, webhookId);

        // For now, just verify the webhook exists and return accepted

        auditLogger.logWebhookOperation(clientId, requestId, "test_webhook",
                webhookId, true);

        return ResponseEntity.accepted().build();
    }

    /**
     * Rotate the signing secret for a webhook.
     *
     * @param webhookId Webhook ID
     * @param requestId Optional request ID for tracing
     * @return New signing secret
     */
    @PostMapping("/{webhookId}/rotate-secret")
    public ResponseEntity<RotateSecretResponse> rotateSecret(
            @PathVariable("webhookId") String webhookId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId()
                .orElse("unknown");

        LOGGER.info("rotate_webhook_secret_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        // The new secret goes back to the caller only. It is neither logged nor passed to the
        // audit logger here.
        String newSecret = webhookService.rotateSecret(clientId, webhookId);

        auditLogger.logWebhookOperation(clientId, requestId, "rotate_webhook_secret",
                webhookId, true);

        return ResponseEntity.ok(RotateSecretResponse.of(webhookId, newSecret));
    }

    /**
     * Enable or disable a webhook.
     *
     * @param webhookId Webhook ID
     * @param request Status update request
     * @param requestId Optional request ID for tracing
     * @return Updated webhook details
     */
    @PatchMapping("/{webhookId}/status")
    public ResponseEntity<WebhookResponse> updateStatus(
            @PathVariable("webhookId") String webhookId,
            @Valid @RequestBody UpdateStatusRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId()
                .orElse("unknown");

        LOGGER.info("update_webhook_status_request client_id={} webhook_id={} enabled={} request_id={}",
                clientId, webhookId, request.enabled(), requestId);

        // Only request.enabled() is read from the body.
        WebhookResponse response = webhookService.updateStatus(clientId, webhookId, request.enabled());

        auditLogger.logWebhookOperation(clientId, requestId, "update_webhook_status",
                webhookId, true);

        return ResponseEntity.ok(response);
    }

    /**
     * List all available webhook event types.
     *
     * @return List of event types
     */
    @GetMapping("/event-types")
    public ResponseEntity<WebhookEventTypesResponse> listEventTypes() {
        // There is no client lookup, so the list is the same for every caller. Spring ranks the
        // literal /event-types above the /{webhookId} pattern, so this path never reaches
        // getWebhook.
        LOGGER.debug("list_webhook_event_types_request");
        return ResponseEntity.ok(WebhookEventTypesResponse.all());
    }
}
