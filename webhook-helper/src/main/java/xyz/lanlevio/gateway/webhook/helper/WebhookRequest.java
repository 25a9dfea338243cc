/*
 * Empty marker type that lets validators hold any webhook payload class.
 */
package xyz.lanlevio.gateway.webhook.helper;

public interface WebhookRequest {
}
