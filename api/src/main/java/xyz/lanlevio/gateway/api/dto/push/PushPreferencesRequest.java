package xyz.lanlevio.gateway.api.dto.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Boxed Booleans let an omitted field stay null, distinct from an explicit false; isEmpty depends
 * on this.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PushPreferencesRequest(Boolean notifyVoucherReceived, Boolean notifyVoucherClaimed,
                                     Boolean notifyVoucherExpired) {

    /**
     * Returns true if no preference fields were provided in the request.
     */
    public boolean isEmpty() {
        return notifyVoucherReceived == null && notifyVoucherClaimed == null && notifyVoucherExpired == null;
    }
}
