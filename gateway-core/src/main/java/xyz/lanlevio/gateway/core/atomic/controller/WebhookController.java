/*
 * Manages a client's webhook subscriptions over HTTP, passing each request to WebhookService.
 * Every handler except listEventTypes first resolves the caller with
 * CallerIdentity.requireClientId and passes that client id to the service call. Handlers that
 * change or exercise a webhook then write an audit entry through AuditLogger, using the optional
 * X-Request-ID header, which may be null. Success statuses differ by operation: 201 for create,
 * 204 for delete, 202 for test, and 200 otherwise.
 */
package xyz.lanlevio.gateway.core.atomic.controller;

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
import xyz.lanlevio.gateway.core.atomic.webhook.WebhookService;
import xyz.lanlevio.gateway.core.rest.CallerIdentity;
import xyz.lanlevio.gateway.security.audit.AuditLogger;

/**
 * REST controller for webhook management:
 *   POST   /api/v1/webhooks
 *   GET    /api/v1/webhooks
 *   GET    /api/v1/webhooks/{webhookId}
 *   PATCH  /api/v1/webhooks/{webhookId}
 *   DELETE /api/v1/webhooks/{webhookId}
 *   GET    /api/v1/webhooks/{webhookId}/deliveries
 *   POST   /api/v1/webhooks/{webhookId}/test
 *   POST   /api/v1/webhooks/{webhookId}/rotate-secret
 *   PATCH  /api/v1/webhooks/{webhookId}/status
 *   GET    /api/v1/webhooks/event-types
 */
