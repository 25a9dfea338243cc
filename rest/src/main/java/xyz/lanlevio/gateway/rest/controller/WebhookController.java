package xyz.lanlevio.gateway.rest.controller;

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
import xyz.lanlevio.gateway.rest.webhook.WebhookService;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST endpoints for webhook management.
 *
 * <p>Base path: {@code /api/v1/webhooks}
 *
 * <p>Provides webhook configuration management including creation, updates,
 * deletion, and delivery history viewing.
 */
@RestController
@RequestMapping("/api/v1/webhooks")
public class WebhookController {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookController.class);

    /**
     * Every service call except listing event types receives the caller's client id, so each
     * webhook lookup is scoped to that id.
     */
    private final WebhookService webhookService;
    private final AuditLogger auditLogger;

    /**
     * Creates the webhook controller.
     *
     * @param webhookService the webhook service
     * @param auditLogger the audit logger
     */
    public WebhookController(WebhookService webhookService, AuditLogger auditLogger) {
        this.webhookService = webhookService;
        this.auditLogger = auditLogger;
    }

    /**
     * Lists all webhooks for the authenticated client.
     *
     * <p>GET /api/v1/webhooks
     *
     * @return list of webhooks
     */
    @GetMapping
    public ResponseEntity<WebhookListResponse> listWebhooks() {
        // Without a client id in the security context, the literal "unknown" is passed to the
        // service as the owner.
        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.debug("list_webhooks_request client_id={}", clientId);

        WebhookListResponse response = webhookService.listWebhooks(clientId);
        return ResponseEntity.ok(response);
    }

    /**
     * Creates a new webhook configuration.
     *
     * <p>POST /api/v1/webhooks
     *
     * @param request the webhook creation request
     * @param requestId optional request ID
     * @return the created webhook
     */
    @PostMapping
    public ResponseEntity<WebhookResponse> createWebhook(
            @Valid @RequestBody CreateWebhookRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        // Only the URL and the number of subscribed events are logged, not the event list itself.
        LOGGER.info("create_webhook_request client_id={} url={} events_count={} request_id={}",
                clientId, request.url(), request.events().size(), requestId);

        WebhookResponse response = webhookService.createWebhook(clientId, request);

        // The webhook id is assigned during creation, so the audit entry reads it from the
        // response. On the other endpoints it comes from the path.
        auditLogger.logWebhookOperation(clientId, requestId, "create_webhook",
                response.id(), true);

        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Gets a webhook by ID.
     *
     * <p>GET /api/v1/webhooks/{webhookId}
     *
     * @param webhookId the webhook ID
     * @return the webhook details
     */
    @GetMapping("/{webhookId}")
    public ResponseEntity<WebhookResponse> getWebhook(
            @PathVariable("webhookId") String webhookId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.debug("get_webhook_request client_id={} webhook_id={}",
                clientId, webhookId);

        WebhookResponse response = webhookService.getWebhook(clientId, webhookId);
        return ResponseEntity.ok(response);
    }

    /**
     * Updates a webhook configuration.
     *
     * <p>PATCH /api/v1/webhooks/{webhookId}
     *
     * @param webhookId the webhook ID
     * @param request the update request
     * @param requestId optional request ID
     * @return the updated webhook
     */
    @PatchMapping("/{webhookId}")
    public ResponseEntity<WebhookResponse> updateWebhook(
            @PathVariable("webhookId") String webhookId,
            @Valid @RequestBody UpdateWebhookRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("update_webhook_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        // Audit and response follow only a normal return; if the service throws, nothing is
        // audited here.
        WebhookResponse response = webhookService.updateWebhook(clientId, webhookId, request);

        auditLogger.logWebhookOperation(clientId, requestId, "update_webhook",
                webhookId, true);

        return ResponseEntity.ok(response);
    }

    /**
     * Deletes a webhook.
     *
     * <p>DELETE /api/v1/webhooks/{webhookId}
     *
     * @param webhookId the webhook ID
     * @param requestId optional request ID
     * @return 204 No Content on success
     */
    @DeleteMapping("/{webhookId}")
    public ResponseEntity<Void> deleteWebhook(
            @PathVariable("webhookId") String webhookId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("delete_webhook_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        webhookService.deleteWebhook(clientId, webhookId);

        auditLogger.logWebhookOperation(clientId, requestId, "delete_webhook",
                webhookId, true);

        // Deletion answers 204 with no body.
        return ResponseEntity.noContent().build();
    }

    /**
     * Gets webhook delivery history.
     *
     * <p>GET /api/v1/webhooks/{webhookId}/deliveries
     *
     * @param webhookId the webhook ID
     * @param limit maximum number of entries (default 20)
     * @param offset pagination offset (default 0)
     * @return paginated delivery history
     */
    @GetMapping("/{webhookId}/deliveries")
    public ResponseEntity<WebhookDeliveryListResponse> getDeliveryHistory(
            @PathVariable("webhookId") String webhookId,
            @RequestParam(name = "limit", defaultValue = "20") int limit,
            @RequestParam(name = "offset", defaultValue = "0") int offset) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.debug("get_webhook_deliveries_request client_id={} webhook_id={} limit={} offset={}",
                clientId, webhookId, limit, offset);

        // The limit and offset are passed on exactly as received. Unlike the voucher listing, this
        // controller does no clamping.
        WebhookDeliveryListResponse response = webhookService.getDeliveryHistory(
                clientId, webhookId, limit, offset);
        return ResponseEntity.ok(response);
    }

    /**
     * Accepts a test request for a webhook.
     *
     * <p>POST /api/v1/webhooks/{webhookId}/test
     *
     * @param webhookId the webhook ID
     * @param requestId optional request ID
     * @return 202 Accepted
     */
    @PostMapping("/{webhookId}/test")
    public ResponseEntity<Void> testWebhook(
            @PathVariable("webhookId") String webhookId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("test_webhook_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        // Verify webhook exists and belongs to client
        webhookService.getWebhook(clientId, webhookId);

        // This line is reached only when the ownership lookup above returned without throwing; its
        // result is not used beyond that check. The endpoint answers 202 with no body.
        auditLogger.logWebhookOperation(clientId, requestId, "test_webhook",
                webhookId, true);

        return ResponseEntity.accepted().build();
    }

    /**
     * Rotates a webhook secret.
     *
     * <p>POST /api/v1/webhooks/{webhookId}/rotate-secret
     *
     * @param webhookId the webhook ID
     * @param requestId optional request ID
     * @return the new secret
     */
    @PostMapping("/{webhookId}/rotate-secret")
    public ResponseEntity<RotateSecretResponse> rotateSecret(
            @PathVariable("webhookId") String webhookId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("rotate_webhook_secret_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        // The new secret goes only into the response body; the log line above and the audit entry
        // carry just the webhook id.
        String newSecret = webhookService.rotateSecret(clientId, webhookId);

        auditLogger.logWebhookOperation(clientId, requestId, "rotate_webhook_secret",
                webhookId, true);

        return ResponseEntity.ok(RotateSecretResponse.of(webhookId, newSecret));
    }

    /**
     * Enables or disables a webhook.
     *
     * <p>PATCH /api/v1/webhooks/{webhookId}/status
     *
     * @param webhookId the webhook ID
     * @param request the status update request
     * @param requestId optional request ID
     * @return the updated webhook
     */
    @PatchMapping("/{webhookId}/status")
    public ResponseEntity<WebhookResponse> updateStatus(
            @PathVariable("webhookId") String webhookId,
            @Valid @RequestBody UpdateStatusRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");

        LOGGER.info("update_webhook_status_request client_id={} webhook_id={} enabled={} request_id={}",
                clientId, webhookId, request.enabled(), requestId);

        // Only the enabled flag from the body is passed on; the logged value is the same one.
        WebhookResponse response = webhookService.updateStatus(clientId, webhookId, request.enabled());

        auditLogger.logWebhookOperation(clientId, requestId, "update_webhook_status",
                webhookId, true);

        return ResponseEntity.ok(response);
    }

    /**
     * Lists all available event types.
     *
     * <p>GET /api/v1/webhooks/event-types
     *
     * @return list of event types
     */
    @GetMapping("/event-types")
    public ResponseEntity<WebhookEventTypesResponse> listEventTypes() {
        // The event types do not depend on the caller, so no client id is read or passed.
        LOGGER.debug("list_webhook_event_types_request");

        return ResponseEntity.ok(WebhookEventTypesResponse.all());
    }
}
