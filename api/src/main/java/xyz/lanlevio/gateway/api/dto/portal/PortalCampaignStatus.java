package xyz.lanlevio.gateway.api.dto.portal;

/**
 * Portal campaign status values.
 */
public enum PortalCampaignStatus {
    /**
     * Campaign lifecycle stages, written to JSON by constant name.
     */
    UPCOMING,
    ACTIVE,
    ENDED
}
