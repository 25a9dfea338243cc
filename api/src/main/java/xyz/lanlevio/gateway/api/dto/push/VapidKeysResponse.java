package xyz.lanlevio.gateway.api.dto.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Response containing VAPID public key for push subscription.
 *
 * @param publicKey VAPID public key
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VapidKeysResponse(
    String publicKey
) {
}
