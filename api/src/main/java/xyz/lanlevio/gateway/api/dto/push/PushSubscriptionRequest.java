/*
 * Carries a browser push subscription as JSON: the endpoint plus the p256dh and auth keys, each
 * required and length-capped, and an optional device name. Unknown JSON fields are dropped on
 * binding, and toString replaces the two keys with their Redacted.mask form.
 */
package xyz.lanlevio.gateway.api.dto.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import xyz.lanlevio.gateway.api.dto.Redacted;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PushSubscriptionRequest(
        @NotBlank(message = "endpoint is required")
        @Size(max = 500, message = "endpoint must not exceed 500 characters")
        String endpoint,
        @NotBlank(message = "p256dh is required")
        @Size(max = 128, message = "p256dh must not exceed 128 characters")
        String p256dh,
        @NotBlank(message = "auth is required")
        @Size(max = 32, message = "auth must not exceed 32 characters")
        String auth,
        @Size(max = 128, message = "deviceName must not exceed 128 characters")
        String deviceName) {

    // Redact the push subscription keys p256dh/auth so they are not echoed into logs verbatim.
    // endpoint/deviceName stay visible.
    @Override
    public String toString() {
        return "PushSubscriptionRequest[endpoint=" + endpoint
                + ", p256dh=" + Redacted.mask(p256dh)
                + ", auth=" + Redacted.mask(auth)
                + ", deviceName=" + deviceName + "]";
    }
}
