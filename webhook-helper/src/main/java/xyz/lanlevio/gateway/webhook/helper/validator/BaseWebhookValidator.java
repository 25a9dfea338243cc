package xyz.lanlevio.gateway.webhook.helper.validator;

import lombok.Getter;
import lombok.NonNull;

import xyz.lanlevio.gateway.webhook.helper.WebhookRequest;

public abstract class BaseWebhookValidator implements WebhookValidator {
    @Getter
    private final WebhookRequest webhookRequest;

    /**
     * Constructs a WebhookValidator with the specified webhook request.
     *
     * @param webhookRequest Webhook request object
     */
    public BaseWebhookValidator(@NonNull WebhookRequest webhookRequest) {
        // Lombok's @NonNull throws NullPointerException before this line, so the field is never
        // null.
        this.webhookRequest = webhookRequest;
    }

}