@RestController
@RequestMapping("/api/v1/webhooks")
public class WebhookController {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookController.class);

    private final WebhookService webhookService;
    private final AuditLogger auditLogger;

    public WebhookController(WebhookService webhookService, AuditLogger auditLogger) {
        this.webhookService = webhookService;
        this.auditLogger = auditLogger;
    }

    /**
     * List all webhooks for the authenticated client.
     */
    @GetMapping({"", "/"})
    public ResponseEntity<WebhookListResponse> listWebhooks() {
        // The caller's client id is resolved before the service is called, so the list is built
        // for that id alone.
        String clientId = CallerIdentity.requireClientId();
        LOGGER.debug("list_webhooks_request client_id={}", clientId);

        WebhookListResponse response = webhookService.listWebhooks(clientId);
        return ResponseEntity.ok(response);
    }

    /**
     * Create a new webhook.
     */
    @PostMapping({"", "/"})
    public ResponseEntity<WebhookResponse> createWebhook(
            @Valid @RequestBody CreateWebhookRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.requireClientId();
        // The log records the target url and the number of subscribed events. No webhook id exists
        // yet at this point.
        LOGGER.info("create_webhook_request client_id={} url={} events_count={} request_id={}",
                clientId, request.url(), request.events().size(), requestId);

        WebhookResponse response = webhookService.createWebhook(clientId, request);

        // Create is audited with the id the service returned, since the path carries none. The
        // audit runs only after createWebhook returns, so a thrown error leaves no success entry.
        auditLogger.logWebhookOperation(clientId, requestId, "create_webhook", response.id(), true);

        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Get webhook details.
     */
    @GetMapping("/{webhookId}")
    public ResponseEntity<WebhookResponse> getWebhook(
            @PathVariable("webhookId") String webhookId) {

        String clientId = CallerIdentity.requireClientId();
        LOGGER.debug("get_webhook_request client_id={} webhook_id={}",
                clientId, webhookId);

        // The webhook id comes straight from the path and is looked up together with the caller's
        // client id.
        WebhookResponse response = webhookService.getWebhook(clientId, webhookId);
        return ResponseEntity.ok(response);
    }

    /**
     * Update a webhook.
     */
    @PatchMapping("/{webhookId}")
    public ResponseEntity<WebhookResponse> updateWebhook(
            @PathVariable("webhookId") String webhookId,
            @Valid @RequestBody UpdateWebhookRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.requireClientId();
        LOGGER.info("update_webhook_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        WebhookResponse response = webhookService.updateWebhook(clientId, webhookId, request);

        // The audit flag is passed as true every time. It is reached only when updateWebhook
        // returns without throwing.
        auditLogger.logWebhookOperation(clientId, requestId, "update_webhook", webhookId, true);

        return ResponseEntity.ok(response);
    }

    /**
     * Delete a webhook.
     */
    @DeleteMapping("/{webhookId}")
    public ResponseEntity<Void> deleteWebhook(
            @PathVariable("webhookId") String webhookId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.requireClientId();
        LOGGER.info("delete_webhook_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        // Once the service returns, deletion is answered with 204 and no body.
        webhookService.deleteWebhook(clientId, webhookId);

        auditLogger.logWebhookOperation(clientId, requestId, "delete_webhook", webhookId, true);

        return ResponseEntity.noContent().build();
    }

    /**
     * Get delivery history for a webhook.
     */
    @GetMapping("/{webhookId}/deliveries")
    public ResponseEntity<WebhookDeliveryListResponse> getDeliveryHistory(
            @PathVariable("webhookId") String webhookId,
            @RequestParam(name = "limit", defaultValue = "20") int limit,
            @RequestParam(name = "offset", defaultValue = "0") int offset) {

        String clientId = CallerIdentity.requireClientId();
        LOGGER.debug("get_webhook_deliveries_request client_id={} webhook_id={} limit={} offset={}",
                clientId, webhookId, limit, offset);

        // limit and offset reach the service as given. A request with neither parameter gets
        // limit=20 and offset=0.
        WebhookDeliveryListResponse response = webhookService.getDeliveryHistory(clientId, webhookId, limit, offset);
        return ResponseEntity.ok(response);
    }

    /**
     * Send a test event to the webhook.
     */
    @PostMapping("/{webhookId}/test")
    public ResponseEntity<Void> testWebhook(
            @PathVariable("webhookId") String webhookId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.requireClientId();
        LOGGER.info("test_webhook_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        // Only verifies the webhook exists and returns 202 Accepted;
        // no test event is delivered here
        webhookService.getWebhook(clientId, webhookId);

        // The test call is audited like the other writes, even though it only looked up the
        // webhook.
        auditLogger.logWebhookOperation(clientId, requestId, "test_webhook", webhookId, true);

        return ResponseEntity.accepted().build();
    }

    /**
     * Rotate the webhook signing secret.
     */
    @PostMapping("/{webhookId}/rotate-secret")
    public ResponseEntity<RotateSecretResponse> rotateSecret(
            @PathVariable("webhookId") String webhookId,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.requireClientId();
        LOGGER.info("rotate_webhook_secret_request client_id={} webhook_id={} request_id={}",
                clientId, webhookId, requestId);

        // The new secret goes only into the response body. It is not written to the log line or to
        // the audit entry, which records the webhook id.
        String newSecret = webhookService.rotateSecret(clientId, webhookId);

        auditLogger.logWebhookOperation(clientId, requestId, "rotate_webhook_secret", webhookId, true);

        return ResponseEntity.ok(RotateSecretResponse.of(webhookId, newSecret));
    }

    /**
     * Enable or disable a webhook.
     */
    @PatchMapping("/{webhookId}/status")
    public ResponseEntity<WebhookResponse> updateStatus(
            @PathVariable("webhookId") String webhookId,
            @Valid @RequestBody UpdateStatusRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.requireClientId();
        LOGGER.info("update_webhook_status_request client_id={} webhook_id={} enabled={} request_id={}",
                clientId, webhookId, request.enabled(), requestId);

        // Only the enabled flag of the request body is passed to the service.
        WebhookResponse response = webhookService.updateStatus(clientId, webhookId, request.enabled());

        auditLogger.logWebhookOperation(clientId, requestId, "update_webhook_status", webhookId, true);

        return ResponseEntity.ok(response);
    }

    /**
     * List all available event types.
     */
    @GetMapping("/event-types")
    public ResponseEntity<WebhookEventTypesResponse> listEventTypes() {
        // /event-types is a literal path, which Spring MVC prefers over the /{webhookId} pattern.
        // GET /api/v1/webhooks/event-types therefore lands here and not in getWebhook. No client
        // id is resolved, and the list from WebhookEventTypesResponse.all() is the same for every
        // caller.
        LOGGER.debug("list_webhook_event_types_request");
        return ResponseEntity.ok(WebhookEventTypesResponse.all());
    }
}
